/*
 * A queued request to open a GATT connection to device through bt.
 */
package lv.lanvito.hm_sensor_flative

import android.bluetooth.BluetoothDevice

data class Connect(override val bt: BleInteractor, val device: BluetoothDevice) : BleOperation()
