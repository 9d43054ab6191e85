/*
 * A wrapper over android.util.Log. The i, d, e and w overloads write only while DEBUG is true,
 * tagged with either the fixed TAG or the simple name of the given class. The v overloads always
 * write, using the tag the caller supplies.
 */
package com.selsaro.partner;

public class Log {
	private static final String TAG = "com.zeroxiao.log";
	/**
	 * This is a compile-time constant, so setting it to false silences every i, d, e and w call,
	 * but not v.
	 */
	public static final boolean DEBUG=true;
	
	public static void v(String tag,String msg){
		android.util.Log.v(tag, msg);
	}
	
	public static void v(String tag,String msg,Throwable e){
		android.util.Log.v(tag, msg, e);
	}
	
	public static void i(String msg) {
		if (DEBUG) {
			android.util.Log.i(TAG, msg);
		}
	}

	public static void i(Class<?> cls, String msg) {
		if (DEBUG) {
			android.util.Log.i(cls.getSimpleName(), msg + "");
		}
	}

	public static void d(String msg) {
		if (DEBUG) {
			// Appending "" turns a null msg into the text "null" before it reaches
			// android.util.Log.
			android.util.Log.d(TAG, msg + "");
		}
	}

	public static void d(Class<?> cls, String msg) {
		if (DEBUG) {
			android.util.Log.d(cls.getSimpleName(), msg + "");
		}
	}

	public static void e(String msg) {
		if (DEBUG) {
			android.util.Log.e(TAG, msg + "");
		}
	}

	public static void e(Class<?> cls, String msg) {
		if (DEBUG) {
			android.util.Log.e(cls.getSimpleName(), msg + "");
		}
	}

	public static void w(String msg) {
		if (DEBUG) {
			android.util.Log.w(TAG, msg);
		}
	}

	public static void w(Class<?> cls, String msg) {
		if (DEBUG) {
			android.util.Log.w(cls.getSimpleName(), msg + "");
		}
	}
}
