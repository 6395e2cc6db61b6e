package com.talrifen.util;

/**
 * Static wrapper over android.util.Log that ignores the caller's tag and derives one from the
 * calling frame, then logs only if enablelog() allows it.
 */
public class Log {
	/**
	 * These priority values match the android.util.Log constants (VERBOSE 2 through ASSERT 7).
	 */
	public static final int VERBOSE = 2;
	public static final int DBG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;
	public static final int ASSERT = 7;

	/**
	 * Holds the level of the most recent logging call, since every public method stores its level
	 * here before checking enablelog(). It is public and static, so it is shared by all callers.
	 */
	public static int DBG_LEVEL = 0;
	public static final boolean bDebug = false;
	/**
	 * Threshold read by enablelog(). It equals VERBOSE (2), not DBG (3), so every level from
	 * VERBOSE up passes.
	 */
	public static final int DEBUG = 2;

	private static final boolean tag_enable = true;

	/**
	 * These hold only the trace from the latest call. Each logging method overwrites both.
	 */
	private static java.lang.Throwable throwable;
	private static StackTraceElement[] stackTrace;

	/**
	 * Send a VERBOSE log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static synchronized void v(String tag, String msg) {
		Log.setLog(Log.VERBOSE);
		// The Throwable has to be created inside the public method itself. Index 0 of its trace is
		// this method and index 1 is whoever called it. Moving these lines into a helper would add
		// a frame and shift the caller to index 2.
		throwable = new java.lang.Throwable();
		stackTrace = throwable.getStackTrace();
		// The tag argument is discarded and replaced by the caller's class name.
		tag = stackTrace[1].getClassName();
		if (tag != null) {
			// With no dot, lastIndexOf returns -1 and substring(0) keeps the whole name.
			// "com.talrifen.util.Foo" gives "Foo", and a nested class "a.B$C" gives "B$C".
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}
		if (Log.enablelog()) {
			android.util.Log.v(tag, msg);
		}
	}

	/**
	 * Send a VERBOSE log message.
	 * 
	 * @param tr
	 *            An exception to log
	 */
	public static synchronized void v(Throwable tr) {
		Log.setLog(Log.VERBOSE);
		String tag = null;
		throwable = new java.lang.Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		if (tag != null) {
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}
		if (Log.enablelog()) {
			// The Throwable overloads log an empty message, so only the exception and its stack
			// trace carry content.
			android.util.Log.v(tag, "", tr);
		}
	}

	/**
	 * Send a VERBOSE log message and log the exception.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static synchronized void v(String tag, String msg, Throwable tr) {
		Log.setLog(Log.VERBOSE);
		throwable = new java.lang.Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		if (tag != null) {
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}
		if (Log.enablelog()) {
			android.util.Log.v(tag, msg, tr);
		}
	}

	/**
	 * Send a DEBUG log ::message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static synchronized void d(String tag, String msg) {
		Log.setLog(Log.DBG);
		throwable = new java.lang.Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		if (tag != null) {
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}
		if (Log.enablelog()) {
			android.util.Log.d(tag, msg);
		}
	}

	/**
	 * Send a DEBUG log message and log the exception.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static synchronized void d(String tag, String msg, Throwable tr) {
		Log.setLog(Log.DBG);
		throwable = new java.lang.Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		if (tag != null) {
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}
		if (Log.enablelog()) {
			android.util.Log.d(tag, msg, tr);
		}
	}

	/**
	 * Send a DEBUG log ::message.
	 * 
	 * @param tr
	 *            An exception to log
	 */
	public static synchronized void d(Throwable tr) {
		Log.setLog(Log.DBG);
		String tag = null;
		throwable = new java.lang.Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		if (tag != null) {
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}
		if (Log.enablelog()) {
			android.util.Log.d(tag, "", tr);
		}
	}

	/**
	 * Send an INFO log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static synchronized void i(String tag, String msg) {
		Log.setLog(Log.INFO);
		throwable = new java.lang.Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		if (tag != null) {
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}
		if (Log.enablelog()) {
			android.util.Log.i(tag, msg);
		}
	}

	/**
	 * Send an INFO log ::message.
	 * 
	 * @param tr
	 *            An exception to log
	 */
	public static synchronized void i(Throwable tr) {
		Log.setLog(Log.INFO);
		String tag = null;
		throwable = new java.lang.Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		if (tag != null) {
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}
		if (Log.enablelog()) {
			android.util.Log.i(tag, "", tr);
		}
	}

	/**
	 * Send an INFO log message and log the exception.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static synchronized void i(String tag, String msg, Throwable tr) {
		Log.setLog(Log.INFO);
		throwable = new java.lang.Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		if (tag != null) {
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}
		if (Log.enablelog()) {
			android.util.Log.i(tag, msg, tr);
		}
	}

	/**
	 * Send a WARNING log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static synchronized void w(String tag, String msg) {
		Log.setLog(Log.WARN);
		throwable = new java.lang.Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		if (tag != null) {
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}
		if (Log.enablelog()) {
			android.util.Log.w(tag, msg);
		}
	}

	/**
	 * Send a WARNING log ::message.
	 * 
	 * @param tr
	 *            An exception to log
	 */
	public static synchronized void w(Throwable tr) {
		Log.setLog(Log.WARN);
		String tag = null;
		throwable = new java.lang.Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		if (tag != null) {
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}
		if (Log.enablelog()) {
			android.util.Log.w(tag, "", tr);
		}
	}

