/*
 * Stand-in for the game's native engine, library "rpg" (the C++ engine is not part of this
 * project). It implements every native method that the Java side declares: each nativeClassInit
 * answers true, getPK returns the numbers it was given joined by commas, and every other method
 * writes one line through android.util.Log with the tag "rpg", naming the method and giving each
 * argument's value. That log is how a run sees what reached the engine.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *s; size_t n, cap; } buf_t;

static void put(buf_t *b, const char *s, size_t n)
{
	if (b->n + n + 1 > b->cap) {
		b->cap = (b->n + n + 1) * 2;
		b->s = realloc(b->s, b->cap);
	}
	memcpy(b->s + b->n, s, n);
	b->n += n;
	b->s[b->n] = 0;
}

static void puts_(buf_t *b, const char *s) { put(b, s, strlen(s)); }

static void put_jstring(JNIEnv *env, buf_t *b, jstring str)
{
	if (str == NULL) { puts_(b, "null"); return; }
	const char *c = (*env)->GetStringUTFChars(env, str, NULL);
	puts_(b, c);
	(*env)->ReleaseStringUTFChars(env, str, c);
}

static void put_object(JNIEnv *env, buf_t *b, jobject o)
{
	if (o == NULL) { puts_(b, "null"); return; }
	jclass cls = (*env)->FindClass(env, "java/lang/Object");
	jmethodID m = (*env)->GetMethodID(env, cls, "toString", "()Ljava/lang/String;");
	jstring s = (jstring)(*env)->CallObjectMethod(env, o, m);
	put_jstring(env, b, s);
}

/*
 * Logs "name(a, b, ...)". Each letter of types takes one argument: i int, z boolean, f float,
 * s String, S String[] (element by element), b byte[] (its length and its text), o any object.
 */
static void say(JNIEnv *env, const char *name, const char *types, ...)
{
	buf_t b = { NULL, 0, 0 };
	char num[64];
	va_list ap;
	puts_(&b, name);
	puts_(&b, "(");
	va_start(ap, types);
	for (const char *t = types; *t; ++t) {
		if (t != types) puts_(&b, ", ");
		switch (*t) {
		case 'i': snprintf(num, sizeof num, "%d", va_arg(ap, int)); puts_(&b, num); break;
		case 'z': puts_(&b, va_arg(ap, int) ? "true" : "false"); break;
		case 'f': snprintf(num, sizeof num, "%g", va_arg(ap, double)); puts_(&b, num); break;
		case 's': put_jstring(env, &b, va_arg(ap, jstring)); break;
		case 'o': put_object(env, &b, va_arg(ap, jobject)); break;
		case 'S': {
			jobjectArray a = va_arg(ap, jobjectArray);
			if (a == NULL) { puts_(&b, "null"); break; }
			jsize n = (*env)->GetArrayLength(env, a);
			puts_(&b, "[");
			for (jsize k = 0; k < n; ++k) {
				if (k) puts_(&b, ", ");
				put_jstring(env, &b, (jstring)(*env)->GetObjectArrayElement(env, a, k));
			}
			puts_(&b, "]");
			break;
		}
		case 'b': {
			jbyteArray a = va_arg(ap, jbyteArray);
			if (a == NULL) { puts_(&b, "null"); break; }
			jsize n = (*env)->GetArrayLength(env, a);
			jbyte *bytes = (*env)->GetByteArrayElements(env, a, NULL);
			snprintf(num, sizeof num, "%d bytes: ", (int)n);
			puts_(&b, num);
			put(&b, (const char *)bytes, (size_t)n);
			(*env)->ReleaseByteArrayElements(env, a, bytes, JNI_ABORT);
			break;
		}
		}
	}
	va_end(ap);
	puts_(&b, ")");

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "rpg");
	jstring msg = (*env)->NewStringUTF(env, b.s);
	(*env)->CallStaticIntMethod(env, log, i, tag, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, msg);
	free(b.s);
}

