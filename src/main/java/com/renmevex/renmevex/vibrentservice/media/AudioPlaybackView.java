/*
 * Compound view that plays one audio file through AudioUtils and shows a play/pause flipper, a
 * progress flipper, a seek bar and an mm:ss time label. setAudioFile loads the file and sizes the
 * seek bar, and clicks on the flipper toggle between handlePlay and handlePause. While playing, a
 * SeekBarUpdater AsyncTask ticks every 100 ms and moves the bar and label on the UI thread.
 * Dragging the bar pauses playback and seeks AudioUtils to the matching position. One seek-bar
 * unit always stands for 100 ms of audio.
 */
package com.renmevex.renmevex.vibrentservice.media;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renmevex.renmevex.vibrentservice.R;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.util.AudioUtils;
import com.renmevex.renmevex.vibrentservice.util.AudioUtils.OnPlaybackCompleteListener;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class AudioPlaybackView extends FrameLayout implements View.OnClickListener,
        OnSeekBarChangeListener {

    private static final String TAG = "AudioPlayback";

    private ViewFlipper mPlayPause;
    private ViewFlipper mProgressFlipper;
    private SeekBar mSeekBar;
    private TextView mTime;
    private SeekBarUpdater mUpdater;

    /**
     * Empty until setAudioFile is called; onClick will not start playback while it is "".
     */
    private String mAudioFile;
    /**
     * Length in milliseconds as returned by AudioUtils.setAudioFile, used as the stopping point
     * for the updater.
     */
    private int mFileLength;

    /**
     * True between handlePause and the next handlePlay, so handlePlay resumes rather than
     * restarting from the beginning.
     */
    private boolean mPaused;

    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("mm:ss");

    public AudioPlaybackView(Context context) {
        super(context);
        initializeViews(context);
    }

    public AudioPlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public AudioPlaybackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    /**
     * Inflates the views in the layout.
     * 
     * @param context
     *            the current context for the view.
     */
    private void initializeViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.audio_playback_layout, this);

        mPlayPause = (ViewFlipper) findViewById(R.id.flpr_play_pause);
        mProgressFlipper = (ViewFlipper) findViewById(R.id.flpr_progress);
        mSeekBar = (SeekBar) findViewById(R.id.progress_time);
        mTime = (TextView) findViewById(R.id.current_time);

        mPlayPause.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);

        mAudioFile = "";
    }

    /**
     * Loads the file and resets the UI to its start: for a 65,000 ms file the label shows 01:05,
     * the bar gets max 650 and progress 0. On IOException the error is logged and the previous
     * length and bar settings stay.
     */
    public void setAudioFile(String audioFile) {
        mAudioFile = audioFile;
        try {
            mFileLength = AudioUtils.setAudioFile(mAudioFile);
            mTime.setText(audioRecordedTime(mFileLength));
            mSeekBar.setMax(mFileLength / 100);
            mSeekBar.setProgress(0);
        } catch (IOException e) {
            LogManager.getLogManager(getContext()).log(LogType.ERROR, e);
        }
    }

    @Override
    public void onClick(View v) {
        // While AudioUtils reports playing, the click toggles pause and resume; otherwise it
        // starts fresh playback, but only once a file has been set.
        if (AudioUtils.isPlaying()) {
            if (!mPaused)
                handlePause();
            else
                handlePlay();
        } else if (!mAudioFile.equals("")) {
            handlePlay();
        }
    }

    private void handlePlay() {
        try {
            // A fresh task is built each time because an AsyncTask can be executed only once.
            mUpdater = new SeekBarUpdater();
            if (mPaused)
                AudioUtils.resumeAudio();
            else
                AudioUtils.playAudio(new OnPlaybackCompleteListener() {

                    @Override
                    public void onPlaybackComplete() {
                        try {
                            mPlayPause.showPrevious();
                            mFileLength = AudioUtils.setAudioFile(mAudioFile);
                        } catch (IOException e) {
                            LogManager.getLogManager(getContext()).log(LogType.ERROR, e);
                        }
                    }
                });
            // The task starts at the current player position, so after a resume the bar continues
            // from where it was paused.
            mUpdater.execute(mFileLength, AudioUtils.getCurrentPosition());
            // Both flippers move from their first child to their second only if they are still on
            // the first, so repeated plays don't step past it.
            if (mPlayPause.getCurrentView() == mPlayPause.getChildAt(0))
                mPlayPause.showNext();
            if (mProgressFlipper.getCurrentView() == mProgressFlipper.getChildAt(0))
                mProgressFlipper.showNext();
            mPaused = false;
        } catch (IOException e) {
            LogManager.getLogManager(getContext()).log(LogType.ERROR, e);
        }
    }

    private void handlePause() {
        // Nothing to pause before playback has been started
        if (!mPaused && mUpdater != null) {
            mUpdater.cancel(true);
            mUpdater = null;
            AudioUtils.pauseAudio();
            if (mPlayPause.getCurrentView() == mPlayPause.getChildAt(1))
                mPlayPause.showPrevious();
            mPaused = true;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Bar units are converted back to milliseconds: progress 300 seeks to 30,000 ms and
            // the label shows 00:30.
            AudioUtils.updatePosition(progress * 100);
            mTime.setText(audioRecordedTime(progress * 100));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pausing as soon as a drag begins stops the updater from overwriting the position the
        // user is choosing.
        handlePause();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // we will keep this a No-op action
    }

    /**
     * Creates a text representation of the recorded audio time.
     * 
     * @param recordedTime
     *            the current progress in milliseconds.
     * @return the string representation of the audio length;
     */
    private String audioRecordedTime(int recordedTime) {
        String timeString;
        // Setup a calendar to set the time.
        Calendar cal = Calendar.getInstance();
        // Use the default time zone.
        cal.setTimeZone(TimeZone.getDefault());
        // Minute variable.
        int min = (recordedTime % 3600000) / 60000;
        // Second variable.
        int second = (recordedTime % 3600000) % 60000 / 1000;
        // Set the Minutes.
        cal.set(Calendar.MINUTE, min);
        // Set the Seconds.
        cal.set(Calendar.SECOND, second);
        // Assign the time.
        timeString = TIME_FORMAT.format(cal.getTimeInMillis());
        return timeString;
    }

    public class SeekBarUpdater extends AsyncTask<Integer, Integer, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            int totalLength = params[0];
            int currentPos = params[1];
            // Adds 100 ms per 100 ms slept instead of asking the player, so the display is an
            // estimate that ends once it reaches totalLength.
            while (currentPos < totalLength) {
                try {
                    Thread.sleep(100);
                    currentPos += 100;
                    publishProgress(currentPos);
                } catch (InterruptedException e) {
                    // Reached when cancel(true) interrupts the sleep; the break ends the task
                    // without further updates.
                    LogManager.getLogManager(getContext()).log(LogType.ERROR, e);
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread, so the views can be touched here but not in doInBackground.
            mTime.setText(audioRecordedTime(values[0]));
            mSeekBar.setProgress(values[0] / 100);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }

}
