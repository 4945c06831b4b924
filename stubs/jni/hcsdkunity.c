/*
 * Stand-in for the game engine's native library hcsdkunity (not available here).
 * Each entry point that the Java layer calls logs through android.util.Log, tag "hcsdkunity",
 * what reached it, so that a run can see it.
 */
#include <jni.h>
#include <stdio.h>

static void log_info(JNIEnv *env, const char *message) {
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "hcsdkunity"),
			(*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL Java_com_jalrorel_game_MainActivity_Initialize(JNIEnv *env, jobject self, jobject activity) {
	log_info(env, "Initialize");
}

JNIEXPORT void JNICALL Java_com_jalrorel_game_MainActivity_appNotificationResult(JNIEnv *env, jobject self) {
	log_info(env, "appNotificationResult");
}

JNIEXPORT void JNICALL Java_com_jalrorel_licensing_Licenser_licenseResult(JNIEnv *env, jclass cls, jint code) {
	char message[32];
	snprintf(message, sizeof message, "licenseResult %d", (int) code);
	log_info(env, message);
}
