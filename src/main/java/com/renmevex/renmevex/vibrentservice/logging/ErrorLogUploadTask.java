/*
 * Runnable that dumps error.log to the console, posts it as a multipart upload through LogService,
 * and deletes the local copy only when the server answers 200 OK; any exception, such as a missing
 * file, is printed and the file stays.
 */
package com.renmevex.renmevex.vibrentservice.logging;

import android.util.Log;

class ErrorLogUploadTask implements Runnable {

	final LogManager logManager;

	ErrorLogUploadTask(LogManager manager) {
		logManager = manager;
	}

	/**
	 * The actual task that gets run in the thread
	 */
	public void run() {
		try {
			logManager.readLogFile("error.log");
			// LogManager.mContext holds the context from the latest getLogManager call, so that
			// call must come before this task runs.
			LogService logService = LogService.getLogService(LogManager.mContext);
			boolean success = logManager.handleUploadLog(logService
					.uploadJsonLogFile(logManager
							.getLogFile("error.log")));
			if (success) {
				logManager.deleteLogFile("error.log");
				Log.d("LogManager", "SUCCESS ADDING LOG FILE TO SERVER");
			} else {
				Log.d("LogManager", "FAILED TO ADD LOG FILE TO SERVER");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
