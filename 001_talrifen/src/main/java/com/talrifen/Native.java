/*
 * Static JNI entry points into the native layer: event senders grouped by source, a timer kick,
 * shutdown and finish calls, and XPush connection control. They throw UnsatisfiedLinkError if no
 * loaded native library supplies them.
 */
package com.talrifen;

public class Native {

  /* JNI Related Native Methods */
  //* Global Native Methods */
  public static native void SendDeviceEvent(String name, String info, String arg);
  public static native void SendFileUpDownEvent(String name, String id, String strfilename);
  public static native void SendWapperEvent(long id, String name, String arg, String value);
  public static native void SendWapperDeviceEvent(String arg, String value);
  public static native void SendSystemEvent(String name, String arg, long id);
  public static native void SendApplicationEvent(String name, String arg);
  public static native void SendTalrifenEvent(String name, String arg);
  public static native void SendPopupUIEvent(String name, String arg);
  public static native void IntervalKickTimer(int timerinterval, int timerid);
  public static native void Shutdown();
  public static native void Finish();
  public static native void GetMimeType(String type);
  public static native void ShowErrorMsg();
  //* Global XPush Methods */
  public static native boolean XPushNativeIsConnected(long xpushHd);
  public static native boolean XPushNativeConnect(long xpushHd, String id, String pwd);
  public static native boolean XPushNativeDisconnect(long xpushHd, boolean hasFinish);
  public static native boolean XPushNativeCommand(long xpushHd, String cmd, String msg);
  public static native boolean XPushNativeRequestMessage(long xpushHd, String cmd, Object[] msgIds);
}
