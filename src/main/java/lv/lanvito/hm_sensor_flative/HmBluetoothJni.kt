/*
 * Bridges Kotlin Bluetooth handling and the native hmsensor library in both directions. The
 * external functions push connection status, received bytes, MTU, discovery flags, device name and
 * RSSI into native code. The @JvmStatic methods let native code drive writes, connection,
 * disconnection and RSSI requests through the shared controller. Until init assigns a controller,
 * those forwarding methods do nothing.
 */
package lv.lanvito.hm_sensor_flative

import android.util.Log
import kotlin.jvm.JvmStatic

object HmBluetoothJni {
    init {
        // Runs when the object is first used, so the native symbols are loaded before any external
        // function is called.
        System.loadLibrary("hmsensor")
    }

    var controller: BleInteractor? = null

    fun init(controller: BleInteractor) {
        Log.i("HmBluetoothJni", "Assigning controller")
        HmBluetoothJni.controller = controller
    }

    private external fun sendConnectionStatus(status: Int)
    fun setConnectionStatus(status: HmBluetoothStatus) {
        sendConnectionStatus(status.value)
    }

    external fun receiveData(data: ByteArray, encoded: Boolean)
    external fun receiveOtaControl(data: ByteArray)
    external fun receiveOtaData(data: ByteArray)
    external fun setCurrentMtu(value: Int)

    external fun setDiscoveryFlags(value: Int)
    external fun resetDiscoveryFlags()
    external fun finalizeDiscoveryFlags()
    external fun sendBluetoothName(name: String)

    external fun sendRssi(rssi: Int)

    @JvmStatic
    fun writeWithoutResponse(byteArray: ByteArray) {
        controller?.writeWithoutResponse(byteArray)
    }

    @JvmStatic
    fun writeWithResponseOtaControl(byteArray: ByteArray) {
        controller?.writeWithResponseOtaControl(byteArray)
    }

    @JvmStatic
    fun writeWithResponseOtaData(byteArray: ByteArray) {
        controller?.writeWithResponseOtaData(byteArray)
    }

    @JvmStatic
    fun connect() {
        Log.i("HmBluetoothJni", "Got request to connect")
        controller?.restartScanning()
    }

    @JvmStatic
    fun disconnect() {
        Log.i("HmBluetoothJni", "Got request to disconnect")
        if (controller != null) {
            // Disconnect is enqueued as an operation rather than invoked directly on the
            // controller.
            controller!!.queue.enqueueOperation(Disconnect(controller!!));
        }
    }

    @JvmStatic
    fun requestRssi() {
        controller?.requestRssi()
    }
}
