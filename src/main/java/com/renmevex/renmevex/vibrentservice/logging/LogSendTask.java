/*
 * Runnable that sends a single log entry to the server chosen by its LogType: ERROR posts either
 * the exception's stack trace or the given string as text, ACTIVITY posts the string, and DUMP
 * uploads the database file with the string as description. Results are only written to the
 * console, nothing is retried, and any exception is printed.
 */
package com.renmevex.renmevex.vibrentservice.logging;

import android.util.Log;

import java.io.File;

class LogSendTask implements Runnable {
	final LogManager logManager;
	final LogType logType;
	final Exception exception;
	final String logString;

	LogSendTask(LogManager manager, LogType type, Exception e, String s) {
		logManager = manager;
		logType = type;
		exception = e;
		logString = s;
	}

	/**
	 * The actual task that gets run in the thread
	 */
	public void run() {
		try {
			// Depends on LogManager.mContext having been set by getLogManager.
			LogService logService = LogService.getLogService(LogManager.mContext);

			switch (logType) {
			case ERROR: {
				boolean success;
				// When an exception is present, logString is ignored for ERROR.
				if (exception != null) {
					String errorString = logManager.getStackTrace(exception);
					success = logManager.handleUploadLog(logService
							.uploadTextLog(errorString,
									System.currentTimeMillis(), LogType.ERROR));
					// Reached only if the upload call did not throw.
					logManager.printConsoleLog(errorString);
				} else {
					success = logManager.handleUploadLog(logService
							.uploadTextLog(logString,
									System.currentTimeMillis(), LogType.ERROR));
				}
				if (success) {
					Log.d("LogManager", "SUCCESS ADDING LOG TO SERVER");
				} else {
					Log.d("LogManager", "FAILED TO ADD LOG TO SERVER");
				}
			}
				break;
			case ACTIVITY: {
				if (logManager.handleUploadLog(logService.uploadTextLog(logString,
						System.currentTimeMillis(), LogType.ACTIVITY))) {
					Log.d("LogManager", "SUCCESS ADDING ACTIVITY LOG TO SERVER");
				} else {
					Log.d("LogManager", "FAILED TO ADD ACTIVITY LOG TO SERVER");
				}
			}
				break;
			case DUMP: {
				File dbFile = logManager.getDBFile();
				// A null file means the database is missing, so no request is sent.
				if (dbFile != null) {
					if (logManager.handleUploadLog(logService.uploadDumpLog(
							logString, System.currentTimeMillis(), dbFile))) {
						Log.d("LogManager", "SUCCESS ADDING DUMP FILE TO SERVER");
					} else {
						Log.d("LogManager", "FAILED TO ADD DUMP FILE TO SERVER");
					}

				} else {
					Log.d("LogManager",
							"FAILED TO ADD DUMP FILE TO SERVER, FILE NOT FOUND");
				}
			}

				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
