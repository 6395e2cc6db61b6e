/*
 * Wraps android.util.Log so that each call tags its message with the caller's simple class name
 * (or, for lineE, its file name) in place of the tag argument, which every overload overwrites.
 * Each method stores its level in the shared DBG_LEVEL through setLog, then asks enablelog whether
 * that level reaches DEBUG. Because DEBUG is 6, only the three e overloads and lineE reach logcat.
 * Every logging method is static synchronized, so the shared throwable, stackTrace and DBG_LEVEL
 * fields are written under the class lock. byteArrayToHex is a standalone helper that turns bytes
 * into spaced hex text.
 */
package com.talrifen.util;

/**
 * Logging API
 */
public class Log
{
	/**
	 * These values match the numeric priorities of android.util.Log, from VERBOSE 2 to ASSERT 7,
	 * and are what setLog stores.
	 */
	public static final int VERBOSE = 2;
	public static final int DBG		= 3;
	public static final int INFO	= 4;
	public static final int WARN	= 5;
	public static final int ERROR	= 6;
	public static final int ASSERT	= 7;
	
	/**
	 * Holds the level of the most recent call, written by setLog and read by enablelog. Since it
	 * is public, other code sees whichever call ran last.
	 */
	public static int DBG_LEVEL;

	public static final boolean bDebug = false;
	/**
	 * Threshold for enablelog: a call prints only when its level is at least this value, so with 6
	 * only ERROR and ASSERT pass.
	 */
	public static final int DEBUG	= 6;
	
	private final static boolean tag_enable = true;
	/**
	 * These are scratch fields reused by every call to capture the current stack. Sharing them
	 * across threads relies on every logging method being synchronized.
	 */
	private static Throwable throwable = null;
	private static StackTraceElement[] stackTrace = null ;
	/**
	 * The tag argument is discarded. In a fresh Throwable's stack trace, element 0 is this method
	 * and element 1 is its caller, whose class name is cut after the last dot, so
	 * com.talrifen.app.Main$1 becomes Main$1. With no dot, lastIndexOf gives -1 and the whole name
	 * is kept.
	 */
	public static synchronized void v(String tag, String msg) 
	{
		setLog(VERBOSE);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();	
		tag = stackTrace[1].getClassName();
		if(tag != null)
		{
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}		
		if (enablelog())
			android.util.Log.v( tag, msg);
	}


	/**
	 * Logs only the throwable with an empty message, tagged the same way as the two-string form.
	 */
	public static synchronized void v(Throwable tr) 
	{
		setLog(VERBOSE);
		String tag = null;
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();	
		tag = stackTrace[1].getClassName();
		if(tag != null)
		{
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}	
		if (enablelog())
			android.util.Log.v( tag, "", tr);
	}
	
		
	public static synchronized void v(String tag, String msg, Throwable tr) 
	{
		setLog(VERBOSE);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();	
		tag = stackTrace[1].getClassName();
		if(tag != null)
		{
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}	
		if (enablelog())
			android.util.Log.v( tag, msg, tr);
	}
	
	public static synchronized void d(String tag, String msg) 
	{
		setLog(DBG);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();	
		tag = stackTrace[1].getClassName();
		if(tag != null)
		{
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}	
		if (enablelog())
			android.util.Log.d( tag, msg);
	}
	
	public static synchronized void d(String tag, String msg, Throwable tr) 
	{
		setLog(DBG);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();	
		tag = stackTrace[1].getClassName();
		if(tag != null)
		{
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}	
		if (enablelog())
			android.util.Log.d( tag, msg, tr);
	}
	
	public static synchronized void d(Throwable tr) 
	{
		setLog(DBG);
		String tag = null;
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();	
		tag = stackTrace[1].getClassName();
		if(tag != null)
		{
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}	
		if (enablelog())
			android.util.Log.d( tag, "", tr);
	}
	
	public static synchronized void i(String tag, String msg) 
	{
		setLog(INFO);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();	
		tag = stackTrace[1].getClassName();
		if(tag != null)
		{
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}	
		if (enablelog())
			android.util.Log.i( tag, msg);
	}

	public static synchronized void i(Throwable tr) 
	{
		setLog(VERBOSE);
		String tag = null;
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();	
		tag = stackTrace[1].getClassName();
		if(tag != null)
		{
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}	
		if (enablelog())
			android.util.Log.i( tag, "", tr);
	}
	
	public static synchronized void i(String tag, String msg, Throwable tr) 
	{
		setLog(INFO);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();	
		tag = stackTrace[1].getClassName();
		if(tag != null)
		{
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}	
		if (enablelog())
			android.util.Log.i( tag, msg, tr);
	}
	
	

	public static synchronized void w(String tag, String msg) 
	{
		setLog(WARN);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();	
		tag = stackTrace[1].getClassName();
		if(tag != null)
		{
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}	
		if (enablelog())
			android.util.Log.w( tag, msg);
	}

	public static synchronized void w(Throwable tr) 
	{
		setLog(VERBOSE);
		String tag = null;
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();	
		tag = stackTrace[1].getClassName();
		if(tag != null)
		{
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}	
		if (enablelog())
			android.util.Log.w( tag, "", tr);
	}
	