#define P(cls, m) JNIEXPORT void JNICALL Java_jp_brivibex_##cls##_##m
#define INIT(cls) \
	JNIEXPORT jboolean JNICALL Java_jp_brivibex_##cls##_nativeClassInit(JNIEnv *e, jobject c) { return JNI_TRUE; }

INIT(app_BannerViewManager)
INIT(app_CommentInputViewManager)
INIT(app_DeviceChangeInputViewManager)
INIT(app_IdInputViewManager)
INIT(app_InfomationViewManager)
INIT(app_NameChangeInputViewManager)
INIT(app_NameInputViewManager)
INIT(app_PresentCodeInputViewManager)
INIT(app_SimpleVideoPlayerView)
INIT(app_SystemDialogView)
INIT(app_WebViewManager)
INIT(msf_1lib_BaseController)
INIT(msf_1lib_audio_SimpleSoundPlayerN)
INIT(msf_1lib_device_MotionSensor)
INIT(msf_1lib_device_TouchListenerN)
INIT(msf_1lib_device_VibratorAndroid)
INIT(msf_1lib_draw_ttgl_TTGLFontContext)
INIT(msf_1lib_frame_ActivityInterface)
INIT(msf_1lib_io_AssetFileManagerN)
INIT(msf_1lib_io_ByteBufferInputStream)
INIT(msf_1lib_sk_MSFGooglePlaySKHelper)
INIT(net_URLConnectionAsync)

/* AppUtilAccessor.getPK decodes nothing: it gives back the numbers it was handed. */
JNIEXPORT jstring JNICALL Java_jp_brivibex_app_AppUtilAccessor_getPK(JNIEnv *e, jclass c, jintArray a)
{
	buf_t b = { NULL, 0, 0 };
	char num[16];
	jsize n = (*e)->GetArrayLength(e, a);
	jint *v = (*e)->GetIntArrayElements(e, a, NULL);
	puts_(&b, "");
	for (jsize k = 0; k < n; ++k) {
		snprintf(num, sizeof num, k ? ",%d" : "%d", (int)v[k]);
		puts_(&b, num);
	}
	(*e)->ReleaseIntArrayElements(e, a, v, JNI_ABORT);
	jstring ret = (*e)->NewStringUTF(e, b.s);
	free(b.s);
	return ret;
}

P(AppLib, initializeAssetManager)(JNIEnv *e, jclass c, jobject a) { say(e, "initializeAssetManager", "o", a); }
P(rpg_AppActivity, pushQueryParamReceiver)(JNIEnv *e, jobject o, jobjectArray p) { say(e, "pushQueryParamReceiver", "S", p); }
P(msf_1lib_MSFLib, start)(JNIEnv *e, jclass c, jobject a) { say(e, "start", "o", a); }

P(net_URLConnectionAsync, nativeSucceeded)(JNIEnv *e, jobject o, jint p, jbyteArray b) { say(e, "nativeSucceeded", "ib", p, b); }
P(net_URLConnectionAsync, nativeFailed)(JNIEnv *e, jobject o, jint p, jint s) { say(e, "nativeFailed", "ii", p, s); }

