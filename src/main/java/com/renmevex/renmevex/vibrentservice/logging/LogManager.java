/*
 * Keeps one shared instance that appends per-request data usage records to a private file as an
 * unterminated JSON array, and uploads that array on a background thread. writeToDataUsageLogFile
 * turns each request into a JSON object and appends it, starting the array with "[" on the first
 * record and prefixing later records with ",". uploadDatUsageLogFile reads the file, closes the
 * array in memory, posts it through LogService and, on 200 OK, rewrites the file with only the
 * records appended during the upload. Appending and trimming both lock the instance, and
 * getLogManager must be called first because it sets the static context used for all file access.
 */
package com.renmevex.renmevex.vibrentservice.logging;

import android.content.Context;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONStringer;

public class LogManager {
	private final String TAG = "LogManager";
	private final String mLogFileName = "error.log";
	private final String mDataUsageFileName = "dataUsage.log";
	private static LogManager mLogManager = null;
	/**
	 * Package-visible so the upload tasks can reach it; replaced on every getLogManager call, so
	 * it is always the most recent caller's context.
	 */
	static Context mContext = null;

	private LogManager() {
	}

	/**
	 * @return LogManager object
	 */
	public static LogManager getLogManager(Context context) {
		if (mLogManager == null) {
			mLogManager = new LogManager();
		}
		mContext = context;
		return mLogManager;
	}

	public void log(LogType logType, Exception exception) {
		log(logType, exception, "");
	}

	public void log(LogType logType, String logString) {
		log(logType, null, logString);
	}

	private void log(LogType logType, Exception exception, String logString) {
		// Not logging to server for now.
	}

	/**
	 * Prints the given log string to the console
	 */
	final void printConsoleLog(String log) {
		Log.d("LogManager", log);
	}

	public void uploadLogFile() {
	}

