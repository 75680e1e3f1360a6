/*
 * Shared by the native stand-ins in this folder: each reports a call, with its arguments, through
 * android.util.Log under the tag of the library it stands in for.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void report(JNIEnv *env, const char *tag, const char *format, ...) {
    char message[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring jtag = (*env)->NewStringUTF(env, tag);
    jstring jmessage = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, log, info, jtag, jmessage);
    (*env)->DeleteLocalRef(env, jmessage);
    (*env)->DeleteLocalRef(env, jtag);
    (*env)->DeleteLocalRef(env, log);
}

/* The bytes as lower-case hex; the caller frees the result. */
static char *hex(JNIEnv *env, jbyteArray array) {
    jsize length = (*env)->GetArrayLength(env, array);
    jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
    char *text = malloc(2 * length + 1);
    for (jsize i = 0; i < length; i++)
        sprintf(text + 2 * i, "%02x", (unsigned char) bytes[i]);
    text[2 * length] = '\0';
    (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
    return text;
}

/* Reports a string argument as "<name> <text>". */
static inline void report_string(JNIEnv *env, const char *tag, const char *name, jstring value) {
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    report(env, tag, "%s %s", name, text);
    (*env)->ReleaseStringUTFChars(env, value, text);
}

/* Reports a byte array argument as "<name> <hex>", then any suffix. */
static inline void report_bytes(JNIEnv *env, const char *tag, const char *name, jbyteArray value, const char *suffix) {
    char *text = hex(env, value);
    report(env, tag, "%s %s%s", name, text, suffix);
    free(text);
}
