/*
 * Thin wrappers over android.util.Log that log under one tag, drop null messages and prefix each
 * message with the calling file, line and method.
 */
package com.talletia.backup.util;

import android.util.Log;

public final class BackupLog {
	private final static String TAG = "CloudBackup";

	/**
	 * Index 0 of the new stack trace is callerInfo, 1 is the info, debug or error wrapper and 2 is
	 * their caller, so the prefix looks like Foo.java[12](run): . This holds only when called
	 * straight from a wrapper, and any failure leaves the prefix empty.
	 */
	private final static String callerInfo() {
		String stackInfo = "";
		try {
			StackTraceElement element = new Throwable().getStackTrace()[2];
			stackInfo = new StringBuilder()
					.append(element.getFileName()).append("[").append(element.getLineNumber())
					.append("]").append("(").append(element.getMethodName())
					.append(")").append(": ").toString();
		} catch (Exception e) {
			
		}
		return stackInfo;
	}

	public final static void info(String message) {
		if (message != null)
			Log.i(TAG, callerInfo() + message);
	}

	public final static void debug(String message) {
		if (message != null)
			Log.d(TAG, callerInfo() + message);
	}

	public final static void error(String message) {
		if (message != null) {			
			Log.e(TAG, callerInfo() + message);
		}
	}

}