P(app_CommentInputViewManager, closedCommentInputViewOK)(JNIEnv *e, jobject o, jint p, jstring s) { say(e, "closedCommentInputViewOK", "is", p, s); }
P(app_CommentInputViewManager, closedCommentInputViewCancel)(JNIEnv *e, jobject o, jint p) { say(e, "closedCommentInputViewCancel", "i", p); }
P(app_CommentInputViewManager, onTextInputView)(JNIEnv *e, jobject o, jint p, jstring s) { say(e, "onTextInputView", "is", p, s); }
P(app_SimpleVideoPlayerView, nativeClosedView)(JNIEnv *e, jobject o, jint p) { say(e, "nativeClosedView", "i", p); }
P(app_SimpleVideoPlayerView, nativeEndedPlay)(JNIEnv *e, jobject o, jint p) { say(e, "nativeEndedPlay", "i", p); }
P(app_InfomationViewManager, closedInfomationView)(JNIEnv *e, jobject o, jint p) { say(e, "closedInfomationView", "i", p); }
P(app_DeviceChangeInputViewManager, closedDeviceChangeInputView)(JNIEnv *e, jobject o, jint p, jint id, jstring s) { say(e, "closedDeviceChangeInputView", "iis", p, id, s); }
P(app_DeviceChangeInputViewManager, closedDeviceChangeInputViewCancel)(JNIEnv *e, jobject o, jint p) { say(e, "closedDeviceChangeInputViewCancel", "i", p); }
P(app_IdInputViewManager, closedIdInputView)(JNIEnv *e, jobject o, jint p, jstring s) { say(e, "closedIdInputView", "is", p, s); }
P(app_IdInputViewManager, onTextInputView)(JNIEnv *e, jobject o, jint p, jstring s) { say(e, "onTextInputView", "is", p, s); }
P(app_BannerViewManager, setListener)(JNIEnv *e, jobject o) { say(e, "setListener", ""); }
P(app_PresentCodeInputViewManager, onTextInputView)(JNIEnv *e, jobject o, jint p, jstring s) { say(e, "onTextInputView", "is", p, s); }
P(app_PresentCodeInputViewManager, closedPresentCodeInputView)(JNIEnv *e, jobject o, jint p, jstring s) { say(e, "closedPresentCodeInputView", "is", p, s); }
P(app_WebViewManager, setListener)(JNIEnv *e, jobject o) { say(e, "setListener", ""); }
P(app_NameInputViewManager, closedNameInputView)(JNIEnv *e, jobject o, jint p, jstring s) { say(e, "closedNameInputView", "is", p, s); }
P(app_SystemDialogView, okButtonPushed)(JNIEnv *e, jobject o, jint p) { say(e, "okButtonPushed", "i", p); }
P(app_NameChangeInputViewManager, closedNameChangeInputViewOK)(JNIEnv *e, jobject o, jint p, jstring s) { say(e, "closedNameChangeInputViewOK", "is", p, s); }
P(app_NameChangeInputViewManager, closedNameChangeInputViewCancel)(JNIEnv *e, jobject o, jint p) { say(e, "closedNameChangeInputViewCancel", "i", p); }
P(app_NameChangeInputViewManager, onTextInputView)(JNIEnv *e, jobject o, jint p, jstring s) { say(e, "onTextInputView", "is", p, s); }

P(msf_1lib_frame_ActivityInterface, onConstruct)(JNIEnv *e, jobject o) { say(e, "onConstruct", ""); }
P(msf_1lib_frame_ActivityInterface, onDestruct)(JNIEnv *e, jobject o, jint p) { say(e, "onDestruct", "i", p); }
P(msf_1lib_frame_ActivityInterface, onCreateActivity)(JNIEnv *e, jobject o, jint p) { say(e, "onCreateActivity", "i", p); }
P(msf_1lib_frame_ActivityInterface, dispatchKeyEventActivity)(JNIEnv *e, jobject o, jint p, jint k, jint a) { say(e, "dispatchKeyEventActivity", "iii", p, k, a); }
P(msf_1lib_frame_ActivityInterface, onDestroyActivity)(JNIEnv *e, jobject o, jint p) { say(e, "onDestroyActivity", "i", p); }
P(msf_1lib_frame_ActivityInterface, onPauseActivity)(JNIEnv *e, jobject o, jint p) { say(e, "onPauseActivity", "i", p); }
P(msf_1lib_frame_ActivityInterface, onRestartActivity)(JNIEnv *e, jobject o, jint p) { say(e, "onRestartActivity", "i", p); }
P(msf_1lib_frame_ActivityInterface, onResumeActivity)(JNIEnv *e, jobject o, jint p) { say(e, "onResumeActivity", "i", p); }
P(msf_1lib_frame_ActivityInterface, onStartActivity)(JNIEnv *e, jobject o, jint p) { say(e, "onStartActivity", "i", p); }
P(msf_1lib_frame_ActivityInterface, onStopActivity)(JNIEnv *e, jobject o, jint p) { say(e, "onStopActivity", "i", p); }
P(msf_1lib_frame_ActivityInterface, onWindowFocusChangedActivity)(JNIEnv *e, jobject o, jint p, jboolean f) { say(e, "onWindowFocusChangedActivity", "iz", p, (int)f); }
P(msf_1lib_frame_ActivityInterface, onDrawFrameActivity)(JNIEnv *e, jobject o, jint p) { say(e, "onDrawFrameActivity", "i", p); }
P(msf_1lib_frame_ActivityInterface, onSurfaceCreatedActivity)(JNIEnv *e, jobject o, jint p, jobject a, jint w, jint h) { say(e, "onSurfaceCreatedActivity", "ioii", p, a, w, h); }

