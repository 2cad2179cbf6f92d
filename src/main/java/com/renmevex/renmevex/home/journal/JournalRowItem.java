/*
 * Binds one journal row view and drives its interactions. The constructor picks between a
 * provider-message layout and an entry layout by its status flag, and binds only that layout's
 * widgets; the setters then fill text, like counts, comment counts, image pages and a voice clip.
 * Click listeners, created as field initializers, open message, form and link screens, toggle
 * likes, and play or pause audio through AudioUtils. A like toggle updates the row at once, then a
 * background task reports the new state and notifies the activity under
 * TASK_UPDATE_LIKE_STATUS_TAG. Methods that touch the other layout's widgets expect the matching
 * layout, since those fields stay null.
 */
package com.renmevex.renmevex.home.journal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.leftmenuitems.ContentPanelActivity;
import com.renmevex.renmevex.leftmenuitems.ProviderMsgActivity;
import com.renmevex.renmevex.messaging.MessageWebActivity;
import com.renmevex.renmevex.messaging.ProviderMessage;
import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.tour.TourPagerIndicator;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.PushNotificationService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.media.Asset;
import com.renmevex.renmevex.vibrentservice.media.MediaManager;
import com.renmevex.renmevex.vibrentservice.provider.ProviderDTOList;
import com.renmevex.renmevex.vibrentservice.util.AudioUtils;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class JournalRowItem {

	/**
	 * Codes accepted by setSyncStatus; any other value leaves the spinner unchanged.
	 */
	public static final int STATUS_SYNCHED = 0;
	public static final int STATUS_SYNCHING = 1;
	public static final int STATUS_SYNC_FAILED = 2;
	/**
	 * Page dots under the image pager. setScrollPagerProps creates them only once a row holds two
	 * or more images, and reuses them afterward.
	 */
	private TourPagerIndicator mIndicator =null;

	SuperActionBarActivity mContext;
	View mView;
	/**
	 * Set when this row starts or resumes its voice clip and cleared on pause, so the play
	 * listener can tell pause from resume while AudioUtils reports playback.
	 */
	boolean flag = false;

	private ImageView mJournalIcon;
	private TextView mTitle;
	private TextView mData;
	private TextView mDate;
	private ImageView mPushNoteImg;
	private TextView mPushNote;
	private TextView mComments;
	private TextView mLikeView;
	private TextView mLikeCountView;
	private TextView mMoreDetails;

	private TextView mNotes;
	private ImageView mLikeStatusImg;
	private TextView mProviderName;
	private TextView mProviderMessage;
	private ImageView mMessageIcon;
	private TextView mMessageDate;
	private TextView mMessageURL;
	private TextView mUnreadMessageCount;
	private TextView mReadMessageCount;
	/**
	 * Chosen once in the constructor. True means the provider-message layout; false means the
	 * entry layout with notes, images, audio and a sync spinner.
	 */
	private boolean isMessagesVisible;

	private ViewPager mImagePager;
	private ImageView mAudioView;
	private ProgressBar mSyncStatus;
	private ImageView mPlayBtn;
	private ImageView mPauseBtn;
	private RelativeLayout mContainerScroll;
	private List<Asset> mImages;
	private Asset mVoiceAsset;
	private int mNumberOfLikes;
	private long serverId;
	private long mFormId;
	private boolean mLikeStatus;
	private FormType mFormType;
	private long mId;
	/**
	 * A positive value sends taps on the comment control to the message thread; zero or less falls
	 * back to the provider messages screen.
	 */
	private int mMsgThreadId;
	private int mTotalMessageCount;
	private int mReceiverId;
	/**
	 * Unread message count; clearPushNotes sets it to -1 to mark it cleared.
	 */
	private int mPushNoteCount;
	/**
	 * Routes a tap on a visible control to the conversation. With a thread id it opens the web
	 * message view for that thread; without one, for an active form type, it opens the provider
	 * messages screen for that form. Both launch with request code 111 so the activity receives a
	 * result.
	 */
	private View.OnClickListener mPushNoteImgClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.getVisibility() == View.VISIBLE) {

				if (mMsgThreadId > 0) {
					Intent intent = new Intent(v.getContext(),
							MessageWebActivity.class);
					intent.putExtra("LOG_ENTRY_PROVIDER_MESSAGES",
							"logentry_provider_messages");
					intent.putExtra("messageThreadId",
							getMsgThreadId());
					intent.putExtra("receiverId", getReceiverId());
					intent.putExtra("serverId", serverId);

					// The thread screen is started only while some activity of the app is in the
					// foreground.
					if (SuperActionBarActivity.getForegroundActivity() != null) {

						mContext.startActivityForResult(intent, 111);

					}
				} // event has message count -- push notification

				else if (mFormType != null && mFormType.isActive()) {

					// push notification -- different push notification but
					// doesn't have message - go to messages screen
					Intent intent = new Intent(mContext,
							ProviderMsgActivity.class);
					intent.putExtra("READING_TIME_PROVIDER_MSG", false);
					intent.putExtra("PROVIDER_MSG", true);
					intent.putExtra("SERVER_ID", serverId);
					intent.putExtra("LOG_MSG_WITHOUT_THREAD_ID", true);
					// Built-in forms are identified by their type id, but custom forms share one
					// type, so the row's own form id is sent instead; e.g. a CUSTOM_FORM row with
					// form id 42 sends 42.
					long id = mFormType.getTypeId();

					if (mFormType.getName().equals("CUSTOM_FORM")) {
						id = mFormId;
					}
					intent.putExtra("form_id", id);
					mContext.startActivityForResult(intent, 111);

				}

			}

		}

	};

	public boolean isMessagesVisible() {
		return isMessagesVisible;
	}

	public void setMessagesVisible(boolean isMessagesVisible) {
		this.isMessagesVisible = isMessagesVisible;
	}

	/**
	 * Looks up only the widgets of the chosen layout, leaving the other layout's fields null. The
	 * listener fields used below are already set, because field initializers run before the
	 * constructor body.
	 */
	public JournalRowItem(View convertView, SuperActionBarActivity context,
			boolean status) {
		mView = convertView;
		isMessagesVisible = status;
		mContext = context;

		mJournalIcon = (ImageView) convertView.findViewById(R.id.form_icon);
		mTitle = (TextView) convertView.findViewById(R.id.title);
		mData = (TextView) convertView.findViewById(R.id.data);
		mDate = (TextView) convertView.findViewById(R.id.date);

		mPushNoteImg = (ImageView) convertView.findViewById(R.id.PushNoteImg);
		mPushNote = (TextView) convertView.findViewById(R.id.PushNote);
		mComments = (TextView) convertView.findViewById(R.id.comments);
		mLikeView = (TextView) convertView.findViewById(R.id.Like);
		mPushNote.setTypeface(ApplicationData
				.getDefaultFont(ApplicationData.FontEnum.FONT_AVENIR));
		mPushNote.setVisibility(View.INVISIBLE);
		// -1 marks the server and form ids as unknown until the setters supply them.
		serverId = -1;
		mFormId = -1;
		if (isMessagesVisible) {
			mLikeStatusImg = (ImageView) convertView
					.findViewById(R.id.LikeStatusImg_with_msg);

			mProviderName = (TextView) convertView
					.findViewById(R.id.provider_name);

			mLikeStatusImg.setVisibility(View.VISIBLE);
			mProviderMessage = (TextView) convertView
					.findViewById(R.id.provider_message);
			mMessageIcon = (ImageView) convertView
					.findViewById(R.id.unread_message_icon);
			mMessageDate = (TextView) convertView
					.findViewById(R.id.message_time);
			mMessageURL = (TextView) convertView.findViewById(R.id.message_url);
			mUnreadMessageCount = (TextView) convertView
					.findViewById(R.id.unread_message_count);
			mReadMessageCount = (TextView) convertView
					.findViewById(R.id.read_message_count);
		}

		else {
			mLikeCountView = (TextView) convertView
					.findViewById(R.id.LikeStatusNumber_with_msg);
			mMoreDetails = (TextView) convertView
					.findViewById(R.id.MoreDetails);
			mLikeCountView.setVisibility(View.INVISIBLE);
			mLikeCountView.setTypeface(ApplicationData
					.getDefaultFont(ApplicationData.FontEnum.FONT_AVENIR));
		}

		if (!isMessagesVisible) {
			mNotes = (TextView) convertView.findViewById(R.id.note);
		}

		if (!isMessagesVisible) {
			mImagePager = (ViewPager) convertView
					.findViewById(R.id.image_pager);
		}
		if (!isMessagesVisible) {
			mSyncStatus = (ProgressBar) convertView
					.findViewById(R.id.sync_status);
		}

		if (!isMessagesVisible) {
			mImagePager.setVisibility(View.INVISIBLE);
		}
		if (!isMessagesVisible) {
			mPlayBtn = (ImageView) convertView.findViewById(R.id.play);
		}
		if (!isMessagesVisible) {
			mPauseBtn = (ImageView) convertView.findViewById(R.id.pause);
		}

		if (!isMessagesVisible) {
			mContainerScroll = (RelativeLayout) convertView
					.findViewById(R.id.container_scroll);

		}
		if (!isMessagesVisible) {
			mContainerScroll.setVisibility(View.INVISIBLE);
			mVoiceAsset = null;
		}

		// With providers selected, the message layout shows its badge icon and the entry layout
		// shows its comments and like labels. Without providers, the badge icon or like label is
		// removed, and the comments label is wired to the message listener.
		if (ProviderDTOList.getInstance().hasSelectedProviders()) {

			if (isMessagesVisible) {
				mPushNoteImg.setVisibility(View.VISIBLE);
			}

			else {
				mComments.setTypeface(ApplicationData
						.getDefaultFont(ApplicationData.FontEnum.FONT_AVENIR));
				mComments.setVisibility(View.VISIBLE);
				mLikeView.setTypeface(ApplicationData
						.getDefaultFont(ApplicationData.FontEnum.FONT_AVENIR));
				mLikeView.setVisibility(View.VISIBLE);
			}

		} else {
			if (isMessagesVisible) {
				mPushNoteImg.setVisibility(View.GONE);;
			} else {
				mComments.setTypeface(ApplicationData
						.getDefaultFont(ApplicationData.FontEnum.FONT_AVENIR));
				mLikeView.setTypeface(ApplicationData
						.getDefaultFont(ApplicationData.FontEnum.FONT_AVENIR));
				mLikeView.setVisibility(View.GONE);
				mComments.setOnClickListener(mPushNoteImgClickListener);
			}
		}
		// A tap on the like image (message layout) or the like label toggles the like.
		(isMessagesVisible ? mLikeStatusImg : mLikeView).setOnClickListener(mStatusLikeClickListener);

		// Resets like and form state, so a freshly bound row starts unliked with no form type
		// until the setters run.
		mNumberOfLikes = 0;
		mLikeStatus = false;
		mFormType = null;
	}

	public boolean hasAssets() {
		boolean result = false;
		if (mVoiceAsset != null || (mImages != null && mImages.size() > 0)) {
			result = true;
		}
		return result;
	}

	/**
	 * Shows the more-details label only when the count exceeds three, e.g. 4 shows it and 3 hides
	 * it. The message layout has no such label and ignores the call.
	 */
	public void setMoreDetails(int count) {
		int visibility = View.GONE;
		if (!isMessagesVisible) {
			if (count > 3) {
				visibility = View.VISIBLE;
			}
			mMoreDetails.setVisibility(visibility);
		}
	}

	/**
	 * Reveals the optional details block when any of its children is visible, then fills the
	 * counts; e.g. 5 total with 2 unread shows "2 unread, " and "3 read". It only ever turns the
	 * block visible, and needs the message layout, where the count views are bound.
	 */
	public void showOptionalMessageInfo() {
		RelativeLayout optionalMessageInfo = (RelativeLayout) mView
				.findViewById(R.id.optional_message_details);
		for (int i = 0; i < optionalMessageInfo.getChildCount(); i++) {
			if (optionalMessageInfo.getChildAt(i).getVisibility() == View.VISIBLE) {
				optionalMessageInfo.setVisibility(View.VISIBLE);
			}
		}
		if (optionalMessageInfo.getVisibility() == View.VISIBLE) {
			mUnreadMessageCount.setText(mPushNoteCount + " unread, ");
			mUnreadMessageCount.setVisibility(View.VISIBLE);
			int count = mTotalMessageCount - mPushNoteCount;
			mReadMessageCount.setText(count + " read");
			mReadMessageCount.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fills the provider message block with the name, the text, an unread marker, a tappable line
	 * for each media URL and file path, and the prettified date. A null message leaves the block
	 * as it is. A ParseException from the date formatting reaches the caller.
	 */
	public void setProviderMessageDetails(ProviderMessage providerMessage,
			Form mForm) throws ParseException {
		if (providerMessage != null) {
			mProviderMessage.setText("");
			mProviderName.setText("");
			View layout = mView.findViewById(R.id.provider_message_details);
			layout.setVisibility(View.VISIBLE);
			mProviderName.setText(providerMessage.getFirstName() + " "
					+ providerMessage.getLastName());
			mProviderMessage.setText(providerMessage.getMessage());
			if (!providerMessage.isRead()) {
				mMessageIcon.setVisibility(View.VISIBLE);
			} else {
				mMessageIcon.setVisibility(View.GONE);
			}

			LinearLayout container = (LinearLayout) mView
					.findViewById(R.id.provider_message_urls);
			// Drops links added by an earlier call on this same view before the new ones are
			// appended.
			container.removeAllViews();
			container.setVisibility(View.VISIBLE);

			String[] mediaFileUrls = providerMessage.getMediaFileUrls();
			if (mediaFileUrls != null && mediaFileUrls.length > 0) {
				for (int i = 0; i < mediaFileUrls.length; i++) {
					// add text view
					LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					TextView urlView = new TextView(mContext);
					urlView.setText(mediaFileUrls[i]);
					urlView.setTextSize(15);
					urlView.setId(i);
					urlView.setPadding(56, 10, 0, 10);
					urlView.setLayoutParams(lParams);
					urlView.setTextColor(Color.BLUE);
					urlView.setOnClickListener(mMessageUrlListener);
					container.addView(urlView, i);
				}
			}

			String[] paths = providerMessage.getFilePaths();
			if (paths != null && paths.length > 0) {
				for (int i = 0; i < paths.length; i++) {
					// add text view
					LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lParams.setMarginEnd(10);
					TextView urlView = new TextView(mContext);
					urlView.setText(paths[i]);
					urlView.setId(container.getChildCount() + i);
					urlView.setTextSize(15);
					urlView.setPadding(56, 10, 0, 10);
					urlView.setLayoutParams(lParams);
					urlView.setTextColor(Color.BLUE);
					urlView.setOnClickListener(mMessageUrlListener);
					container.addView(urlView, container.getChildCount());
				}
			}
			mMessageDate.setText(DateUtils
					.prettifyDateTime(mContext, providerMessage
							.getMessageDate()));
			// Tapping the block opens the thread with plain startActivity, whereas the comment
			// listener waits for a result.
			layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(mContext,
							MessageWebActivity.class);
					intent.putExtra("LOG_ENTRY_PROVIDER_MESSAGES",
							"logentry_provider_messages");
					intent.putExtra("messageThreadId", getMsgThreadId());
					intent.putExtra("receiverId", getReceiverId());
					intent.putExtra("serverId", serverId);
					mContext.startActivity(intent);
				}
			});
		}
	}

	public int getReceiverId() {
		return mReceiverId;
	}

	public void setReceiverId(int mReceiverId) {
		this.mReceiverId = mReceiverId;
	}

	public void setTotalMessageCount(int totalMessageCount) {
		mTotalMessageCount = totalMessageCount;
	}

	public int getTotalMessageCount() {
		return mTotalMessageCount;
	}

	public void setRowID(long id) {
		this.mId = id;
	}

	public void setFormType(FormType formType) {
		mFormType = formType;
	}

	public FormType getFormType() {
		return mFormType;
	}

	public long getRowId() {
		return mId;
	}

	public void setServerId(long id) {
		serverId = id;
	}

	public long getServerId() {
		return serverId;
	}

	public void setFormId(long id) {
		mFormId = id;
	}

	public long getFormId() {
		return mFormId;
	}

	public void setJournalIcon(Bitmap icon) {
		mJournalIcon.setImageBitmap(icon);
	}

	public void setTitle(String title) {
		mTitle.setTypeface(ApplicationData
				.getDefaultFont(ApplicationData.FontEnum.FONT_AVENIR));
		mTitle.setText(title);
	}

	/**
	 * Returns an empty string instead of failing when the title view was not found.
	 */
	public String getTitle() {
		return mTitle != null ? mTitle.getText().toString() : "";
	}

	public void setData(String data) {
		mData.setText(data);

	}

	public String getDataValue() {
		return mData != null ? mData.getText().toString() : "";
	}

	/**
	 * Truncates by characters, not words: a 25-character note becomes its first 20 characters plus
	 * "...", then is trimmed. Empty text leaves the note view's visibility unchanged, so callers
	 * hide it with clearNotes.
	 */
	public void setNotes(String text) {
		int wordLimit = 20;
		if (text.length() > wordLimit) {
			text = text.substring(0, wordLimit);
			text += "...";
		}

		if (!text.isEmpty()) {
			mNotes.setText(text.trim());
			mNotes.setVisibility(View.VISIBLE);
		}

	}

	public void clearNotes() {
		mNotes.setVisibility(View.GONE);
	}

	public void setDate(String dateStr) {
		mDate.setText(dateStr);
	}

	/**
	 * Only the entry layout shows a count label, and it hides the label at zero or below. The
	 * number is stored in both layouts, because the like toggle reads it back.
	 */
	public void setNumberOfLikes(int number) {
		mNumberOfLikes = number;
		if (!isMessagesVisible) {
			if (mNumberOfLikes > 0) {
				mLikeCountView.setVisibility(View.VISIBLE);
				mLikeCountView.setText(mNumberOfLikes + ""); // Integer to
																// String
			} else {
				mLikeCountView.setVisibility(View.GONE);
			}
		}

	}

	public int getNumberOfLikes() {
		return mNumberOfLikes;
	}

	public void hideLikeStatusImage() {
		mLikeStatusImg.setVisibility(View.INVISIBLE);

	}

	/**
	 * Only the message layout swaps the icon between liked and unliked; the entry layout just
	 * stores the flag.
	 */
	public void setLikeStatus(boolean status) {
		mLikeStatus = status;
		if (isMessagesVisible) {
			if (mLikeStatus)
				mLikeStatusImg.setImageDrawable(mContext.getResources()
						.getDrawable(R.drawable.liked_icon));
			else
				mLikeStatusImg.setImageDrawable(mContext.getResources()
						.getDrawable(R.drawable.like_icon));

		}
	}

	public boolean isLikeStatus() {
		return mLikeStatus;
	}

	/**
	 * Both the synced and the failed state hide the spinner; only syncing shows it.
	 */
	public void setSyncStatus(int status) {
		switch (status) {
		case STATUS_SYNCHING:
			mSyncStatus.setVisibility(View.VISIBLE);
			break;
		case STATUS_SYNCHED:
			mSyncStatus.setVisibility(View.GONE);
			break;
		case STATUS_SYNC_FAILED:
			mSyncStatus.setVisibility(View.GONE);
			break;
		}

	}

	public Asset getVoiceAsset() {
		return mVoiceAsset;
	}

	/**
	 * A null asset leaves the buttons as they were. A clip shows the play button and wires both
	 * buttons to one listener, which chooses between play, pause and resume.
	 */
	public void setVoiceAsset(Asset asset) {
		mVoiceAsset = asset;
		if (mVoiceAsset != null) {
			mPlayBtn.setVisibility(View.VISIBLE);
			mPlayBtn.setOnClickListener(mOnPlayClickListener);
			mPauseBtn.setOnClickListener(mOnPlayClickListener);
		}
	}

	public void clearVoiceAsset() {

		mPlayBtn.setVisibility(View.GONE);
	}

	/**
	 * The first image creates the list and attaches the adapter and page listener. Each image then
	 * re-attaches the adapter and notifies it so the pager rebuilds its pages, and shows the pager
	 * and its frame.
	 */
	public void addImageAsset(Asset asset) {
		if (mImages == null) {
			// create a new list, and set as the view adapter
			mImages = new ArrayList<Asset>();
			mImagePager.setAdapter(mImageAdapter);
			mImagePager.setOnPageChangeListener(mPageListener);
		}

		if (mImages != null) {
			mImages.add(asset);
			mImagePager.setAdapter(mImageAdapter);
			mImageAdapter.notifyDataSetChanged();
			mImagePager.setVisibility(View.VISIBLE);
			mContainerScroll.setVisibility(View.VISIBLE);
		} else {

			mImagePager.setVisibility(View.GONE);
			mContainerScroll.setVisibility(View.INVISIBLE);
		}

	}
	
	/**
	 * Call after the images are added. With two or more images it creates the page dots once and
	 * adds them to the frame, then updates their count and centres them; with one image or none,
	 * any existing dots stay as they are.
	 */
	public void setScrollPagerProps() {
	
		if (mImages != null && mImages.size() > 1) {
			if(mIndicator ==null){
			   mIndicator = new TourPagerIndicator(mContainerScroll.getContext(),
					mImages.size());
			mContainerScroll.addView(mIndicator);
			}
			if(mIndicator != null) {
				mIndicator.setCount(mImages.size());
				mIndicator.setVisibility(View.VISIBLE);
				mIndicator.setHorizontalCentre();
			}
		}
	}

	/**
	 * Sends the row's current like state to the server off the main thread and reports the outcome
	 * to the activity. It reads the server id, form type and like flag from the enclosing row when
	 * the task runs.
	 */
	private class JournalLikeStatusTask extends
			AsyncTask<Void, Void, Boolean> {

		private SuperActionBarActivity mContext;
		private View mView;

		public JournalLikeStatusTask(SuperActionBarActivity context, View view) {
			mContext = context;
			mView = view;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Any failure in the request or its handling is logged and reported as false.
			boolean statusUpadted = false;
			try {
				statusUpadted = FitNinjaResponseHandler.getInstance(mContext)
						.handleLikeStatus(PushNotificationService.getInstance(mContext)
								.updateLikeStatus(mContext, getServerId(),
										getFormType(), isLikeStatus()));
			} catch (Exception e) {
				Log.e("JournalRowItem", "Error occured", e);
			}

			return statusUpadted;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Re-enables the control that the like listener disabled, so it can be tapped again.
			mView.setEnabled(true);
			mContext.onNotifyChange(TASK_UPDATE_LIKE_STATUS_TAG,
					JournalRowItem.this, result);

			if (null != mView)
				mView.setEnabled(true);

		}

	}

	/**
	 * Opens the tapped link line's own text as a URL in the content panel, flagged as coming from
	 * messages.
	 */
	private View.OnClickListener mMessageUrlListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getVisibility() == View.VISIBLE) {
				Intent intent = new Intent(mContext,
						ContentPanelActivity.class);
				intent.putExtra("url_string",
						((TextView) v).getText().toString());
				intent.putExtra("From_Messages", true);
				mContext.startActivity(intent);
			}
		}
	};

	/**
	 * Serves one ImageView per asset and reads mImages directly, so the list must exist before the
	 * adapter is attached; addImageAsset ensures that.
	 */
	private PagerAdapter mImageAdapter = new PagerAdapter() {

		@Override
		public int getCount() {

			return mImages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			return (view == object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView view = new ImageView(container.getContext());

			String path = "";
			if (!mImages.get(position).getFilename().isEmpty()) {
				path = mImages.get(position).getFilename();
			}

			// Non-image assets produce an empty page with no click handler.
			if (mImages.get(position).getAssetType() == MediaManager.AssetType.IMAGE) {
				// lets scale the bitmap down to the size needed.
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only the image size; the second decodes with a sample size
				// so large photos are shrunk. E.g. a 1200x800 image takes its larger side, 1200,
				// and divides it by 400, giving a sample size of 3. An image with both sides at
				// 400 or less decodes at full size.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				int scaleSize = 1;
				int imageHeight = options.outHeight;
				int imageWidth = options.outWidth;
				options.inSampleSize = scaleSize;
				if (imageHeight > 400 || imageWidth > 400) {
					int scale = 0;
					if (imageHeight > imageWidth) {
						scale = imageHeight;
					} else {
						scale = imageWidth;
					}
					options.inSampleSize = scale;
					options.inSampleSize /= 400;
				}
				options.inJustDecodeBounds = false;
				Bitmap b = BitmapFactory.decodeFile(path, options);
				view.setImageBitmap(b);
				view.setOnClickListener(mClickListner);
			}
			// The page is added to the pager itself and returned as the key that isViewFromObject
			// compares against.
			mImagePager.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((ImageView) object);
		}

		// Tapping an image opens the form screen for this row's entry id.
		private View.OnClickListener mClickListner = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), FormActivity.class);

				intent.putExtra("ENTRY_ID", getRowId());
				v.getContext().startActivity(intent);
			}
		};

	};

	/**
	 * Toggles the like optimistically: the count and flag change at once, the control stays
	 * disabled until the task finishes, and the task sends the new flag. E.g. 3 likes while liked
	 * becomes updateLikeStatus(2), which would leave the flag true, so setLikeStatus(false)
	 * follows to clear it. From unliked with 0 likes, updateLikeStatus(1) sets the flag true and
	 * shows the count.
	 */
	private View.OnClickListener mStatusLikeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			// Hidden controls, and taps while a request is pending, are ignored.
			if (view.getVisibility() != View.VISIBLE) {
			} else {
				if (view.isEnabled()) {
					view.setEnabled(false);
					if (!isLikeStatus()) {
						updateLikeStatus(getNumberOfLikes() + 1);
					} else {
						updateLikeStatus(getNumberOfLikes() - 1);
						setLikeStatus(false);
					}

					// The thread pool executor lets this task run in parallel with other tasks
					// rather than on the serial default executor.
					new JournalLikeStatusTask(mContext, view)
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, null);
				}
			}
		}
	};

	/**
	 * Keeps the page dots in step with the selected page and, once scrolling settles, snaps the
	 * pager to the current page without animation.
	 */
	private ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// no need to handle
		}

		@Override
		public void onPageSelected(int position) {
			mIndicator.setIndicator(mImagePager
					.getCurrentItem());

		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				mImagePager.setCurrentItem(mImagePager.getCurrentItem(), false);

			}
		}

	};

	/**
	 * Empties the list, hides the dots, pager and frame, and removes the pager's child views, so
	 * the next addImageAsset starts from zero pages.
	 */
	public void clearImages() {

		if (mImages != null) {
			mImages.clear();
		}
		if(mIndicator !=null){
			mIndicator.setVisibility(View.GONE);
		}
		mImagePager.removeAllViewsInLayout();
		mImageAdapter.notifyDataSetChanged();
		mImagePager.setVisibility(View.GONE);
		mContainerScroll.setVisibility(View.INVISIBLE);
	}

	/**
	 * Three-way toggle. When AudioUtils is not playing, the row's clip is loaded and played from
	 * the start; otherwise flag decides between pausing and resuming. The play and pause buttons
	 * swap visibility to match.
	 */
	private View.OnClickListener mOnPlayClickListener = new View.OnClickListener() {

		private static final String TAG = "PlayClick";

		@Override
		public void onClick(View view) {
			// audio is not playing. Lets start it...
			if (!AudioUtils.isPlaying()) {
				try {

					flag = true;

					int duration = AudioUtils.setAudioFile(mVoiceAsset
							.getFilename());
					Log.v(TAG,
							"Duration of voice file ====================== "
									+ duration);
					AudioUtils.playAudio(new AudioComplete());
					mPlayBtn.setVisibility(View.GONE);
					if (mAudioView != null) {
						mAudioView.setImageDrawable(mContext.getResources()
								.getDrawable(R.drawable.audio_pause));
					}
					mPauseBtn.setVisibility(View.VISIBLE);
				} catch (IOException e) {
					LogManager.getLogManager(mContext).log(LogType.ERROR, e);
				}
			}

			else if (flag) {
				flag = false;
				AudioUtils.pauseAudio();
				if (mAudioView != null) {
					mAudioView.setImageDrawable(mContext.getResources()
							.getDrawable(R.drawable.audio_play));
				}
				mPauseBtn.setVisibility(View.GONE);
				mPlayBtn.setVisibility(View.VISIBLE);
			} else {
				flag = true;
				AudioUtils.resumeAudio();
				if (mAudioView != null) {
					mAudioView.setImageDrawable(mContext.getResources()
							.getDrawable(R.drawable.audio_pause));
				}
				mPlayBtn.setVisibility(View.GONE);
				mPauseBtn.setVisibility(View.VISIBLE);
			}

		}
	};

	/**
	 * Restores the play button when the clip ends.
	 */
	public class AudioComplete extends AudioUtils.OnPlaybackCompleteListener {

		@Override
		public void onPlaybackComplete() {

			if (mAudioView != null) {
				mAudioView.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.audio_play));
			}
			mPauseBtn.setVisibility(View.GONE);
			mPlayBtn.setVisibility(View.VISIBLE);

		}

	}

	public void setMsgThreadId(int msgId) {

		mMsgThreadId = msgId;
	}

	public int getMsgThreadId() {
		return mMsgThreadId;
	}

	/**
	 * Shows a badge with the unread count when there is one, else with the total message count, so
	 * setTotalMessageCount must be called first for that fallback. In the message layout the two
	 * cases use different badge backgrounds. In the entry layout the comments label picks singular
	 * or plural, e.g. 1 gives the singular and 2 the plural. With neither count, the badge hides
	 * and the label resets to singular; the tap listener is wired at the end either way.
	 */
	public void setPushNoteCount(int count) {
		mPushNoteCount = count;

		if (mPushNoteCount > 0) {

			mPushNote.setVisibility(View.VISIBLE);
			mPushNote.setText(mPushNoteCount + "");
			if (isMessagesVisible) {
				mPushNoteImg.setVisibility(View.VISIBLE);
				// setBackground needs API level 16; older releases use setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= 16) {
					mPushNote.setBackground(mContext.getResources()
							.getDrawable(R.drawable.signup_btn_pressed));
				} else {
					mPushNote.setBackgroundDrawable(mContext.getResources()
							.getDrawable(R.drawable.signup_btn_pressed));
				}
			} else {
				mComments.setVisibility(View.VISIBLE);
				if (mPushNoteCount > 1) {
					mComments.setText(mContext.getResources().getString(
							R.string.lbl_comments));
				} else {
					mComments.setText(mContext.getResources().getString(
							R.string.lbl_comment));
				}
			}
		} else if (mTotalMessageCount > 0) {

				mPushNote.setVisibility(View.VISIBLE);
				mPushNote.setText(mTotalMessageCount + "");
				if (isMessagesVisible) {
					mPushNoteImg.setVisibility(View.VISIBLE);
					if (Build.VERSION.SDK_INT >= 16) {
						mPushNote.setBackground(mContext.getResources()
								.getDrawable(R.drawable.login_btn_pressed));
					} else {
						mPushNote.setBackgroundDrawable(mContext.getResources()
								.getDrawable(R.drawable.login_btn_pressed));
					}
				} else {
					mComments.setVisibility(View.VISIBLE);
					if (mTotalMessageCount > 1) {
						mComments.setText(mContext.getResources().getString(
								R.string.lbl_comments));
					} else {
						mComments.setText(mContext.getResources().getString(
								R.string.lbl_comment));
					}
				}
			} else {
			if (mPushNote != null) {
				mPushNote.setVisibility(View.GONE);
			}

			if (mComments != null) {
				mComments.setText(mContext.getResources().getString(
						R.string.lbl_comment));
			}
		}

		if (isMessagesVisible) {
			mPushNoteImg.setOnClickListener(mPushNoteImgClickListener);
		} else {
			if (mComments != null)
				mComments.setOnClickListener(mPushNoteImgClickListener);
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the badge's space in the layout.
	 */
	public void setPushNoteCountVisibility(boolean status) {
		if (status) {
			mPushNote.setVisibility(View.VISIBLE);
		} else {
			mPushNote.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Marks the count cleared with -1 and hides the badge and icon. With its listener removed, the
	 * icon no longer opens messages until setPushNoteCount wires it again.
	 */
	public void clearPushNotes() {
		mPushNoteCount = -1;
		mPushNoteImg.setVisibility(View.INVISIBLE);
		mPushNote.setVisibility(View.INVISIBLE);
		mPushNoteImg.setOnClickListener(null);
	}

	public int getPushNoteCount() {
		return mPushNoteCount;
	}

	public static final String TASK_UPDATE_LIKE_STATUS_TAG = "JournalLikeStatusTask";

	/**
	 * Applies a like count. A positive count marks the row liked and shows the like controls; zero
	 * or less marks it unliked, stores zero and hides them. The label switches to the plural text
	 * only above one and is not switched back here.
	 */
	public void updateLikeStatus(int count) {
		int visibility = View.VISIBLE;
		if (count > 0) {
			setLikeStatus(true);
			setNumberOfLikes(count);
		} else {
			visibility = View.GONE;
			setLikeStatus(false);
			setNumberOfLikes(0);
		}
		if (mLikeStatusImg != null) {

			mLikeStatusImg.setVisibility(visibility);
		}
		if (mLikeView != null) {
			if (count > 1) {
				mLikeView.setText(mContext.getResources().getString(
						R.string.lbl_likes));
			}

			mLikeView.setVisibility(visibility);
		}
		if (mLikeCountView != null) {
			mLikeCountView.setVisibility(visibility);
		}
	}

	/**
	 * Takes a View visibility constant and applies it to the badge icon in the message layout, or
	 * to the comments label in the entry layout.
	 */
	public void setPushNoteImageVisibility(int status) {
		if (isMessagesVisible) {
			mPushNoteImg.setVisibility(status);
		} else {
			if(mComments !=null)
			mComments.setVisibility(status);
		}
	}

};