	public void uploadDatUsageLogFile() {
		if (isLogFileExists(mDataUsageFileName)) {
			// The JSON array is closed in memory before uploading, so the file stays appendable.
			// Reading, parsing and the network call run on a new thread, so the caller is not
			// blocked. Any exception there is only printed.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Only echoes the file to the console; the data that gets uploaded is read
						// separately below.
						readLogFile(mDataUsageFileName);
						String data;
						// Same lock as the synchronized writeToLogFile, so the read never lands
						// between the "[" write and the first record's write.
						synchronized (LogManager.this) {
							data = getDataUsageFileData();
						}
						if (data != null && !data.isEmpty()) {
							// For a file holding [{"a":1},{"a":2} the added bracket gives
							// [{"a":1},{"a":2}], which parses as a two-element array.
							JSONArray dataArray = new JSONArray(data + "]");
							if (dataArray != null) {
								LogService logService = LogService
										.getLogService(mContext);
								boolean success = handleUploadLog(logService
										.uploadDataUsageLog("Uploading data usage",
												System.currentTimeMillis(),
												LogType.DATA_USAGE, dataArray));
								if (success) {
									synchronized (LogManager.this) {
										// Keep records appended after the uploaded snapshot was read.
										String current = getDataUsageFileData();
										deleteLogFile(mDataUsageFileName);
										// Trace: data is [{A},{B} (length n) and current is
										// [{A},{B},{C}; the character at n is the comma that
										// prefixed C, so substring(n + 1) yields {C} and the file
										// becomes [{C}. Lengths match because records are only
										// appended, and JSONStringer output has no raw line breaks
										// for readLine to drop.
										if (current != null && current.length() > data.length()) {
											writeToFile("[" + current.substring(data.length() + 1), mDataUsageFileName);
										}
									}
									Log.d("LogManager",
											"SUCCESS ADDING LOG FILE TO SERVER");
								} else {
									Log.d("LogManager",
											"FAILED TO ADD LOG FILE TO SERVER");
								}
							}

						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();

		}
	}

	/**
	 * Returns the whole data usage file as one string with line breaks removed, or null when the
	 * file is missing or reading fails.
	 */
	private String getDataUsageFileData() {
		String response = null;
		try {
			File readingsMaster = getLogFile(mDataUsageFileName);
			if (!readingsMaster.exists()) {
				return null;
			}
			FileInputStream inputStream = new FileInputStream(readingsMaster);
			if (inputStream == null) {
				return null;
			}
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String receiveString = "";
			StringBuilder stringBuilder = new StringBuilder();
			while ((receiveString = bufferedReader.readLine()) != null) {
				stringBuilder.append(receiveString);
			}
			inputStream.close();
			response = stringBuilder.toString();
		} catch (IOException exp) {
			getLogManager(mContext).log(LogType.ERROR, exp);
		}
		return response;
	}

	/**
	 * Reads the log file and dumps the contents to the console
	 */
	final void readLogFile(String fileName) {
		try {
			FileInputStream fis = mContext.openFileInput(fileName);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader bufferedReader = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line);
			}
			bufferedReader.close();
			Log.d(TAG, sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void createLogFile(String fileName) {
		File dir = mContext.getFilesDir();
		File file = new File(dir, fileName);
	}

	/**
	 * Does nothing when the file is absent.
	 */
	final void deleteLogFile(String fileName) {
		File dir = mContext.getFilesDir();
		File file = new File(dir, fileName);
		if (file.exists()) {
			file.delete();
		}
	}

	final File getLogFile(String fileName) {
		File dir = mContext.getFilesDir();
		return new File(dir, fileName);
	}

	private boolean isLogFileExists(String fileName) {
		File dir = mContext.getFilesDir();
		File file = new File(dir, fileName);
		return file.exists();
	}

	/**
	 * Returns the database file
	 * 
	 * @return File
	 */
	final File getDBFile() {
		String dbFilePath = mContext.getDatabasePath("FitNinja.db")
				.getPath();
		File dbFile = new File(dbFilePath);
		if (!dbFile.exists()) {
			Log.d("LogManager", "DATABASE FILE NOT FOUND");
			dbFile = null;
		}
		return dbFile;
	}

	public void writeToLogFile(HttpUriRequest request, Exception exception) {
	}

	public void writeToDataUsageLogFile(String httpUrl, int requestDataSize,
			int responseDatasize) {
		String filename = mDataUsageFileName;
		try {
			// The timestamp is taken when the record is written, not when the request was sent;
			// the URL is stored under the "uri" key.
			final String data = getJsonForDataUsage(httpUrl,System.currentTimeMillis(),requestDataSize,responseDatasize);
			writeToLogFile(data, filename);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Trace over three calls: the first writes "[" and {1}, the next two append ",{2}" and ",{3}",
	 * leaving [{1},{2},{3} with no closing bracket, which the upload adds in memory.
	 */
	private synchronized void writeToLogFile(String data, String filename) {

		if (!isLogFileExists(filename)) {
			createLogFile(filename);
			writeToFile("[", filename);
			writeToFile(data, filename);
		} else {
			data = "," + data;
			writeToFile(data, filename);
		}
	}

	/**
	 * MODE_APPEND makes every call add to the end of the file, creating it if needed; the string
	 * is encoded with the platform default charset.
	 */
	private void writeToFile(String data, String fileName) {
		try {
			FileOutputStream fileOutputStream = mContext.openFileOutput(
					fileName, Context.MODE_APPEND);
			fileOutputStream.write(data.getBytes());
			fileOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Error writing to .log file");
		}
	}

	private String getJsonString(String data, long timeStamp) throws Exception {
		JSONStringer builder = new JSONStringer();

		/*
		 * JSON string format: { "logText" : <log>, "clientTimestamp" :
		 * timestamp, }
		 */
		builder.object();
		builder.key("logText").value(data);
		builder.key("clientTimestamp").value(timeStamp);
		builder.endObject();
		return builder.toString();

	}

	/**
	 * The parameter named data carries the request URL.
	 */
	private String getJsonForDataUsage(String data, long timeStamp,
			int requestDataSize, int responseDataSize) throws Exception {
		JSONStringer builder = new JSONStringer();

		/*
		 * JSON string format: { "requestTimestamp": <time>, "requestDataSize":
		 * <requestsize>, "responseDataSize": <responsesize>, "uri": <uri> }
		 */
		builder.object();
		builder.key("requestTimestamp").value(timeStamp);
		builder.key("requestDataSize").value(requestDataSize);
		builder.key("responseDataSize").value(responseDataSize);
		builder.key("uri").value(data);
		builder.endObject();
		return builder.toString();
	}

	/**
	 * Dumps the Stack trace to a string
	 * 
	 * @param exception
	 * @return String
	 */
	final String getStackTrace(Exception exception) {
		StringWriter error = new StringWriter();
		PrintWriter pw = new PrintWriter(error);
		exception.printStackTrace(pw);
		return error.toString();
	}

	/**
	 * Only an exact 200 counts as success; any other status, including other 2xx codes, is
	 * reported as a failure.
	 */
	final boolean handleUploadLog(BaseHttpResponse httpResponse) {
		return (httpResponse.response.getStatusLine().getStatusCode() == HttpStatus.SC_OK);
	}

}
