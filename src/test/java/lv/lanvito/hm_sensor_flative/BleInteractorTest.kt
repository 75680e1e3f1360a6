/*
 * Drives the BLE interactor through HmBluetoothJni against LanviToPeripheral devices. It checks
 * the native calls recorded by native() and the scans kept in activeScans. The order shown is
 * this: connect waits 500 ms, then scans for a fixed list of names. A listed LE device that
 * advertises is connected. Discovery sets one flag per service found, then asks for MTU 250, or
 * for high priority on legacy hardware, and reports ready. Idle advances the main looper's clock,
 * so the 250, 500 and 1500 ms delays are tested at their exact edges.
 */
package lv.lanvito.hm_sensor_flative

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import lv.lanvito.peripheral.LanviToPeripheral
import lv.lanvito.peripheral.LanviToPeripheral.Companion.APPLOADER_SERVICE
import lv.lanvito.peripheral.LanviToPeripheral.Companion.CCCD
import lv.lanvito.peripheral.LanviToPeripheral.Companion.ENCAPSULATED
import lv.lanvito.peripheral.LanviToPeripheral.Companion.OTA_CONTROL
import lv.lanvito.peripheral.LanviToPeripheral.Companion.OTA_DATA
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BleInteractorTest : SensorTest() {
    /**
     * The last two native calls of a finished discovery of the modern service: flag 4 made final,
     * then status 2.
     */
    private val ready = listOf("finalizeDiscoveryFlags flags 00000004", "sendConnectionStatus 2")

    /**
     * Clears the native log so the next connect is checked from empty.
     */
    private fun disconnect() {
        HmBluetoothJni.disconnect()
        clearNative()
    }

    @Test
    fun connectScansForListedNamesAndConnectsOverLe() {
        val sensor = LanviToPeripheral("LanviTo wG3")
        // Bonded up front so the test can see the bond gone once the app has connected.
        shadowOf(sensor.device).setCreatedBond(true)
        shadowOf(sensor.device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(sensor.device))

        HmBluetoothJni.connect()
        // Nothing happens for 499 ms; the scan and status 1 come at exactly 500 ms.
        idle(499)
        assertTrue(native().isEmpty() && activeScans.isEmpty())
        idle(1)
        assertEquals(listOf("sendConnectionStatus 1"), native())
        assertEquals(listOf("LanviTo_Golf", "LanviTo wBLE", "LanviTo Golf Lite", "LanviTo Bball", "HackMOTA",
                "HackMoti", "LanviTo wG3", "LanviTo HW4"), activeScans.single().scanFilters().map { it.deviceName })
        // A second connect while a scan runs must not start another scan.
        HmBluetoothJni.connect()
        idle(500)
        assertEquals(1, activeScans.size)

        sensor.advertise()
        assertEquals(BluetoothDevice.BOND_NONE, sensor.device.bondState)
        assertNotNull(sensor.gatt)
        // The scan stops once a listed device has been taken.
        assertTrue(activeScans.isEmpty())
    }

    @Test
    fun noScanWithAdapterOffAndNoConnectToUnlistedOrClassicDevices() {
        // With the adapter off, connect only reports status 3.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF)
        HmBluetoothJni.connect()
        idle(500)
        assertEquals(listOf("sendConnectionStatus 3"), native())
        assertTrue(activeScans.isEmpty())

        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        val unlisted = LanviToPeripheral("LanviTo HW5")
        // This device has a listed name but the classic type, and only LE devices are connected.
        val classic = LanviToPeripheral("LanviTo HW4", type = BluetoothDevice.DEVICE_TYPE_CLASSIC)
        connect(unlisted)
        classic.advertise()
        assertNull(unlisted.gatt)
        assertNull(classic.gatt)
        // The one scan keeps running, since neither device was taken.
        assertEquals(1, activeScans.size)
    }

    @Test
    fun connectionDiscoversModernSensorThenReportsReady() {
        val sensor = LanviToPeripheral("LanviTo HW4")
        connect(sensor)
        // Each setDiscoveryFlags gives one service's bit and then the flags word so far, in hex.
        // Reset sets bit 80000000 and finalize clears it, so 80000004 becomes 00000004.
        assertEquals(listOf("sendConnectionStatus 1", "sendBluetoothName LanviTo HW4",
                "resetDiscoveryFlags flags 80000000", "sendConnectionStatus 0", "setDiscoveryFlags 4 flags 80000004",
                "setCurrentMtu 250") + ready, native())
        // Notifications are switched on through the modern characteristic's CCCD before ready is
        // reported.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                sensor.characteristic(LanviToPeripheral.MODERN)!!.getDescriptor(CCCD).value)
    }

    @Test
    fun discoveryFollowsTheServicesFound() {
        val encapsulated = LanviToPeripheral("LanviTo Bball", ENCAPSULATED)
        connect(encapsulated)
        // The encapsulated service sets bit 2 instead of 4; the same MTU and ready steps follow.
        assertEquals(listOf("setDiscoveryFlags 2 flags 80000002", "setCurrentMtu 250",
                "finalizeDiscoveryFlags flags 00000002", "sendConnectionStatus 2"), native().takeLast(4))
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                encapsulated.characteristic(ENCAPSULATED)!!.getDescriptor(CCCD).value)
        disconnect()

        // Legacy hardware: high priority instead of MTU, whose request ends only by its 250 ms timeout.
        val legacy = LanviToPeripheral("LanviTo Golf Lite", legacyHardware = true)
        HmBluetoothJni.connect()
        idle(500)
        legacy.advertise()
        idle(249)
        // Bits are ORed: 4 then 1 give 80000005.
        assertEquals(listOf("setDiscoveryFlags 4 flags 80000004", "setDiscoveryFlags 1 flags 80000005",
                "finalizeDiscoveryFlags flags 00000005"), native().takeLast(3))
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadowOf(legacy.gatt).connectionPriority)
        // At 249 ms the priority request is still pending, so ready comes only at 250 ms.
        idle(1)
        assertEquals("sendConnectionStatus 2", native().last())
        disconnect()

        val otaOnly = LanviToPeripheral("LanviTo HW4", data = null, apploader = true)
        connect(otaOnly)
        // With only the apploader service, bit 8 is set and the status is 6 rather than 2.
        assertEquals(listOf("setDiscoveryFlags 8 flags 80000008", "setCurrentMtu 250",
                "finalizeDiscoveryFlags flags 00000008", "sendConnectionStatus 6"), native().takeLast(4))
    }

    @Test
    fun connectWhileHoldingGattReportsAgainOrRediscovers() {
        val otaOnly = LanviToPeripheral("LanviTo HW4", data = null, apploader = true)
        connect(otaOnly)
        clearNative()
        connect(otaOnly)
        // Connecting again while holding a finished GATT only repeats the last status and opens no
        // new GATT.
        assertEquals(listOf("sendConnectionStatus 6"), native())
        assertEquals(1, shadowOf(otaOnly.device).bluetoothGatts.size)
        disconnect()

        val sensor = LanviToPeripheral("LanviTo HW4")
        connect(sensor)
        clearNative()
        connect(sensor)
        assertEquals(listOf("sendConnectionStatus 2"), native())
        disconnect()

        // Notifications refused: discovery never finishes, so no READY until it is redone.
        val refusing = LanviToPeripheral("LanviTo HW4", notifies = false)
        connect(refusing)
        assertEquals("setDiscoveryFlags 4 flags 80000004", native().last())
        clearNative()
        connect(refusing)
        // If discovery never finished, a second connect reports status 0 and runs discovery again
        // on the same GATT.
        assertEquals(listOf("sendConnectionStatus 0", "setDiscoveryFlags 4 flags 80000004"), native())
    }

    @Test
    fun notificationsGoToNativeWithEncodedFlag() {
        val sensor = LanviToPeripheral("LanviTo HW4")
        connect(sensor)
        sensor.notify(byteArrayOf(10, 11, 12))
        // Bytes are logged as hex: 10, 11, 12 become 0a0b0c. Modern data is flagged plain and
        // encapsulated data encoded.
        assertEquals("receiveData 0a0b0c plain", native().last())
        disconnect()

        val encapsulated = LanviToPeripheral("LanviTo HW4", ENCAPSULATED)
        connect(encapsulated)
        encapsulated.notify(byteArrayOf(-1))
        assertEquals("receiveData ff encoded", native().last())
    }

    @Test
    fun writeWithoutResponseGoesToDataCharacteristic() {
        val sensor = LanviToPeripheral("LanviTo HW4", ENCAPSULATED)
        connect(sensor)
        HmBluetoothJni.writeWithoutResponse(byteArrayOf(1, 2))
        val data = sensor.characteristic(ENCAPSULATED)!!
        assertArrayEquals(byteArrayOf(1, 2), data.value)
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, data.writeType)

        // Without the OTA service, OTA writes are dropped.
        HmBluetoothJni.writeWithResponseOtaControl(byteArrayOf(3))
        HmBluetoothJni.writeWithResponseOtaData(byteArrayOf(4))
        // The latest written bytes are still 0102, so neither OTA write reached the stack.
        assertArrayEquals(byteArrayOf(1, 2), shadowOf(sensor.gatt).latestWrittenBytes)
    }

    @Test
    fun otaWritesReturnTheirStatusAsFourBytes() {
        val sensor = LanviToPeripheral("LanviTo HW4", data = null, apploader = true)
        connect(sensor)
        HmBluetoothJni.writeWithResponseOtaControl(byteArrayOf(1))
        // A write's status goes to native as four bytes, and success gives 00000000.
        assertEquals("receiveOtaControl 00000000", native().last())
        HmBluetoothJni.writeWithResponseOtaData(byteArrayOf(2, 3))
        assertEquals("receiveOtaData 00000000", native().last())
        val data = sensor.characteristic(OTA_DATA)!!
        assertArrayEquals(byteArrayOf(1), sensor.characteristic(OTA_CONTROL)!!.value)
        assertArrayEquals(byteArrayOf(2, 3), data.value)
        // OTA writes use the default type, which waits for the peripheral's response.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, data.writeType)
        shadowOf(sensor.gatt).gattCallback.onCharacteristicWrite(sensor.gatt, data, 257)
        // Status 257 is 0x101, and it appears low byte first: 01 01 00 00.
        assertEquals("receiveOtaData 01010000", native().last())

        // Without the LanviTo service, data writes are dropped.
        HmBluetoothJni.writeWithoutResponse(byteArrayOf(5))
        assertArrayEquals(byteArrayOf(2, 3), shadowOf(sensor.gatt).latestWrittenBytes)
        assertNotNull(sensor.gatt!!.getService(APPLOADER_SERVICE))
    }

    @Test
    fun rssiGoesToNativeExceptOnLegacyHardware() {
        val sensor = LanviToPeripheral("LanviTo HW4")
        connect(sensor)
        shadowOf(sensor.gatt).setRssi(-42)
        HmBluetoothJni.requestRssi()
        assertEquals("sendRssi -42", native().last())
        disconnect()

        connect(LanviToPeripheral("LanviTo HW4", legacyHardware = true))
        clearNative()
        HmBluetoothJni.requestRssi()
        assertEquals(emptyList<String>(), native())
    }

    @Test
    fun failedMtuRequestIsNotForwardedButTheQueueGoesOn() {
        val sensor = LanviToPeripheral("LanviTo HW4")
        connect(sensor)
        val gatt = sensor.gatt
        val callback = shadowOf(gatt).gattCallback
        // The MTU request starts but its answer does not reach the app, so it stays pending.
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {})
        controller.queue.enqueueOperation(MtuRequest(controller, 100))
        shadowOf(gatt).setGattCallback(callback)
        // Queued behind the pending MTU request, so it runs only once that request ends.
        controller.queue.enqueueOperation(NativeBluetoothSignal(controller, HmBluetoothStatus.PERIPHERAL_READY))
        clearNative()

        // A failed MTU answer still ends the operation: no setCurrentMtu is sent, but the queued
        // ready signal runs.
        callback.onMtuChanged(gatt, 23, BluetoothGatt.GATT_FAILURE)
        assertEquals(listOf("sendConnectionStatus 2"), native())
    }

    @Test
    fun disconnectClosesGattAndReportsDisconnected() {
        val sensor = LanviToPeripheral("LanviTo HW4")
        connect(sensor)
        clearNative()
        HmBluetoothJni.disconnect()
        assertTrue(shadowOf(sensor.gatt).isClosed)
        assertNull(controller.currentGatt)
        assertEquals(listOf("resetDiscoveryFlags flags 80000000", "sendConnectionStatus 1"), native())
        // Status 1 after an app disconnect leads to no new scan, even after 2 s.
        idle(2000)
        assertTrue(activeScans.isEmpty())
    }

    @Test
    fun errorStatusDropsGattAndRescansOnlyAfterAFailedConnect() {
        val sensor = LanviToPeripheral("LanviTo HW4")
        connect(sensor)
        // An error status on an established link closes the GATT and reports status 1, but starts
        // no scan.
        shadowOf(sensor.device).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED)
        assertTrue(shadowOf(sensor.gatt).isClosed)
        assertEquals("sendConnectionStatus 1", native().last())
        idle(2000)
        assertTrue(activeScans.isEmpty())

        // Status 133 comes on the connection attempt itself: the GATT is closed and dropped, and a
        // scan starts again 500 ms later.
        sensor.connectionStatus = 133
        connect(sensor)
        assertNull(controller.currentGatt)
        assertTrue(shadowOf(sensor.gatt).isClosed)
        idle(500)
        assertEquals(1, activeScans.size)
    }

    private fun startScanThenFail(errorCode: Int) {
        HmBluetoothJni.connect()
        idle(500)
        // Fails the only scan with the given code; afterwards the scanner list must be empty.
        activeScans.single().scanCallback()!!.onScanFailed(errorCode)
        assertTrue(activeScans.isEmpty())
    }

    @Test
    fun scanFailureClearsScannersAndRetriesOnlyRegistration() {
        startScanThenFail(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        // An internal error is not retried, even after 3 s.
        idle(3000)
        assertTrue(activeScans.isEmpty())

        startScanThenFail(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED)
        // A registration failure starts a new scan exactly 1500 ms later.
        idle(1499)
        assertTrue(activeScans.isEmpty())
        idle(1)
        assertEquals(1, activeScans.size)
    }
}
