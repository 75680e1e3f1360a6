/*
 * Connection and adapter states, sent to native code by their integer value.
 */
package lv.lanvito.hm_sensor_flative

enum class HmBluetoothStatus(val value: Int) {
    PERIPHERAL_CONNECTED(0),
    PERIPHERAL_DISCONNECTED(1),
    PERIPHERAL_READY(2),
    BLUETOOTH_OFF(3),
    BLUETOOTH_ON(4),
    OTA_READY(6)
}