P(msf_1lib_sk_MSFGooglePlaySKHelper, succeedQueryInventory)(JNIEnv *e, jobject o) { say(e, "succeedQueryInventory", ""); }
P(msf_1lib_sk_MSFGooglePlaySKHelper, failedQueryInventory)(JNIEnv *e, jobject o, jint c, jstring m) { say(e, "failedQueryInventory", "is", c, m); }
P(msf_1lib_sk_MSFGooglePlaySKHelper, receivePurchaseInfo)(JNIEnv *e, jobject o, jstring sku, jstring id, jstring t, jstring json, jstring sig) { say(e, "receivePurchaseInfo", "sssss", sku, id, t, json, sig); }
P(msf_1lib_sk_MSFGooglePlaySKHelper, receiveSkuDetailsInfo)(JNIEnv *e, jobject o, jstring sku, jstring t, jstring pr, jstring ti, jstring d) { say(e, "receiveSkuDetailsInfo", "sssss", sku, t, pr, ti, d); }
P(msf_1lib_sk_MSFGooglePlaySKHelper, succeedLaunchPurchaseFlow)(JNIEnv *e, jobject o, jstring id) { say(e, "succeedLaunchPurchaseFlow", "s", id); }
P(msf_1lib_sk_MSFGooglePlaySKHelper, failedLaunchPurchaseFlow)(JNIEnv *e, jobject o, jint c, jstring m) { say(e, "failedLaunchPurchaseFlow", "is", c, m); }
P(msf_1lib_sk_MSFGooglePlaySKHelper, succeedConsume)(JNIEnv *e, jobject o, jstring id) { say(e, "succeedConsume", "s", id); }
P(msf_1lib_sk_MSFGooglePlaySKHelper, failedConsume)(JNIEnv *e, jobject o, jint c, jstring m) { say(e, "failedConsume", "is", c, m); }
P(msf_1lib_sk_MSFGooglePlaySKHelper, succeedStartSetup)(JNIEnv *e, jobject o) { say(e, "succeedStartSetup", ""); }
P(msf_1lib_sk_MSFGooglePlaySKHelper, failedStartSetup)(JNIEnv *e, jobject o, jint c, jstring m) { say(e, "failedStartSetup", "is", c, m); }

P(msf_1lib_device_MotionSensor, updatesToAccelerometer)(JNIEnv *e, jobject o, jint p, jfloat x, jfloat y, jfloat z) { say(e, "updatesToAccelerometer", "ifff", p, (double)x, (double)y, (double)z); }
P(msf_1lib_device_MotionSensor, updatesToGyro)(JNIEnv *e, jobject o, jint p, jfloat x, jfloat y, jfloat z) { say(e, "updatesToGyro", "ifff", p, (double)x, (double)y, (double)z); }
P(msf_1lib_device_TouchListenerN, onConstruct)(JNIEnv *e, jobject o, jint p) { say(e, "onConstruct", "i", p); }
P(msf_1lib_device_TouchListenerN, onTouchEvent)(JNIEnv *e, jobject o, jint p, jint id, jint a, jint x, jint y) { say(e, "onTouchEvent", "iiiii", p, id, a, x, y); }
