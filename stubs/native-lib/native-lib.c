/*
 * Stand-in for the app's native-lib JNI library: stringFromJNI() returns the backend base URL
 * from the environment variable DUA_BASE_URL (e.g. http://127.0.0.1:8765/ for the local
 * stand-in server), or "" when it is unset.
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL
Java_com_gardaria_duastatus_activity_SplashActivity_stringFromJNI(JNIEnv *env, jobject thiz) {
    (void) thiz;
    const char *url = getenv("DUA_BASE_URL");
    return (*env)->NewStringUTF(env, url != NULL ? url : "");
}
