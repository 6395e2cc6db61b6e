/*
 * Stand-in for the native engine (JNI library talrifen14), which is not part of this project: a
 * renderer and script engine that is not rebuilt here. It implements every native method of the
 * built classes, reports each call as one line on Java's System.out ("[engine] <method> <string
 * and number arguments>"), and returns defaults (0, false, null). It loads no app and draws
 * nothing. See README, Stand-ins.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

typedef struct {
    char *buf;
    size_t len, cap;
} line_t;

static void add_raw(line_t *l, const char *s)
{
    size_t n = strlen(s);
    if (l->len + n + 1 > l->cap) {
        while (l->len + n + 1 > l->cap)
            l->cap *= 2;
        l->buf = realloc(l->buf, l->cap);
    }
    memcpy(l->buf + l->len, s, n + 1);
    l->len += n;
}

static void begin(line_t *l, const char *method)
{
    l->cap = 256;
    l->len = 0;
    l->buf = malloc(l->cap);
    l->buf[0] = 0;
    add_raw(l, "[engine] ");
    add_raw(l, method);
}

static void add(line_t *l, const char *s)
{
    add_raw(l, " ");
    add_raw(l, s);
}

static void add_str(JNIEnv *env, line_t *l, jstring s)
{
    if (s == NULL) {
        add(l, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    add(l, chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void add_long(line_t *l, long long v)
{
    char num[32];
    snprintf(num, sizeof num, "%lld", v);
    add(l, num);
}

static void add_double(line_t *l, double v)
{
    char num[64];
    snprintf(num, sizeof num, "%g", v);
    add(l, num);
}

static void add_array(JNIEnv *env, line_t *l, jobjectArray a)
{
    if (a == NULL) {
        add(l, "null");
        return;
    }
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    jmethodID toString = (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
    jsize n = (*env)->GetArrayLength(env, a);
    add(l, "[");
    for (jsize i = 0; i < n; i++) {
        jobject e = (*env)->GetObjectArrayElement(env, a, i);
        if (e == NULL) {
            add(l, "null");
        } else {
            jstring s = (*env)->CallObjectMethod(env, e, toString);
            add_str(env, l, s);
        }
    }
    add(l, "]");
}

/*
 * The engine runs its platform thread as the code expects: startupPlatform(false) starts a
 * TalrifenThread, whose callThreadFunction makes it the Looper thread of ThreadUtils; Shutdown
 * ends that Looper. startupPlatform returns once the thread is ready.
 */
static void call_thread_utils(JNIEnv *env, const char *method)
{
    jclass utils = (*env)->FindClass(env, "com/talrifen/util/ThreadUtils");
    (*env)->CallStaticVoidMethod(env, utils, (*env)->GetStaticMethodID(env, utils, method, "()V"));
}

static void start_platform_thread(JNIEnv *env, jboolean isMainThread)
{
    jclass utils = (*env)->FindClass(env, "com/talrifen/util/ThreadUtils");
    jfieldID handler = (*env)->GetStaticFieldID(env, utils, "platformHandler", "Landroid/os/Handler;");
    if (isMainThread) {
        call_thread_utils(env, "preparePlatformThread");
        return;
    }
    (*env)->SetStaticObjectField(env, utils, handler, NULL);
    jclass threadClass = (*env)->FindClass(env, "com/talrifen/util/TalrifenThread");
    jobject thread = (*env)->NewObject(env, threadClass,
        (*env)->GetMethodID(env, threadClass, "<init>", "(JLjava/lang/String;)V"), (jlong) 1,
        (*env)->NewStringUTF(env, "TalrifenPlatform"));
    (*env)->CallVoidMethod(env, thread, (*env)->GetMethodID(env, threadClass, "setDaemon", "(Z)V"), JNI_TRUE);
    (*env)->CallVoidMethod(env, thread, (*env)->GetMethodID(env, threadClass, "start", "()V"));
    for (int i = 0; i < 5000 && (*env)->GetStaticObjectField(env, utils, handler) == NULL; i++)
        usleep(1000);
}

