/*
 * Handles system broadcasts about the Bluetooth adapter turning off or on and forwards the new
 * status to HmBluetoothJni. When the adapter turns off, the controller is told first (if one is
 * set), then BLUETOOTH_OFF is reported. When it turns on, PERIPHERAL_DISCONNECTED is reported.
 */
package lv.lanvito.hm_sensor_flative

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BleStateReceiver : BroadcastReceiver() {
    companion object {
        /**
         * A single shared receiver; Android requires unregistering the same instance that was
         * registered.
         */
        val instance = BleStateReceiver()
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or action is ignored.
        val action: String = intent?.action ?: return
        when (action) {
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // The -1 default for a missing extra matches neither branch, and the TURNING_ON
                // and TURNING_OFF states are ignored too.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                when (state) {
                    BluetoothAdapter.STATE_OFF -> {
                        HmBluetoothJni.controller?.onBluetoothOff()
                        HmBluetoothJni.setConnectionStatus(HmBluetoothStatus.BLUETOOTH_OFF)
                    }
                    BluetoothAdapter.STATE_ON -> {
                        HmBluetoothJni.setConnectionStatus(HmBluetoothStatus.PERIPHERAL_DISCONNECTED)
                    }
                }
            }
        }
    }
}