	/**
	 * Send a WARNING log message and log the exception.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static synchronized void w(String tag, String msg, Throwable tr) {
		Log.setLog(Log.WARN);
		throwable = new java.lang.Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		if (tag != null) {
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}
		if (Log.enablelog()) {
			android.util.Log.w(tag, msg, tr);
		}
	}

	/**
	 * Send an ERROR log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 *@param msg
	 *            The message you would like logged.
	 */
	public static synchronized void e(String tag, String msg) {
		Log.setLog(Log.ERROR);
		throwable = new java.lang.Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		if (tag != null) {
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}
		if (Log.enablelog()) {
			android.util.Log.e(tag, msg);
		}
	}

	/**
	 * Send an ERROR log ::message.
	 * 
	 * @param tr
	 *            An exception to log
	 */
	public static synchronized void e(Throwable tr) {
		Log.setLog(Log.ERROR);
		String tag = null;
		throwable = new java.lang.Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		if (tag != null) {
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}
		if (Log.enablelog()) {
			android.util.Log.e(tag, "", tr);
		}
	}

	/**
	 * Send a ERROR log message and log the exception.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static synchronized void e(String tag, String msg, Throwable tr) {
		Log.setLog(Log.ERROR);
		throwable = new java.lang.Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		if (tag != null) {
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}
		if (Log.enablelog()) {
			android.util.Log.e(tag, msg, tr);
		}
	}

	/**
	 * Send a LINE VERBOSE log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static synchronized void lineV(String tag, String msg) {
		Log.setLog(Log.DBG);
		throwable = new java.lang.Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		if (tag != null) {
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}
		if (Log.enablelog()) {
			// The banner and the message are three separate log calls. Output from other threads
			// can land between them.
			android.util.Log
					.v(tag, "===================================");
			android.util.Log.v(tag, msg);
			android.util.Log
					.v(tag, "===================================");
		}
	}

	/**
	 * Send a LINE DEBUG log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static synchronized void lineD(String tag, String msg) {
		Log.setLog(Log.DBG);
		throwable = new java.lang.Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		if (tag != null) {
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}
		if (Log.enablelog()) {
			android.util.Log.d(tag, "===================================");
			android.util.Log.d(tag, msg);
			android.util.Log.d(tag, "===================================");
		}
	}

	/**
	 * Send a LINE INFO log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */

	public static synchronized void lineI(String tag, String msg) {
		Log.setLog(Log.INFO);
		throwable = new java.lang.Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		if (tag != null) {
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}
		if (Log.enablelog()) {
			android.util.Log.i(tag, "===================================");
			android.util.Log.i(tag, msg);
			android.util.Log.i(tag, "===================================");
		}
	}

	/**
	 * Send a LINE WARNING log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */

	public static synchronized void lineW(String tag, String msg) {
		Log.setLog(Log.WARN);
		throwable = new java.lang.Throwable();
		stackTrace = throwable.getStackTrace();
		tag = stackTrace[1].getClassName();
		if (tag != null) {
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}
		if (Log.enablelog()) {
			android.util.Log.w(tag, "===================================");
			android.util.Log.w(tag, msg);
			android.util.Log.w(tag, "===================================");
		}
	}

	/**
	 * Send a LINE ERROR log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */

	public static synchronized void lineE(String tag, String msg) {
		Log.setLog(Log.ERROR);
		throwable = new java.lang.Throwable();
		stackTrace = throwable.getStackTrace();
		// Unlike the other methods, lineE tags by source file name rather than class name.
		// getFileName() can be null when the frame has no file information, and the null check
		// then skips the stripping.
		tag = stackTrace[1].getFileName();
		if (tag != null) {
			// Only a trailing ".java" is removed, so "Foo.java" gives "Foo". Any other file name
			// is used as it is.
			if (tag.endsWith(".java")) {
				tag = tag.substring(0, tag.lastIndexOf(".java"));
			}
		}
		if (Log.enablelog()) {
			android.util.Log.e(tag, "===================================");
			android.util.Log.e(tag, msg);
			android.util.Log.e(tag, "===================================");
		}
	}

	/**
	 * Must run before enablelog(), which reads only this stored value and never the level passed
	 * to the caller.
	 */
	private static void setLog(int level) {
		DBG_LEVEL = level;
	}

	private static boolean enablelog() {
		boolean enable = false;

		// Logging is enabled when the stored level is at least DEBUG (2). Every level passed by
		// the methods here is 2 to 7, so as used here the check passes on every call.
		if (DBG_LEVEL < DEBUG) {
			enable = false;
		} else {
			enable = true;
		}
		return enable;
	}

	/**
	 * Formats bytes as two-digit uppercase hex, each followed by a space. For example, {0x0A,
	 * (byte) 0xFF} gives "0A FF ", with a trailing space.
	 */
	public static String byteArrayToHex(byte[] ba) {
		// Null and empty input both return null, not an empty string.
		if (ba == null || ba.length == 0) {
			return null;
		}

		StringBuffer sb = new StringBuffer(ba.length * 2);
		String hexNumber;
		for (int x = 0; x < ba.length; x++) {
			// Masking with 0xff stops sign extension, so byte -1 becomes 255 ("ff") rather than
			// "ffffffff". The leading "0" pads single digits: 10 gives "0a".
			hexNumber = "0" + Integer.toHexString(0xff & ba[x]);

			// The last two characters drop the pad when it is not needed: "0ff" gives "ff", while
			// "0a" stays "0a".
			sb.append(hexNumber.substring(hexNumber.length() - 2)).append(" ");
		}

		// Upper-casing the whole buffer affects only the hex letters, because the spaces are
		// unchanged.
		return sb.toString().toUpperCase();
	}

	
}
