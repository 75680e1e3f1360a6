/*
 * Base of every queued Bluetooth operation; each one carries the BleInteractor whose GATT
 * connection it runs on.
 */
package lv.lanvito.hm_sensor_flative

sealed class BleOperation {
    abstract val bt: BleInteractor
}
