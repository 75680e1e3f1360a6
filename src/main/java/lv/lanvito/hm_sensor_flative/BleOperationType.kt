/*
 * Tags passed to BleQueue.signalEndOfOperation; each value matches exactly one operation class
 * there.
 */
package lv.lanvito.hm_sensor_flative

enum class BleOperationType {
    CONNECT,
    DISCONNECT,
    CHARACTERISTIC_WRITE,
    DESCRIPTOR_WRITE,
    DESCRIPTOR_READ,
    MTU_REQUEST,
    PRIORITY_REQUEST,
    RSSI_REQUEST,
    NATIVE_SIGNAL,
}
