/*
 * Downloads a URL into a local file on a background thread, then acts on the file on the main
 * thread according to the action string. The activity's waiting state is set in onPreExecute and
 * cleared at the start of onPostExecute. The background step returns true when the HTTP status is
 * 200 and the body has been copied to the file, and false for any other status or any exception.
 * On success a view action opens the file, using the PDF renderer for PDFs; a send action shares
 * it; any other action hands the file back to the activity.
 */
package com.renmevex.renmevex.leftmenuitems;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.leftmenuitems.fragments.PdfRendererFragment;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DownloadContentTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Activity that owns the waiting indicator, starts the follow-up intents and receives
	 * onNotifyChange for the default case.
	 */
	private SuperActionBarActivity mContext;
	public static final String TASK_TAG = "DownloadContentTask";
	private String mUrl;
	private String mAction;
	private String mMimeType;
	private String mMsg;
	private File mFile;
	/**
	 * For a viewable PDF, chooses between showing it in a fragment inside the current activity
	 * (true) and starting PdfRenderActivity (false).
	 */
	private boolean isProtocolRunning;

	public DownloadContentTask(SuperActionBarActivity context, String url, File file, String mimeType, String action,
							   String fileMSG, boolean protocol) {
		mUrl = url;
		mFile = file;
		mMimeType = mimeType;
		mAction = action;
		mMsg = fileMSG;
		mContext = context;
		isProtocolRunning = protocol;
	}

	protected void onPreExecute() {
		mContext.setWaiting(true);
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			if (mFile == null)
				return true; // right now, we are treating as if it is
			// successful
			HttpGet request = new HttpGet(mUrl);
			BaseHttpResponse baseHttpResponse = BaseService.execute(request);

			HttpResponse response = baseHttpResponse.response;
			// Only status 200 counts as success. A null response or any other code, such as 404 or
			// 304, returns false and leaves the file untouched.
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				InputStream is = response.getEntity().getContent();
				// The nested finally blocks close the output stream and then the input stream,
				// even when the copy throws partway through.
				try {
					FileOutputStream os = new FileOutputStream(mFile);
					try {
						IOUtils.copy(is, os);
					} finally {
						os.close();
					}
				} finally {
					is.close();
				}
				// The entity is consumed and the client is removed from the connection pool only
				// on the success path. Failed responses return without doing this.
				response.getEntity().consumeContent();
				BaseService.removeFromConnPool(baseHttpResponse.getClient());
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			// After an exception the result is false, so onPostExecute only clears the waiting
			// state.
			LogManager.getLogManager(mContext).log(LogType.ERROR, e);
			return false;
		}

	}

	protected void onPostExecute(Boolean result) {
		try {
			mContext.setWaiting(false);
			if (result) {
				// The action is matched ignoring case. A path such as "/files/Guide.PDF" ends in
				// "PDF", so on API 21 or later it goes to the renderer. "notes.txt", or a PDF on
				// an older device, falls through to the chooser.
				if (mAction != null && Intent.ACTION_VIEW.compareToIgnoreCase(mAction) == 0) {
					// Here check whether the perticular file is pdf if it pdf
					// open in renderer else as usual
					if (mFile.getPath().length() > 3
							&& mFile.getPath().substring(mFile.getPath().length() - 3).compareToIgnoreCase("pdf") == 0
							&& Build.VERSION.SDK_INT >= 21) {
						String filePath = mFile.getPath();
						boolean isFromContentPanel = false;
						//Show the pdf in the webview container while a protocol is running, else launch the pdf renderer activity
						if (isProtocolRunning) {

							// Replaces whatever fragment currently sits in the fragment_webview
							// container with a renderer for this file.
							Bundle args = new Bundle();
							args.putString("File_Path", filePath);
							PdfRendererFragment pdfRendererFragment = new PdfRendererFragment();
							pdfRendererFragment.setArguments(args);
							mContext.getFragmentManager().beginTransaction()
									.replace(R.id.fragment_webview, pdfRendererFragment, "PdfRendererFragment")
									.commit();

						} else {
							// The from_content_panel flag is copied from the current activity's
							// intent. When it is set, the current activity finishes after the
							// renderer starts.
							Intent pdfRenderIntent = new Intent(mContext, PdfRenderActivity.class);
							if (mContext.getIntent() != null) {
								isFromContentPanel = mContext.getIntent().getBooleanExtra("from_content_panel", false);
							}
							pdfRenderIntent.putExtra("File_Path", filePath);
							pdfRenderIntent.putExtra("from_content_panel", isFromContentPanel);
							mContext.startActivity(pdfRenderIntent);
							if (isFromContentPanel) {
								mContext.finish();
							}
						}

					} else {
						// Non-PDF files, and PDFs below API 21, open through a chooser built from
						// the file URI and the given MIME type.
						Intent newIntent = new Intent(mAction);
						newIntent.setDataAndType(Uri.fromFile(mFile), mMimeType);

						Intent chooserIntent = Intent.createChooser(newIntent, mMsg);
						chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(chooserIntent);
					}

				} else if (mAction != null && Intent.ACTION_SEND.compareToIgnoreCase(mAction) == 0) {
					// For a send action, the subject uses the stored first name, the text carries
					// the source URL, and the stream carries the downloaded file.
					Profile profile = Profile.fromPreferences(mContext);
					String firstname = profile.getFirstName();

					Intent shareIntent = new Intent(mAction);
					shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					shareIntent.setType(mMimeType);
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, firstname + " wants to share something from Renmevex");
					shareIntent.putExtra(Intent.EXTRA_TEXT, "Check this out: " + mUrl);
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mFile));
					mContext.startActivity(shareIntent);
				} else {
					// Any other action, including a null one, reports the file back to the
					// activity under TASK_TAG.
					mContext.onNotifyChange(TASK_TAG, mFile);
				}
			}
		} catch (Exception exp) {
			// Failures while launching intents are logged and swallowed, so the task never throws
			// on the main thread.
			LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
		}
	}
}