	public static synchronized void w(String tag, String msg, Throwable tr) 
	{
		setLog(WARN);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();	
		tag = stackTrace[1].getClassName();
		if(tag != null)
		{
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}	
		if (enablelog())
			android.util.Log.w( tag, msg, tr);
	}
	
	

	/**
	 * ERROR equals DEBUG, so this overload and the other two e forms are the plain methods whose
	 * output actually reaches logcat.
	 */
	public static synchronized void e(String tag, String msg) 
	{
		setLog(ERROR);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();	
		tag = stackTrace[1].getClassName();
		if(tag != null)
		{
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}	
		if (enablelog())
			android.util.Log.e( tag, msg);
	}

	public static synchronized void e(Throwable tr) 
	{
		setLog(ERROR);
		String tag = null;
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();	
		tag = stackTrace[1].getClassName();
		if(tag != null)
		{
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}	
		if (enablelog())
			android.util.Log.e( tag, "", tr);
	}

	public static synchronized void e(String tag, String msg, Throwable tr) 
	{
		setLog(ERROR);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();	
		tag = stackTrace[1].getClassName();
		if(tag != null)
		{
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}	
		if (enablelog())
			android.util.Log.e( tag, msg, tr);
	}
	
	/**
	 * Frames the message between two separator lines. All three calls run inside one synchronized
	 * method, so other calls through this class cannot interleave between them.
	 */
	public static synchronized void lineV(String tag, String msg) 
	{
		setLog(DBG);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();	
		tag = stackTrace[1].getClassName();
		if(tag != null)
		{
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}	
		if (enablelog())
		{
			android.util.Log.v( tag, "===================================");
			android.util.Log.v( tag, msg);
			android.util.Log.v( tag, "===================================");
		}
	}
	
	public static synchronized void lineD(String tag, String msg) 
	{
		setLog(DBG);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();	
		tag = stackTrace[1].getClassName();
		if(tag != null)
		{
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}	
		if (enablelog())
		{
			android.util.Log.d( tag, "===================================");
			android.util.Log.d( tag, msg);
			android.util.Log.d( tag, "===================================");
		}
	}
	
	public static synchronized void lineI(String tag, String msg) 
	{
		setLog(INFO);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();	
		tag = stackTrace[1].getClassName();
		if(tag != null)
		{
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}	
		if (enablelog())
		{
			android.util.Log.i( tag, "===================================");
			android.util.Log.i( tag, msg);
			android.util.Log.i( tag, "===================================");
		}
	}
	
	public static synchronized void lineW(String tag, String msg) 
	{
		setLog(WARN);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();	
		tag = stackTrace[1].getClassName();
		if(tag != null)
		{
			int dot = tag.lastIndexOf(".");
			tag = tag.substring(dot + 1);
		}	
		if (enablelog())
		{
			android.util.Log.w( tag, "===================================");
			android.util.Log.w( tag, msg);
			android.util.Log.w( tag, "===================================");
		}
	}
	
	public static synchronized void lineE(String tag, String msg) 
	{
		setLog(ERROR);
		throwable = new Throwable();
		stackTrace = throwable.getStackTrace();	
		// Unlike the other methods, this one takes the tag from the caller's source file name with
		// a trailing .java removed, so Main.java becomes Main. StackTraceElement.getFileName
		// returns null when that information is unavailable, and the null check then skips the
		// stripping.
		tag = stackTrace[1].getFileName();
		if(tag != null)
		{
			if(tag.endsWith(".java"))
			{
				tag = tag.substring(0, tag.lastIndexOf(".java"));	
			}
		}	
		if (enablelog())
		{
			android.util.Log.e( tag, "===================================");
			android.util.Log.e( tag, msg);
			android.util.Log.e( tag, "===================================");
		}
	}
	
	/**
	 * The value is stored in a static shared by all callers; the logging methods are synchronized
	 * so concurrent calls do not overwrite each other's level.
	 */
	private static void setLog(int level)
	{
		DBG_LEVEL = level;
	}
	
	/**
	 * Returns true only when the level stored by the preceding setLog reaches DEBUG. Each caller
	 * runs setLog first inside the same synchronized method, so the value read here is its own.
	 */
	private static boolean enablelog()
	{
		if(DBG_LEVEL >= DEBUG)
			return true;
		return false;
	}
	
	/**
	 * Returns null, not an empty string, for null or empty input. Each byte is masked with 0xff to
	 * drop sign extension, prefixed with 0 and cut to its last two characters, so 0x0A gives 0a
	 * and 0xF3 (byte -13) gives f3. Every pair is followed by a space, so {0x0A, (byte)0xF3}
	 * yields "0A F3 " with a trailing space after uppercasing.
	 */
	public static String byteArrayToHex(byte[] ba) 
	{
		if (ba == null || ba.length == 0) 
		{
	        return null;
	    }
	    // The initial capacity is two chars per byte, but each byte adds three, so the buffer
	    // grows as needed.
	    StringBuffer sb = new StringBuffer(ba.length * 2);
	    for (int x = 0; x < ba.length; x++) 
	    {
	        String hexNumber = "0" + Integer.toHexString(0xff & ba[x]);
	        sb.append(hexNumber.substring(hexNumber.length() - 2)).append(" "); 
	    }
	    return sb.toString().toUpperCase();
	 }
}
