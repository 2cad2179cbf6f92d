/*
 * Shows a full-width popup, 88 dp tall, that plays one voice note and can offer to delete it. Each
 * constructor stores its state first and then inflates the layout through the overridden
 * setContentView. That method reads those fields to pick the audio file and wire the delete
 * button, so they must be set before the call. A touch interceptor dismisses the popup when a
 * press lands on a view whose id lies outside its content.
 */
package com.renmevex.renmevex.vibrentservice.media;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.renmevex.renmevex.vibrentservice.R;
import com.renmevex.renmevex.vibrentservice.util.AudioUtils;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;

import java.util.List;

public class VoicePopupWindow extends PopupWindow {
	private static final LinearLayout.LayoutParams PARAMS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	private OnVoiceNoteDeleteListener mListener;
	private Asset mVoiceAsset;
	private AudioPlaybackView mPlaybackView;
	private List<Asset> mAssets;
	private Activity mActivity;

    /**
     * On each press-down, the touched view counts as inside when its id is found under the content
     * view or equals the content view's id; otherwise the popup closes. Returning false lets the
     * touch continue its normal dispatch.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (getContentView().findViewById(v.getId()) == null &&
                        getContentView().getId() != v.getId()) {
                    dismiss();
                }
            }
            return false;
        }
    };
	/**
	 * Plays the given asset; with no asset list, the delete button gets no click listener.
	 */
	public VoicePopupWindow(final Activity activityContext, Asset voiceNote) {
		super(activityContext);
        setTouchInterceptor(mTouchListener);
		mActivity = activityContext;
		mVoiceAsset = voiceNote;
        setTouchInterceptor(mTouchListener);
		setContentView(activityContext.getLayoutInflater().inflate(R.layout.voice_popup_layout, null));

		// set width and height of popup window
		setWidth(ImageUtils.getDeviceWidth(activityContext));
		setHeight(ImageUtils.dpToPixels(activityContext, 88));

		setOutsideTouchable(true);
		setTouchable(true);
	}

	/**
	 * The asset list is stored before the layout is inflated so that setContentView can search it
	 * for the voice note.
	 */
	public VoicePopupWindow(final Activity activityContext, final OnVoiceNoteDeleteListener listener, List<Asset> assets) {
		super(activityContext);
        setTouchInterceptor(mTouchListener);
		mActivity = activityContext;
		mVoiceAsset = null;
		mAssets = assets;
		mListener = listener;
        setTouchInterceptor(mTouchListener);
		setContentView(activityContext.getLayoutInflater().inflate(R.layout.voice_popup_layout, null));

		// set width and height of popup window
		setWidth(ImageUtils.getDeviceWidth(activityContext));
		setHeight(ImageUtils.dpToPixels(activityContext, 88));

		setOutsideTouchable(true);
		setTouchable(true);
	}

	@Override
	public void setContentView(View contentView) {
		super.setContentView(contentView);
		if (mAssets != null) {
			// If several assets are of type VOICE, the last one wins, both as the played file and
			// as the asset the delete button reports.
			for (final Asset asset: mAssets) {
				if (asset.getAssetType() == MediaManager.AssetType.VOICE) {
					mVoiceAsset = asset;
					ImageView deleteVoice = (ImageView) contentView.findViewById(R.id.btn_delete);
					deleteVoice.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// With no listener, clicking delete does nothing and the popup stays
							// open.
							if (mListener != null) {
								mListener.OnVoiceNoteDeleteListener(asset);
								VoicePopupWindow.this.dismiss();
							}
						}
					});
				}
			}
		}

		mPlaybackView = (AudioPlaybackView) contentView.findViewById(R.id.audio_play);

		// A null asset, whether none was given or the list held none of type VOICE, falls back to
		// the temporary recording path.
		if (mVoiceAsset == null) {
			mPlaybackView.setAudioFile(AudioUtils.getTmpAudioPath());
		} else {
			mPlaybackView.setAudioFile(mVoiceAsset.getFilename());
		}
	}

	public interface OnVoiceNoteDeleteListener {
		public void OnVoiceNoteDeleteListener(Asset voiceNote);
	}
}
