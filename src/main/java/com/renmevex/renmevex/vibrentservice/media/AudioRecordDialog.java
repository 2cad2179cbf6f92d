/*
 * Dialog with a single record button that starts audio recording through AudioUtils on the first
 * tap and stops it and closes on the second. A background thread stops the recording and dismisses
 * after 120,000 ms if the user has not. Whether any audio was recorded is reported to the
 * OnDismissListener when the dialog closes. mTimer is shared between that thread's UI callback and
 * onDismiss, and its identity decides whether the timeout may still act.
 */
package com.renmevex.renmevex.vibrentservice.media;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmevex.renmevex.vibrentservice.R;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.util.AudioUtils;

public class AudioRecordDialog extends DialogFragment implements OnClickListener {

    public interface OnDismissListener {
        public void onDismiss(DialogInterface dialog, boolean didRecord);
    }

    private SuperActionBarActivity mActivity;
    private ImageView mRecordBtn;
    private TextView mStatus;
    private OnDismissListener mDismissListener;
    private boolean mRecording;
    private boolean mDidRecord;
    private Thread mTimer;

    /**
     * No-argument form takes the foreground activity and has no dismiss listener, so its result
     * goes nowhere.
     */
    public AudioRecordDialog() {
        mActivity = SuperActionBarActivity.getForegroundActivity();
    }

    public AudioRecordDialog(SuperActionBarActivity activity, OnDismissListener dismissListener) {
        mActivity = activity;
        mDismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Flags are reset each time the dialog is built, so a shown dialog starts in the
        // not-recording state.
        mRecording = false;
        mDidRecord = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        View mainView = mActivity.getLayoutInflater().inflate(
                R.layout.fragment_audio_record_dialog, null);

        mRecordBtn = (ImageView) mainView.findViewById(R.id.btn_record);
        mStatus = (TextView) mainView.findViewById(R.id.txt_status);

        builder.setView(mainView);
        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mRecordBtn.setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        // mRecording is flipped at the end of every click, so taps alternate between starting and
        // stopping.
        if (mRecording) {
            if (AudioUtils.isRecording()) {
                AudioUtils.stopRecording();
                mDidRecord = true;
            }
            dismiss();
        } else {
            mStatus.setText(mActivity.getString(R.string.lbl_push_to_stop));
            mRecordBtn.setImageResource(R.drawable.ic_record_mic_red);
            if (!AudioUtils.isRecording()) {
                AudioUtils.startRecording();
                // Stop the recording automatically after two minutes
                mTimer = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Thread.sleep(120000);
                        } catch (InterruptedException e) {
                            // An interrupted sleep is only logged; the code still goes on to post
                            // the stop, where the identity check decides whether it runs.
                            LogManager.getLogManager(getActivity()).log(
                                    LogType.ERROR, e);
                        }
                        final Thread self = Thread.currentThread();
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // onDismiss clears mTimer, so after a manual stop or close this
                                // posted callback does nothing instead of stopping and dismissing
                                // a second time.
                                if (mTimer != self) {
                                    return;
                                }
                                mTimer = null;
                                Log.i("TAG", "Stopping");
                                AudioUtils.stopRecording();
                                mDidRecord = true;
                                dismiss();
                            }
                        });
                    }
                });
                mTimer.start();
            }
        }
        mRecording = !mRecording;
    }

    public boolean isRecording() {
        return mRecording;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mTimer = null;
        // Covers a dialog closed while the flag is still set, so the recorder is not left running.
        if (mRecording) {
            AudioUtils.stopRecording();
            mRecording = false;
        }
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog, mDidRecord);
        }
        super.onDismiss(dialog);
    }

}
