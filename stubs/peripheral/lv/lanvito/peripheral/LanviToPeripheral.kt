// Stand-in for a LanviTo BLE sensor (a device), played on Robolectric's Bluetooth shadows for the
// tests and the example. It advertises to the running scan, and when the app connects it adds its
// services and reports the connection, or fails it with connectionStatus.
package lv.lanvito.peripheral

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * A sensor named [name] exposing the LanviTo service with the [data] characteristic (none when
 * null), the legacy-hardware characteristic when [legacyHardware], and the apploader OTA service
 * when [apploader]. Its data characteristic notifies only when [notifies].
 */
class LanviToPeripheral(
        name: String,
        val data: UUID? = MODERN,
        legacyHardware: Boolean = false,
        apploader: Boolean = false,
        private val notifies: Boolean = true,
        type: Int = BluetoothDevice.DEVICE_TYPE_LE
) {
    companion object {
        val LANVITO_SERVICE: UUID = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455")
        val ENCAPSULATED: UUID = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616")
        val MODERN: UUID = UUID.fromString("413c3893-b7e8-4231-9673-7af7aed06ddc")
        val LEGACY_HARDWARE: UUID = UUID.fromString("49535343-aca3-481c-91ec-d85e28a60318")
        val APPLOADER_SERVICE: UUID = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0")
        val OTA_CONTROL: UUID = UUID.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326063")
        val OTA_DATA: UUID = UUID.fromString("984227f3-34fc-4045-a5d0-2c581f81a153")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private var devices = 0
    }

    private val adapter = BluetoothAdapter.getDefaultAdapter()
    val device: BluetoothDevice = adapter.getRemoteDevice("C0:FF:EE:00:00:%02X".format(++devices))
    private val services = mutableListOf<BluetoothGattService>()

    /**
     * The status with which the next connection is reported; a failure leaves it disconnected.
     */
    var connectionStatus = BluetoothGatt.GATT_SUCCESS

    /**
     * The GATT of the app's latest connection.
     */
    val gatt: BluetoothGatt? get() = shadowOf(device).bluetoothGatts.lastOrNull()

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setType(type)
        if (data != null) {
            services += service(LANVITO_SERVICE, data to (PROPERTY_NOTIFY or PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE))
            if (legacyHardware)
                services.last().addCharacteristic(BluetoothGattCharacteristic(LEGACY_HARDWARE, PROPERTY_READ, 0))
        }
        if (apploader)
            services += service(APPLOADER_SERVICE, OTA_CONTROL to PROPERTY_WRITE, OTA_DATA to PROPERTY_WRITE)
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            Handler(Looper.getMainLooper()).post { answerConnection(gatt) }
        }
    }

    private fun service(uuid: UUID, vararg characteristics: Pair<UUID, Int>) =
            BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                for ((characteristicUuid, properties) in characteristics) {
                    val characteristic = BluetoothGattCharacteristic(characteristicUuid, properties, 0)
                    if (properties and PROPERTY_NOTIFY != 0)
                        characteristic.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
                    addCharacteristic(characteristic)
                }
            }

    private fun answerConnection(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        if (connectionStatus != BluetoothGatt.GATT_SUCCESS) {
            shadow.gattCallback.onConnectionStateChange(gatt, connectionStatus, BluetoothProfile.STATE_DISCONNECTED)
            return
        }
        services.forEach(shadow::addDiscoverableService)
        if (notifies && data != null)
            shadow.allowCharacteristicNotification(characteristic(data))
        shadow.notifyConnection(device.address)
    }

    /**
     * Shows the sensor to every scan running on the adapter.
     */
    fun advertise() {
        val result = ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos())
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }

    /**
     * One of the sensor's characteristics, holding what was last written to it.
     */
    fun characteristic(uuid: UUID): BluetoothGattCharacteristic? =
            services.firstNotNullOfOrNull { it.getCharacteristic(uuid) }

    /**
     * Sends [bytes] as a notification of the data characteristic.
     */
    @Suppress("DEPRECATION")
    fun notify(bytes: ByteArray) {
        val characteristic = characteristic(data!!)!!
        characteristic.value = bytes
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
    }
}