/* Prints the line through System.out, so it goes where Java's output goes. */
static void emit(JNIEnv *env, line_t *l)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, l->buf);
    (*env)->CallVoidMethod(env, out, println, text);
    free(l->buf);
}

JNIEXPORT void JNICALL Java_com_talrifen_Native_SendDeviceEvent(JNIEnv *env, jclass cls, jstring a0, jstring a1, jstring a2)
{
    line_t l; begin(&l, "SendDeviceEvent");
    add_str(env, &l, a0);
    add_str(env, &l, a1);
    add_str(env, &l, a2);
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_Native_SendFileUpDownEvent(JNIEnv *env, jclass cls, jstring a0, jstring a1, jstring a2)
{
    line_t l; begin(&l, "SendFileUpDownEvent");
    add_str(env, &l, a0);
    add_str(env, &l, a1);
    add_str(env, &l, a2);
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_Native_SendFileDownloadEvent(JNIEnv *env, jclass cls, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4)
{
    line_t l; begin(&l, "SendFileDownloadEvent");
    add_str(env, &l, a0);
    add_str(env, &l, a1);
    add_str(env, &l, a2);
    add_str(env, &l, a3);
    add_str(env, &l, a4);
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_Native_SendWapperEvent(JNIEnv *env, jclass cls, jlong a0, jstring a1, jstring a2, jstring a3)
{
    line_t l; begin(&l, "SendWapperEvent");
    add_long(&l, (long long) a0);
    add_str(env, &l, a1);
    add_str(env, &l, a2);
    add_str(env, &l, a3);
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_Native_SendWapperDeviceEvent(JNIEnv *env, jclass cls, jstring a0, jstring a1)
{
    line_t l; begin(&l, "SendWapperDeviceEvent");
    add_str(env, &l, a0);
    add_str(env, &l, a1);
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_Native_SendSystemEvent(JNIEnv *env, jclass cls, jstring a0, jstring a1, jlong a2)
{
    line_t l; begin(&l, "SendSystemEvent");
    add_str(env, &l, a0);
    add_str(env, &l, a1);
    add_long(&l, (long long) a2);
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_Native_SendApplicationEvent(JNIEnv *env, jclass cls, jstring a0, jstring a1)
{
    line_t l; begin(&l, "SendApplicationEvent");
    add_str(env, &l, a0);
    add_str(env, &l, a1);
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_Native_SendTalrifenEvent(JNIEnv *env, jclass cls, jstring a0, jstring a1)
{
    line_t l; begin(&l, "SendTalrifenEvent");
    add_str(env, &l, a0);
    add_str(env, &l, a1);
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_Native_SendPopupUIEvent(JNIEnv *env, jclass cls, jstring a0, jstring a1)
{
    line_t l; begin(&l, "SendPopupUIEvent");
    add_str(env, &l, a0);
    add_str(env, &l, a1);
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_Native_IntervalKickTimer(JNIEnv *env, jclass cls, jint a0, jlong a1)
{
    line_t l; begin(&l, "IntervalKickTimer");
    add_long(&l, (long long) a0);
    add_long(&l, (long long) a1);
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_Native_Shutdown(JNIEnv *env, jclass cls)
{
    line_t l; begin(&l, "Shutdown");
    emit(env, &l);
    call_thread_utils(env, "quitPlatformThread");
}

JNIEXPORT void JNICALL Java_com_talrifen_Native_Finish(JNIEnv *env, jclass cls)
{
    line_t l; begin(&l, "Finish");
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_Native_GetMimeType(JNIEnv *env, jclass cls, jstring a0)
{
    line_t l; begin(&l, "GetMimeType");
    add_str(env, &l, a0);
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_Native_ShowErrorMsg(JNIEnv *env, jclass cls)
{
    line_t l; begin(&l, "ShowErrorMsg");
    emit(env, &l);
}

JNIEXPORT jboolean JNICALL Java_com_talrifen_Native_XPushNativeIsConnected(JNIEnv *env, jclass cls, jlong a0)
{
    line_t l; begin(&l, "XPushNativeIsConnected");
    add_long(&l, (long long) a0);
    emit(env, &l);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_talrifen_Native_XPushNativeConnect(JNIEnv *env, jclass cls, jlong a0, jstring a1, jstring a2, jstring a3)
{
    line_t l; begin(&l, "XPushNativeConnect");
    add_long(&l, (long long) a0);
    add_str(env, &l, a1);
    add_str(env, &l, a2);
    add_str(env, &l, a3);
    emit(env, &l);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_talrifen_Native_XPushNativeDisconnect(JNIEnv *env, jclass cls, jlong a0, jboolean a1)
{
    line_t l; begin(&l, "XPushNativeDisconnect");
    add_long(&l, (long long) a0);
    add(&l, a1 ? "true" : "false");
    emit(env, &l);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_talrifen_Native_XPushNativeCommand(JNIEnv *env, jclass cls, jlong a0, jstring a1, jstring a2)
{
    line_t l; begin(&l, "XPushNativeCommand");
    add_long(&l, (long long) a0);
    add_str(env, &l, a1);
    add_str(env, &l, a2);
    emit(env, &l);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_talrifen_Native_XPushNativeRequestMessage(JNIEnv *env, jclass cls, jlong a0, jstring a1, jobjectArray a2)
{
    line_t l; begin(&l, "XPushNativeRequestMessage");
    add_long(&l, (long long) a0);
    add_str(env, &l, a1);
    add_array(env, &l, a2);
    emit(env, &l);
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenActivity_pausePlatform(JNIEnv *env, jobject self)
{
    line_t l; begin(&l, "pausePlatform");
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenActivity_resumePlatform(JNIEnv *env, jobject self)
{
    line_t l; begin(&l, "resumePlatform");
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenLayout_setupJNIHelper(JNIEnv *env, jobject self, jclass a0, jclass a1, jobject a2)
{
    line_t l; begin(&l, "setupJNIHelper");
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenLayout_setupAssetManager(JNIEnv *env, jobject self, jobject a0)
{
    line_t l; begin(&l, "setupAssetManager");
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenLayout_startupPlatform(JNIEnv *env, jobject self, jboolean a0)
{
    line_t l; begin(&l, "startupPlatform");
    add(&l, a0 ? "true" : "false");
    emit(env, &l);
    start_platform_thread(env, a0);
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenLayout_loadApplication(JNIEnv *env, jobject self, jstring a0)
{
    line_t l; begin(&l, "loadApplication");
    add_str(env, &l, a0);
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenLayout_shutdownPlatform(JNIEnv *env, jobject self)
{
    line_t l; begin(&l, "shutdownPlatform");
    emit(env, &l);
}

JNIEXPORT jboolean JNICALL Java_com_talrifen_view_TalrifenView_nativeSetSurface(JNIEnv *env, jobject self, jobject a0)
{
    line_t l; begin(&l, "nativeSetSurface");
    emit(env, &l);
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_nativeSetDrawing(JNIEnv *env, jobject self, jboolean a0)
{
    line_t l; begin(&l, "nativeSetDrawing");
    add(&l, a0 ? "true" : "false");
    emit(env, &l);
}

JNIEXPORT jboolean JNICALL Java_com_talrifen_view_TalrifenView_nativeIsDrawing(JNIEnv *env, jobject self)
{
    line_t l; begin(&l, "nativeIsDrawing");
    emit(env, &l);
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_nativeSendMotionEvent(JNIEnv *env, jobject self, jobject a0)
{
    line_t l; begin(&l, "nativeSendMotionEvent");
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_nativeSendGestureEvent(JNIEnv *env, jobject self, jobject a0, jint a1)
{
    line_t l; begin(&l, "nativeSendGestureEvent");
    add_long(&l, (long long) a1);
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_nativeSendKeyEvent(JNIEnv *env, jobject self, jobject a0)
{
    line_t l; begin(&l, "nativeSendKeyEvent");
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_nativeSendKeypadEvent(JNIEnv *env, jobject self, jint a0, jint a1, jlong a2, jobject a3)
{
    line_t l; begin(&l, "nativeSendKeypadEvent");
    add_long(&l, (long long) a0);
    add_long(&l, (long long) a1);
    add_long(&l, (long long) a2);
    emit(env, &l);
}

JNIEXPORT jstring JNICALL Java_com_talrifen_view_TalrifenView_nativeHitTest(JNIEnv *env, jobject self, jfloat a0, jfloat a1)
{
    line_t l; begin(&l, "nativeHitTest");
    add_double(&l, (double) a0);
    add_double(&l, (double) a1);
    emit(env, &l);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_nativeCancelSelectionText(JNIEnv *env, jobject self)
{
    line_t l; begin(&l, "nativeCancelSelectionText");
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_nativeAccessibilityGesture(JNIEnv *env, jobject self, jint a0)
{
    line_t l; begin(&l, "nativeAccessibilityGesture");
    add_long(&l, (long long) a0);
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_nativeAccessibilityHover(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
    line_t l; begin(&l, "nativeAccessibilityHover");
    add_long(&l, (long long) a0);
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_nativeResetScroll(JNIEnv *env, jobject self, jstring a0)
{
    line_t l; begin(&l, "nativeResetScroll");
    add_str(env, &l, a0);
    emit(env, &l);
}

JNIEXPORT jboolean JNICALL Java_com_talrifen_view_TalrifenView_nativeIsPreventClipboard(JNIEnv *env, jobject self)
{
    line_t l; begin(&l, "nativeIsPreventClipboard");
    emit(env, &l);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_talrifen_view_TalrifenView_nativeIsPreventScreenshot(JNIEnv *env, jobject self)
{
    line_t l; begin(&l, "nativeIsPreventScreenshot");
    emit(env, &l);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_talrifen_view_TalrifenView_nativeIsPreventCache(JNIEnv *env, jobject self)
{
    line_t l; begin(&l, "nativeIsPreventCache");
    emit(env, &l);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_talrifen_view_TalrifenView_nativeIsPreventCookie(JNIEnv *env, jobject self)
{
    line_t l; begin(&l, "nativeIsPreventCookie");
    emit(env, &l);
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_sendViewSize(JNIEnv *env, jobject self, jint a0, jint a1)
{
    line_t l; begin(&l, "sendViewSize");
    add_long(&l, (long long) a0);
    add_long(&l, (long long) a1);
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_sendOnCommand(JNIEnv *env, jobject self, jint a0, jlong a1)
{
    line_t l; begin(&l, "sendOnCommand");
    add_long(&l, (long long) a0);
    add_long(&l, (long long) a1);
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_updateKeyState(JNIEnv *env, jobject self, jobject a0)
{
    line_t l; begin(&l, "updateKeyState");
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_paintWindow(JNIEnv *env, jobject self, jobject a0, jobject a1)
{
    line_t l; begin(&l, "paintWindow");
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_sendFocusEvent(JNIEnv *env, jobject self, jint a0, jobject a1, jlong a2)
{
    line_t l; begin(&l, "sendFocusEvent");
    add_long(&l, (long long) a0);
    add_long(&l, (long long) a2);
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_sendOnPaint(JNIEnv *env, jobject self, jlong a0)
{
    line_t l; begin(&l, "sendOnPaint");
    add_long(&l, (long long) a0);
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_drawWindow(JNIEnv *env, jobject self, jobject a0)
{
    line_t l; begin(&l, "drawWindow");
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_sendSelectionHandleCenterDragging(JNIEnv *env, jobject self, jboolean a0)
{
    line_t l; begin(&l, "sendSelectionHandleCenterDragging");
    add(&l, a0 ? "true" : "false");
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_sendSelectionHandleMovedPos(JNIEnv *env, jobject self, jint a0, jint a1, jint a2)
{
    line_t l; begin(&l, "sendSelectionHandleMovedPos");
    add_long(&l, (long long) a0);
    add_long(&l, (long long) a1);
    add_long(&l, (long long) a2);
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenWebView_sendWebviewEvent(JNIEnv *env, jobject self, jint a0)
{
    line_t l; begin(&l, "sendWebviewEvent");
    add_long(&l, (long long) a0);
    emit(env, &l);
}

JNIEXPORT void JNICALL Java_com_talrifen_util_TalrifenThread_callThreadFunction(JNIEnv *env, jclass cls, jlong a0)
{
    line_t l; begin(&l, "callThreadFunction");
    add_long(&l, (long long) a0);
    emit(env, &l);
    call_thread_utils(env, "preparePlatformThread");
    call_thread_utils(env, "loopPlatformThread");
}

JNIEXPORT jobject JNICALL Java_com_talrifen_util_TalrifenElementUtils_getMainNodes(JNIEnv *env, jclass cls, jlong a0, jshort a1)
{
    line_t l; begin(&l, "getMainNodes");
    add_long(&l, (long long) a0);
    add_long(&l, (long long) a1);
    emit(env, &l);
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_talrifen_util_TalrifenElementUtils_getWindowBitmapSize(JNIEnv *env, jclass cls, jlong a0)
{
    line_t l; begin(&l, "getWindowBitmapSize");
    add_long(&l, (long long) a0);
    emit(env, &l);
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_talrifen_util_TalrifenElementUtils_copyWindowBitmap(JNIEnv *env, jclass cls, jlong a0, jobject a1)
{
    line_t l; begin(&l, "copyWindowBitmap");
    add_long(&l, (long long) a0);
    emit(env, &l);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_talrifen_util_TalrifenElementUtils_hitTest(JNIEnv *env, jclass cls, jlong a0, jlong a1, jobject a2)
{
    line_t l; begin(&l, "hitTest");
    add_long(&l, (long long) a0);
    add_long(&l, (long long) a1);
    emit(env, &l);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_talrifen_util_TalrifenElementUtils_hitTestByControl(JNIEnv *env, jclass cls, jlong a0, jlong a1, jobject a2)
{
    line_t l; begin(&l, "hitTestByControl");
    add_long(&l, (long long) a0);
    add_long(&l, (long long) a1);
    emit(env, &l);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_talrifen_util_TalrifenElementUtils_getFocusedElementHandle(JNIEnv *env, jclass cls, jlong a0)
{
    line_t l; begin(&l, "getFocusedElementHandle");
    add_long(&l, (long long) a0);
    emit(env, &l);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_talrifen_util_TalrifenElementUtils_hitTestChild(JNIEnv *env, jclass cls, jlong a0, jobject a1, jint a2)
{
    line_t l; begin(&l, "hitTestChild");
    add_long(&l, (long long) a0);
    add_long(&l, (long long) a2);
    emit(env, &l);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_talrifen_util_TalrifenElementUtils_getAccessibilityStat(JNIEnv *env, jclass cls, jlong a0)
{
    line_t l; begin(&l, "getAccessibilityStat");
    add_long(&l, (long long) a0);
    emit(env, &l);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_talrifen_util_TalrifenElementUtils_getParentNode(JNIEnv *env, jclass cls, jlong a0, jshort a1)
{
    line_t l; begin(&l, "getParentNode");
    add_long(&l, (long long) a0);
    add_long(&l, (long long) a1);
    emit(env, &l);
    return 0;
}

JNIEXPORT jobject JNICALL Java_com_talrifen_util_TalrifenElementUtils_getChildNodes(JNIEnv *env, jclass cls, jlong a0, jshort a1)
{
    line_t l; begin(&l, "getChildNodes");
    add_long(&l, (long long) a0);
    add_long(&l, (long long) a1);
    emit(env, &l);
    return NULL;
}

JNIEXPORT jshort JNICALL Java_com_talrifen_util_TalrifenElementUtils_getNodeType(JNIEnv *env, jclass cls, jlong a0)
{
    line_t l; begin(&l, "getNodeType");
    add_long(&l, (long long) a0);
    emit(env, &l);
    return 0;
}

JNIEXPORT jobject JNICALL Java_com_talrifen_util_TalrifenElementUtils_getBoundRect(JNIEnv *env, jclass cls, jlong a0)
{
    line_t l; begin(&l, "getBoundRect");
    add_long(&l, (long long) a0);
    emit(env, &l);
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_talrifen_util_TalrifenElementUtils_getClientRect(JNIEnv *env, jclass cls, jlong a0)
{
    line_t l; begin(&l, "getClientRect");
    add_long(&l, (long long) a0);
    emit(env, &l);
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_talrifen_util_TalrifenElementUtils_getRect(JNIEnv *env, jclass cls, jlong a0)
{
    line_t l; begin(&l, "getRect");
    add_long(&l, (long long) a0);
    emit(env, &l);
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_talrifen_util_TalrifenElementUtils_getClientOffset(JNIEnv *env, jclass cls, jlong a0)
{
    line_t l; begin(&l, "getClientOffset");
    add_long(&l, (long long) a0);
    emit(env, &l);
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_talrifen_util_TalrifenElementUtils_getScrollOffset(JNIEnv *env, jclass cls, jlong a0)
{
    line_t l; begin(&l, "getScrollOffset");
    add_long(&l, (long long) a0);
    emit(env, &l);
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_talrifen_util_TalrifenElementUtils_getRealBoundRect(JNIEnv *env, jclass cls, jlong a0, jboolean a1)
{
    line_t l; begin(&l, "getRealBoundRect");
    add_long(&l, (long long) a0);
    add(&l, a1 ? "true" : "false");
    emit(env, &l);
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_talrifen_util_TalrifenElementUtils_getUpdateBoundRect(JNIEnv *env, jclass cls, jlong a0, jboolean a1)
{
    line_t l; begin(&l, "getUpdateBoundRect");
    add_long(&l, (long long) a0);
    add(&l, a1 ? "true" : "false");
    emit(env, &l);
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_talrifen_util_TalrifenElementUtils_isVisible(JNIEnv *env, jclass cls, jlong a0)
{
    line_t l; begin(&l, "isVisible");
    add_long(&l, (long long) a0);
    emit(env, &l);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_talrifen_util_TalrifenElementUtils_isEnable(JNIEnv *env, jclass cls, jlong a0)
{
    line_t l; begin(&l, "isEnable");
    add_long(&l, (long long) a0);
    emit(env, &l);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_talrifen_util_TalrifenElementUtils_isRealVisible(JNIEnv *env, jclass cls, jlong a0)
{
    line_t l; begin(&l, "isRealVisible");
    add_long(&l, (long long) a0);
    emit(env, &l);
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_talrifen_util_TalrifenElementUtils_getScale(JNIEnv *env, jclass cls, jlong a0)
{
    line_t l; begin(&l, "getScale");
    add_long(&l, (long long) a0);
    emit(env, &l);
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_talrifen_util_TalrifenElementUtils_canScrollHorizontally(JNIEnv *env, jclass cls, jlong a0, jint a1, jboolean a2)
{
    line_t l; begin(&l, "canScrollHorizontally");
    add_long(&l, (long long) a0);
    add_long(&l, (long long) a1);
    add(&l, a2 ? "true" : "false");
    emit(env, &l);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_talrifen_util_TalrifenElementUtils_canScrollVertically(JNIEnv *env, jclass cls, jlong a0, jint a1, jboolean a2)
{
    line_t l; begin(&l, "canScrollVertically");
    add_long(&l, (long long) a0);
    add_long(&l, (long long) a1);
    add(&l, a2 ? "true" : "false");
    emit(env, &l);
    return JNI_FALSE;
}

JNIEXPORT jobject JNICALL Java_com_talrifen_util_TalrifenElementUtils_getClippedRectByParent(JNIEnv *env, jclass cls, jlong a0)
{
    line_t l; begin(&l, "getClippedRectByParent");
    add_long(&l, (long long) a0);
    emit(env, &l);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_talrifen_util_TalrifenElementUtils_nativeGetWrapperHandleFromControlNode(JNIEnv *env, jclass cls, jlong a0)
{
    line_t l; begin(&l, "nativeGetWrapperHandleFromControlNode");
    add_long(&l, (long long) a0);
    emit(env, &l);
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_talrifen_util_TalrifenElementUtils_getViewportUserScalable(JNIEnv *env, jclass cls, jlong a0)
{
    line_t l; begin(&l, "getViewportUserScalable");
    add_long(&l, (long long) a0);
    emit(env, &l);
    return JNI_FALSE;
}

JNIEXPORT jdouble JNICALL Java_com_talrifen_util_TalrifenElementUtils_getViewportInitScale(JNIEnv *env, jclass cls, jlong a0)
{
    line_t l; begin(&l, "getViewportInitScale");
    add_long(&l, (long long) a0);
    emit(env, &l);
    return 0;
}

JNIEXPORT jdouble JNICALL Java_com_talrifen_util_TalrifenElementUtils_getViewportMinimumScale(JNIEnv *env, jclass cls, jlong a0)
{
    line_t l; begin(&l, "getViewportMinimumScale");
    add_long(&l, (long long) a0);
    emit(env, &l);
    return 0;
}

JNIEXPORT jdouble JNICALL Java_com_talrifen_util_TalrifenElementUtils_getViewportMaximumScale(JNIEnv *env, jclass cls, jlong a0)
{
    line_t l; begin(&l, "getViewportMaximumScale");
    add_long(&l, (long long) a0);
    emit(env, &l);
    return 0;
}

JNIEXPORT jdouble JNICALL Java_com_talrifen_util_TalrifenElementUtils_getViewportScale(JNIEnv *env, jclass cls, jlong a0)
{
    line_t l; begin(&l, "getViewportScale");
    add_long(&l, (long long) a0);
    emit(env, &l);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_talrifen_util_TalrifenElementUtils_getCurrentScreenWidth(JNIEnv *env, jclass cls)
{
    line_t l; begin(&l, "getCurrentScreenWidth");
    emit(env, &l);
    return 0;
}

JNIEXPORT jdouble JNICALL Java_com_talrifen_util_TalrifenElementUtils_getCurrentScreenMinimumScale(JNIEnv *env, jclass cls)
{
    line_t l; begin(&l, "getCurrentScreenMinimumScale");
    emit(env, &l);
    return 0;
}

JNIEXPORT jdouble JNICALL Java_com_talrifen_util_TalrifenElementUtils_getCurrentScreenMaximumScale(JNIEnv *env, jclass cls)
{
    line_t l; begin(&l, "getCurrentScreenMaximumScale");
    emit(env, &l);
    return 0;
}

JNIEXPORT jdouble JNICALL Java_com_talrifen_util_TalrifenElementUtils_getNativeWindowScaleX(JNIEnv *env, jclass cls)
{
    line_t l; begin(&l, "getNativeWindowScaleX");
    emit(env, &l);
    return 0;
}

JNIEXPORT jdouble JNICALL Java_com_talrifen_util_TalrifenElementUtils_getNativeWindowScaleY(JNIEnv *env, jclass cls)
{
    line_t l; begin(&l, "getNativeWindowScaleY");
    emit(env, &l);
    return 0;
}

JNIEXPORT jdouble JNICALL Java_com_talrifen_util_TalrifenElementUtils_getScaleX(JNIEnv *env, jclass cls)
{
    line_t l; begin(&l, "getScaleX");
    emit(env, &l);
    return 0;
}

JNIEXPORT jdouble JNICALL Java_com_talrifen_util_TalrifenElementUtils_getScaleY(JNIEnv *env, jclass cls)
{
    line_t l; begin(&l, "getScaleY");
    emit(env, &l);
    return 0;
}

JNIEXPORT jdouble JNICALL Java_com_talrifen_util_TalrifenElementUtils_getTargetScale(JNIEnv *env, jclass cls)
{
    line_t l; begin(&l, "getTargetScale");
    emit(env, &l);
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_talrifen_util_TalrifenElementUtils_getElementId(JNIEnv *env, jclass cls, jlong a0)
{
    line_t l; begin(&l, "getElementId");
    add_long(&l, (long long) a0);
    emit(env, &l);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenGoogleMap_sendWebviewEvent(JNIEnv *env, jobject self, jint a0)
{
    line_t l; begin(&l, "sendWebviewEvent");
    add_long(&l, (long long) a0);
    emit(env, &l);
}
