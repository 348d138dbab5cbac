/*
 * mypsp_jni.c - plain C stand-in for the MYPSP emulator core (libmypsp_jni.so).
 *
 * The real core is a PSP emulator engine that is not part of this project and is not rebuilt.
 * This stand-in only implements the JNI functions of kr.co.tordevex.mypsp.NativeApp so the app
 * (and its tests) can load "mypsp_jni" and call into it. It emulates nothing: every call is
 * reported through android.util.Log.i with tag "mypsp_jni", so what reaches the engine is
 * visible (Robolectric's ShadowLog sees it; printf output would not reach the test output).
 *
 * Log lines (one per call):
 *   init <gamePath>
 *   keyDown <deviceId> <keyCode>            (" repeat" appended when isRepeat is true)
 *   keyUp <deviceId> <keyCode>
 *   joystickAxis <deviceId> <axisId>:<value> ...   (one pair per axis, up to count; value with
 *                                                   two decimals and '.', e.g. 0:0.50 1:-0.25)
 *   queryGameIcon <path>
 * A null string argument is printed as "(null)".
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libmypsp_jni.so stubs/mypsp_jni.c
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define LOG_TAG "mypsp_jni"

/* android.util.Log.i(LOG_TAG, msg). Any Java exception is cleared so the caller is not affected;
 * without android.util.Log (a plain JVM) the line goes to stderr instead. */
static void report(JNIEnv *env, const char *msg)
{
	jclass logClass = (*env)->FindClass(env, "android/util/Log");
	if (logClass == NULL) {
		(*env)->ExceptionClear(env);
		fprintf(stderr, "%s: %s\n", LOG_TAG, msg);
		return;
	}
	jmethodID mid = (*env)->GetStaticMethodID(env, logClass, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	if (mid == NULL) {
		(*env)->ExceptionClear(env);
		(*env)->DeleteLocalRef(env, logClass);
		fprintf(stderr, "%s: %s\n", LOG_TAG, msg);
		return;
	}
	jstring jtag = (*env)->NewStringUTF(env, LOG_TAG);
	jstring jmsg = (*env)->NewStringUTF(env, msg);
	if (jtag != NULL && jmsg != NULL) {
		(*env)->CallStaticIntMethod(env, logClass, mid, jtag, jmsg);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
	}
	if (jtag != NULL) (*env)->DeleteLocalRef(env, jtag);
	if (jmsg != NULL) (*env)->DeleteLocalRef(env, jmsg);
	(*env)->DeleteLocalRef(env, logClass);
}

/* value with two decimals and a '.' whatever the C locale (the JVM sets it from the environment,
 * so "%.2f" could print "0,50"). */
static int format_value(char *out, size_t len, float value)
{
	double v = (double) value;
	if (v != v) return snprintf(out, len, "nan");
	double a = (v < 0) ? -v : v;
	if (a >= 1e15) return snprintf(out, len, "%s%.0e", (v < 0) ? "-" : "", a);
	long long hundredths = (long long) (a * 100.0 + 0.5);
	return snprintf(out, len, "%s%lld.%02lld", (v < 0 && hundredths != 0) ? "-" : "",
			hundredths / 100, hundredths % 100);
}

/* "<name> <string argument>" */
static void report_string(JNIEnv *env, const char *name, jstring arg)
{
	const char *s = (arg != NULL) ? (*env)->GetStringUTFChars(env, arg, NULL) : NULL;
	const char *shown = (s != NULL) ? s : "(null)";
	size_t len = strlen(name) + strlen(shown) + 2;
	char *msg = (char *) malloc(len);
	if (msg != NULL) {
		snprintf(msg, len, "%s %s", name, shown);
		report(env, msg);
		free(msg);
	}
	if (s != NULL) (*env)->ReleaseStringUTFChars(env, arg, s);
}

JNIEXPORT void JNICALL
Java_kr_co_tordevex_mypsp_NativeApp_init(JNIEnv *env, jclass clazz, jstring gamePath)
{
	(void) clazz;
	report_string(env, "init", gamePath);
}

JNIEXPORT jboolean JNICALL
Java_kr_co_tordevex_mypsp_NativeApp_keyDown(JNIEnv *env, jclass clazz, jint deviceId, jint keyCode, jboolean isRepeat)
{
	char msg[64];
	(void) clazz;
	snprintf(msg, sizeof(msg), "keyDown %d %d%s", (int) deviceId, (int) keyCode, isRepeat ? " repeat" : "");
	report(env, msg);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_kr_co_tordevex_mypsp_NativeApp_keyUp(JNIEnv *env, jclass clazz, jint deviceId, jint keyCode)
{
	char msg[64];
	(void) clazz;
	snprintf(msg, sizeof(msg), "keyUp %d %d", (int) deviceId, (int) keyCode);
	report(env, msg);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_kr_co_tordevex_mypsp_NativeApp_joystickAxis(JNIEnv *env, jclass clazz, jint deviceId, jintArray axisIds, jfloatArray values, jint count)
{
	(void) clazz;
	/* Only pairs that both arrays hold are read, whatever count says. */
	jsize n = (count > 0) ? count : 0;
	if (axisIds == NULL || values == NULL) {
		n = 0;
	} else {
		jsize na = (*env)->GetArrayLength(env, axisIds);
		jsize nv = (*env)->GetArrayLength(env, values);
		if (n > na) n = na;
		if (n > nv) n = nv;
	}

	size_t len = 32 + (size_t) n * 32;
	char *msg = (char *) malloc(len);
	if (msg == NULL) return;
	size_t pos = (size_t) snprintf(msg, len, "joystickAxis %d", (int) deviceId);

	if (n > 0) {
		jint *ids = (*env)->GetIntArrayElements(env, axisIds, NULL);
		jfloat *vals = (*env)->GetFloatArrayElements(env, values, NULL);
		if (ids != NULL && vals != NULL) {
			for (jsize i = 0; i < n && pos < len; i++) {
				pos += (size_t) snprintf(msg + pos, len - pos, " %d:", (int) ids[i]);
				if (pos >= len) break;
				pos += (size_t) format_value(msg + pos, len - pos, vals[i]);
			}
		}
		if (ids != NULL) (*env)->ReleaseIntArrayElements(env, axisIds, ids, JNI_ABORT);
		if (vals != NULL) (*env)->ReleaseFloatArrayElements(env, values, vals, JNI_ABORT);
	}

	report(env, msg);
	free(msg);
}

JNIEXPORT jbyteArray JNICALL
Java_kr_co_tordevex_mypsp_NativeApp_queryGameIcon(JNIEnv *env, jclass clazz, jstring path)
{
	(void) clazz;
	report_string(env, "queryGameIcon", path);
	/* The stand-in reads no disc image, so there is no icon; the grid shows its placeholder. */
	return NULL;
}
