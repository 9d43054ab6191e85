/*
 * Shared constants. They include user-facing hint texts and integer codes that worker threads such
 * as CheckUpdateThread put in Message.what for handlers to switch on.
 */
package com.selsaro.partner;

public class Globaltwo {

	public static final String appName = "";
	public static final String SDNotAccess = "手机上的存储卡不能访问";
	public static final String netDisconnectHint = "请连接网络，\"零点合伙人\"正常工作需要网络";
	public static final String imageFormatNotSupport = "";
	
	public static final int CHECKHASNEWSVERSION = 2011;
	public static final int CHECKNOTHASNEWSVERSION = 2012;
	public static final int NOTENOUGHSTORAGESPACE = 2010;
	public static final int NOT_CONNECTE_NETWORK = 1009;
	public static final int DOWNLOADUPDATESUCCESS = 2008;
	public static final int DOWNLOADUPDATEFAIL = 2009;
	public static final int PROGRESSUPDATE = 2014;

	/**
	 * This is the one non-final field, so any code can flip it at runtime. It is independent of
	 * Log.DEBUG.
	 */
	public static boolean debug = false;
	public static final String resorceSaveSegmentPath = "kitchen";
}
