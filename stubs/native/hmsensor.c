/*
 * Stand-in for the native sensor core "hmsensor" (the product's own native core, not to be had
 * here): reports each call of HmBluetoothJni through android.util.Log under the tag "hmsensor", and
 * keeps the discovery flags as the core would.
 */
#include "report.h"

#define TAG "hmsensor"
#define FUNCTION(name) JNIEXPORT void JNICALL Java_lv_lanvito_hm_1sensor_1flative_HmBluetoothJni_##name
#define IN_PROGRESS ((jint) (1u << 31))

static jint discovery_flags = 0;

FUNCTION(sendConnectionStatus)(JNIEnv *env, jobject self, jint status) {
    report(env, TAG, "sendConnectionStatus %d", status);
}

FUNCTION(receiveData)(JNIEnv *env, jobject self, jbyteArray data, jboolean encoded) {
    report_bytes(env, TAG, "receiveData", data, encoded ? " encoded" : " plain");
}

FUNCTION(receiveOtaControl)(JNIEnv *env, jobject self, jbyteArray data) {
    report_bytes(env, TAG, "receiveOtaControl", data, "");
}

FUNCTION(receiveOtaData)(JNIEnv *env, jobject self, jbyteArray data) {
    report_bytes(env, TAG, "receiveOtaData", data, "");
}

FUNCTION(setCurrentMtu)(JNIEnv *env, jobject self, jint value) {
    report(env, TAG, "setCurrentMtu %d", value);
}

FUNCTION(setDiscoveryFlags)(JNIEnv *env, jobject self, jint value) {
    discovery_flags |= value;
    report(env, TAG, "setDiscoveryFlags %d flags %08x", value, (unsigned) discovery_flags);
}

FUNCTION(resetDiscoveryFlags)(JNIEnv *env, jobject self) {
    discovery_flags = IN_PROGRESS;
    report(env, TAG, "resetDiscoveryFlags flags %08x", (unsigned) discovery_flags);
}

FUNCTION(finalizeDiscoveryFlags)(JNIEnv *env, jobject self) {
    discovery_flags &= ~IN_PROGRESS;
    report(env, TAG, "finalizeDiscoveryFlags flags %08x", (unsigned) discovery_flags);
}

FUNCTION(sendBluetoothName)(JNIEnv *env, jobject self, jstring name) {
    report_string(env, TAG, "sendBluetoothName", name);
}

FUNCTION(sendRssi)(JNIEnv *env, jobject self, jint rssi) {
    report(env, TAG, "sendRssi %d", rssi);
}
