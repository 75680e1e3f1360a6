/*
 * Checks the sensor plugin's channel, and how the Android adapter-state broadcast and the activity
 * attach reach the controller and the native side. The host, plugin, activity and controller come
 * from SensorTest.
 */
package lv.lanvito.hm_sensor_flative

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Intent
import android.os.Build
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import lv.lanvito.FlutterHost
import lv.lanvito.peripheral.LanviToPeripheral
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class HmSensorFlativePluginTest : SensorTest() {
    private fun broadcast(state: Int) {
        activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        // idle(0) runs the receiver, which the broadcast posts to the main looper, before the test
        // checks.
        idle(0)
    }

    @Test
    fun channelAnswersPlatformVersionOnlyUntilDetach() {
        assertEquals("Android ${Build.VERSION.RELEASE}", host.call("hm_sensor_flative", "getPlatformVersion"))
        assertEquals(FlutterHost.NOT_IMPLEMENTED, host.call("hm_sensor_flative", "connect"))
        plugin.onDetachedFromEngine(host.binding)
        assertEquals(FlutterHost.NOT_IMPLEMENTED, host.call("hm_sensor_flative", "getPlatformVersion"))
    }

    @Test
    fun adapterStateBroadcastsReachControllerThenNative() {
        val sensor = LanviToPeripheral("LanviTo HW4")
        connect(sensor)
        // A priority request, ended only by its 250 ms timeout, keeps the queue busy.
        controller.queue.enqueueOperation(ConnectionPriorityRequest(controller, BluetoothGatt.CONNECTION_PRIORITY_HIGH))
        clearNative()

        broadcast(BluetoothAdapter.STATE_TURNING_OFF)
        // TURNING_OFF is ignored; only STATE_OFF acts.
        assertEquals(emptyList<String>(), native())
        broadcast(BluetoothAdapter.STATE_OFF)
        // STATE_OFF drops the GATT and reports status 3 even while the priority request is still
        // pending.
        assertNull(controller.currentGatt)
        assertEquals(listOf("sendConnectionStatus 3"), native())
        controller.queue.enqueueOperation(NativeBluetoothSignal(controller, HmBluetoothStatus.BLUETOOTH_ON))
        // The marker runs at once, which shows that STATE_OFF also cleared the pending priority
        // request.
        assertEquals("sendConnectionStatus 4", native().last())

        broadcast(BluetoothAdapter.STATE_ON)
        assertEquals("sendConnectionStatus 1", native().last())
        HmBluetoothJni.connect()
        idle(500)
        assertEquals(1, activeScans.size)
        broadcast(BluetoothAdapter.STATE_OFF)
        // Turning the adapter off while scanning stops the scan.
        assertTrue(activeScans.isEmpty())
    }

    @Test
    fun activityAttachHandsNewControllerToNative() {
        // Cleared first, so the assertion can pass only if the attach sets a new controller.
        HmBluetoothJni.controller = null
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
        assertSame(activity.applicationContext, HmBluetoothJni.controller!!.context)
    }
}
