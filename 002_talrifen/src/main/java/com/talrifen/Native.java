/*
 * Declares static native entry points that the Java side uses to send events, timer kicks,
 * lifecycle signals and push-library commands into the native library. None of them has a Java
 * body.
 */
package com.talrifen;

public class Native
{
    // Device Event
    public static native void SendDeviceEvent(String cmd, String callbackid, String params);

    // File up/download Event
    public static native void SendFileUpDownEvent(String name, String fileName, String group);

    // File download Event
    public static native void SendFileDownloadEvent(String name, String fileName, String path, String url, String group);

    // Wapper Event
    public static native void SendWapperEvent(long handle, String callbackid, String params, String group);

    // DeviceWapper Event
    public static native void SendWapperDeviceEvent(String status, String code);

    // System Event
    public static native void SendSystemEvent(String type, String param, long eventType);

    // Application Event
    public static native void SendApplicationEvent(String callbackid, String params);

    /**
     * Takes the same callback-id and params pair as SendApplicationEvent.
     */
    public static native void SendTalrifenEvent(String callbackid, String params);

    public static native void SendPopupUIEvent(String type, String message);

    // Timer Event
    public static native void IntervalKickTimer(int id, long time);

    /**
     * Called directly on the UI thread during onDestroy, right after Finish has been queued for
     * the platform thread.
     */
    public static native void Shutdown();

    /**
     * onDestroy queues this on the platform thread through ThreadUtils.runOnPlatformThread rather
     * than calling it inline.
     */
    public static native void Finish();

    public static native void GetMimeType(String url);

    public static native void ShowErrorMsg();

    /* Push Library */
    public static native boolean XPushNativeIsConnected(long xpushHandler);

    /**
     * The activity calls this only for topics with a user id and a non-empty session id; a false
     * return skips that topic's message replay.
     */
    public static native boolean XPushNativeConnect(long xpushHandler, String userId, String sessionId, String projectId);

    /**
     * sendbye is true when the activity pauses and false on network loss or during reconnect.
     */
    public static native boolean XPushNativeDisconnect(long xpushHandler, boolean sendbye);

    public static native boolean XPushNativeCommand(long xpushHandler, String type, String sequence);

    /**
     * In the activity, messageIds comes from List<String>.toArray(), so each element is a String
     * message id.
     */
    public static native boolean XPushNativeRequestMessage(long xpushHandler, String messageType, Object[] messageIds);

}
