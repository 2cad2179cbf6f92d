package com.renmevex.renmevex.vibrentservice.util;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * This util class will help manage the playback and recording of audio in the app.
 */
public class AudioUtils {

    private static final String TAG = "AudioUtils";

    public static final String TMP_AUDIO_MP4 = "tmp_audio.mp4";

    /**
     * The recorder and player are static, so the whole app shares one recording and one playback.
     */
    private static MediaRecorder sRecorder;
    private static boolean sRecording = false;
    private static boolean sPlaying = false;

    private static MediaPlayer sMediaPlayer;

    /**
     * Get the location of where tmp audio is stored.
     * @return the location of the tmp audio file.
     */
    public static String getTmpAudioPath() {
        return ImageUtils.getDefaultStorage() + File.separator + TMP_AUDIO_MP4;
    }

    /**
     * Start recording a user sound file. This will record the audio in mp4 format and store it in
     * tmp_audio.mp4.
     */
    public static void startRecording() {
        // Calling start again while a recording is running only logs a warning, and the current
        // recording continues.
        if (sRecording) {
            Log.w(TAG, "Recording is already taking place");
        } else {

            File tmpFile = new File(getTmpAudioPath());
            try {
                //If the tmp file doesn't exist, create it
                if (!tmpFile.exists()) {
                    tmpFile.createNewFile();
                }

                sRecorder = new MediaRecorder();
                // MediaRecorder needs this order: source, then format, then output file and
                // encoder, then prepare, then start.
                sRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                sRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                sRecorder.setOutputFile(getTmpAudioPath());
                sRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                sRecorder.prepare();
                sRecorder.start();
                // Set only after start() returns, so an IOException leaves the recording flag
                // false.
                sRecording = true;
            } catch (IOException e) {
                if (sRecorder != null) {
                    sRecorder.release();
                    sRecorder = null;
                }
                LogManager.getLogManager(ApplicationData.getAppContext())
                        .log(LogType.ERROR, e);
            }
        }
    }

    /**
     * Stop the recording if currently taking place. If there is no recording taking place, a
     * warning is logged.
     */
    public static void stopRecording() {
        if (!sRecording) {
            Log.w(TAG, "No recording is taking place");
        } else {
            sRecorder.stop();
            sRecorder.release();
            // Released and cleared so that the next startRecording builds a fresh recorder.
            sRecorder = null;
            sRecording = false;
        }

    }

    /**
     * Check to see if a recording is currently taking place.
     * @return true if audio recording is taking place
     */
    public static boolean isRecording() {
        return sRecording;
    }

    /**
     * Save temp audio to the location provided. If an audio file already exists there, then
     * it will be overwritten.
     *
     * @param location the location to save the audio to.
     */
    public static void saveTmpToLocation(String location) throws IOException {
        File tmpFile = new File(getTmpAudioPath());
        File destFile = new File(location);

        if (!tmpFile.exists()) {
            throw new IOException("No temp file present");
        }
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(tmpFile).getChannel();
            // FileOutputStream truncates an existing destination, so old audio at that location is
            // replaced, not mixed with the new audio.
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Set the audio file to play back on the AudioUtils object.
     * @param fileLocation location where the audio file is saved.
     * @return an int corresponding to the duration of the media file
     * @throws IOException
     */
    public static int setAudioFile(String fileLocation) throws IOException {
        // A paused player still has sPlaying set to true, so it is released here too. A player
        // that was set but never started is released as well.
        if (sMediaPlayer != null) {
            sMediaPlayer.release();
            sPlaying = false;
        }

        sMediaPlayer = new MediaPlayer();
        sMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        sMediaPlayer.setDataSource(fileLocation);
        // prepare() is synchronous, so getDuration below returns the length in milliseconds.
        sMediaPlayer.prepare();

        return sMediaPlayer.getDuration();

    }

    /**
     * Start playing audio on the set media player. The media player needs to be set up first with
     * the audio file using setAudioFile
     * @param listener a listener that will be notified when playback finished. This can be set to
     *                 null.
     * @throws IOException
     */
    public static void playAudio(OnPlaybackCompleteListener listener) throws IOException {
        // setAudioFile must be called first. When playback completes, the player is released and
        // the field is set to null, so each new playback needs another setAudioFile.
        if (sPlaying) {
            Log.w(TAG, "Playback is already taking place");
        } else {
            if (listener == null) {
                sMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        sPlaying = false;
                        mp.release();
                        sMediaPlayer = null;
                    }
                });
            } else {
                sMediaPlayer.setOnCompletionListener(listener);
            }
            sMediaPlayer.start();
            sPlaying = true;
        }
    }

    /**
     * Pause the current playback if currently taking place.
     */
    public static void pauseAudio() {
        if (!sPlaying) {
            Log.w(TAG, "Playback is not taking place");
        } else {
            // sPlaying stays true while paused, so playAudio will not restart playback; use
            // resumeAudio instead.
            sMediaPlayer.pause();
        }
    }

    /**
     * Resume the playback.
     */
    public static void resumeAudio() {
        if (sMediaPlayer != null) {
            sMediaPlayer.start();
            sPlaying = true;
        }
    }

    /**
     * Update the position of the current playback.
     * @param ms time in ms that the playback position should be changed to.
     */
    public static void updatePosition(int ms) {
        // Needs a player from setAudioFile. Once playback has completed the field is null;
        // getCurrentPosition has the same requirement.
        sMediaPlayer.seekTo(ms);
    }

    /**
     * Get the current playback position
     * @return in ms the playback position
     */
    public static int getCurrentPosition() {
        return sMediaPlayer.getCurrentPosition();
    }

    /**
     * Check to see if the audio is currently playing.
     * @return true if the a call to playAudio has already been made and playback has not
     * completed
     */
    public static boolean isPlaying() {
        return sPlaying;
    }

    /**
     * OnPlaybackCompleteListener which will clean a media player after it is finished playing
     * audio.
     */
    public abstract static class OnPlaybackCompleteListener implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Clean-up runs before onPlaybackComplete, so the callback sees isPlaying() as false
            // and may call setAudioFile again.
            sPlaying = false;
            mp.release();
            sMediaPlayer = null;
            onPlaybackComplete();
        }

        /**
         * User should implement this method to handle any cleanup when playback is finished. This
         * will be called in onCompletion from the MediaPlayer.OnCompletionListener interface.
         */
        public abstract void onPlaybackComplete();
    }

}
