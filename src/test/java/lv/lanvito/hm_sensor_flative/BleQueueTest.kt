/*
 * Checks the BLE operation queue directly through controller.queue. Operations run one at a time,
 * in order. A pending operation holds the rest until signalEndOfOperation names its type or its
 * timeout ends it, and reset drops both. Each NativeBluetoothSignal sends its status to native
 * when it runs, so native() shows which operations ran and in what order.
 */
package lv.lanvito.hm_sensor_flative

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
import android.bluetooth.BluetoothStatusCodes
import lv.lanvito.peripheral.LanviToPeripheral
import lv.lanvito.peripheral.LanviToPeripheral.Companion.APPLOADER_SERVICE
import lv.lanvito.peripheral.LanviToPeripheral.Companion.OTA_CONTROL
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BleQueueTest : SensorTest() {
    private val queue get() = controller.queue

    /**
     * A device that never answers a connection, so its Connect stays pending.
     */
    private fun silentDevice(address: String): BluetoothDevice = adapter.getRemoteDevice(address)

    private fun signal(status: HmBluetoothStatus) = queue.enqueueOperation(NativeBluetoothSignal(controller, status))

    @Test
    fun runsOneOperationAtATimeInOrder() {
        queue.enqueueOperation(Connect(controller, silentDevice("00:00:00:00:00:01")))
        signal(HmBluetoothStatus.PERIPHERAL_READY)
        signal(HmBluetoothStatus.BLUETOOTH_ON)
        // An end signal for a type other than the pending one's is ignored.
        queue.signalEndOfOperation(BleOperationType.DISCONNECT)
        assertEquals(emptyList<String>(), native())
        queue.signalEndOfOperation(BleOperationType.CONNECT)
        // Ending the Connect lets the two signals run in the order they were queued.
        assertEquals(listOf("sendConnectionStatus 2", "sendConnectionStatus 4"), native())

        // A Connect while a GATT is held is skipped.
        val sensor = LanviToPeripheral("LanviTo HW4")
        connect(sensor)
        val other = silentDevice("00:00:00:00:00:02")
        queue.enqueueOperation(Connect(controller, other))
        signal(HmBluetoothStatus.BLUETOOTH_ON)
        // No GATT was opened for the other device, and the marker queued after it still ran.
        assertEquals(0, shadowOf(other).bluetoothGatts.size)
        assertEquals("sendConnectionStatus 4", native().last())
    }

    @Test
    fun connectTimesOutAfterFiveSeconds() {
        queue.enqueueOperation(Connect(controller, silentDevice("00:00:00:00:00:01")))
        signal(HmBluetoothStatus.PERIPHERAL_READY)
        // The silent device's Connect ends by timeout at 5000 ms, not at 4999, and only then does
        // the marker run.
        idle(4999)
        assertEquals(emptyList<String>(), native())
        idle(1)
        assertEquals(listOf("sendConnectionStatus 2"), native())
    }

    @Test
    fun keepsAtMostOneConnectWaiting() {
        val first = silentDevice("00:00:00:00:00:01")
        val second = silentDevice("00:00:00:00:00:02")
        val third = silentDevice("00:00:00:00:00:03")
        queue.enqueueOperation(Connect(controller, first))
        queue.enqueueOperation(Connect(controller, second))
        // The third Connect is dropped because the second is already waiting; the two end signals
        // then run only the first and the second.
        queue.enqueueOperation(Connect(controller, third))
        queue.signalEndOfOperation(BleOperationType.CONNECT)
        queue.signalEndOfOperation(BleOperationType.CONNECT)
        assertEquals(listOf(1, 1, 0), listOf(first, second, third).map { shadowOf(it).bluetoothGatts.size })
    }

    @Test
    fun resetDropsPendingAndWaitingOperations() {
        queue.enqueueOperation(Connect(controller, silentDevice("00:00:00:00:00:01")))
        signal(HmBluetoothStatus.PERIPHERAL_READY)
        // Reset clears the pending Connect and the queued marker, so only the marker queued after
        // it runs, and no timeout fires later.
        queue.reset()
        signal(HmBluetoothStatus.BLUETOOTH_ON)
        idle(5000)
        assertEquals(listOf("sendConnectionStatus 4"), native())
    }

    @Test
    fun writeThatCannotStartEndsAndTheQueueGoesOn() {
        val sensor = LanviToPeripheral("LanviTo HW4")
        connect(sensor)
        clearNative()
        // The sensor has no apploader service.
        queue.enqueueOperation(CharacteristicWrite(controller, WRITE_TYPE_DEFAULT, APPLOADER_SERVICE, OTA_CONTROL, byteArrayOf(1)))
        signal(HmBluetoothStatus.BLUETOOTH_ON)
        // The stack refuses to start a write.
        shadowOf(sensor.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN)
        // The stack's refusal also ends this write, so the last marker still runs.
        HmBluetoothJni.writeWithoutResponse(byteArrayOf(2))
        signal(HmBluetoothStatus.PERIPHERAL_READY)
        assertEquals(listOf("sendConnectionStatus 4", "sendConnectionStatus 2"), native())
    }
}
