/*
 * Stand-in for the native hand renderer "hmhanderer" (the product's own renderer, not to be had
 * here): draws nothing, and reports each call of NativeWristRenderer through android.util.Log under
 * the tag "hmhanderer".
 */
#include "report.h"

#define TAG "hmhanderer"
#define FUNCTION(name) JNIEXPORT void JNICALL Java_lv_lanvito_hm_1handerer_1flative_NativeWristRenderer_##name

FUNCTION(init)(JNIEnv *env, jobject self, jint major, jint minor, jint width, jint height, jstring assetsPath) {
    const char *path = (*env)->GetStringUTFChars(env, assetsPath, NULL);
    report(env, TAG, "init %d.%d %dx%d %s", major, minor, width, height, path);
    (*env)->ReleaseStringUTFChars(env, assetsPath, path);
}

FUNCTION(dispose)(JNIEnv *env, jobject self) {
    report(env, TAG, "dispose");
}

FUNCTION(draw)(JNIEnv *env, jobject self) {
    report(env, TAG, "draw");
}

FUNCTION(setHand)(JNIEnv *env, jobject self, jboolean isLeftHand) {
    report(env, TAG, "setHand %s", isLeftHand ? "left" : "right");
}

FUNCTION(resize)(JNIEnv *env, jobject self, jint width, jint height) {
    report(env, TAG, "resize %dx%d", width, height);
}

FUNCTION(setMouseDelta)(JNIEnv *env, jobject self, jfloat x, jfloat y) {
    report(env, TAG, "setMouseDelta %g %g", x, y);
}

FUNCTION(rotatePalm)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z, jfloat w) {
    report(env, TAG, "rotatePalm %g %g %g %g", x, y, z, w);
}

FUNCTION(rotateLowerArm)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z, jfloat w) {
    report(env, TAG, "rotateLowerArm %g %g %g %g", x, y, z, w);
}

FUNCTION(setCameraPosition)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z) {
    report(env, TAG, "setCameraPosition %g %g %g", x, y, z);
}
