/*
 * Stand-in for the native logger "hmlogger" (the product's own native core, not to be had here):
 * reports each call through android.util.Log under the tag "hmlogger".
 */
#include "report.h"

#define TAG "hmlogger"

JNIEXPORT void JNICALL Java_lv_lanvito_hm_1logger_1flative_HmLoggerJni_initializePath(JNIEnv *env, jobject self, jstring path) {
    report_string(env, TAG, "initializePath", path);
}
