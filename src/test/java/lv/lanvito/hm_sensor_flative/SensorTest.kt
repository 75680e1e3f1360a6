/*
 * Gives Robolectric sensor tests a shared fixture. Each test instance builds a host, a plugin and
 * a started activity. Before each test it attaches the plugin to the engine binding, then to the
 * activity, and turns the shadow adapter on. Helpers advance the main looper, read what was logged
 * under the hmsensor tag, and connect a simulated sensor.
 */
package lv.lanvito.hm_sensor_flative

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import lv.lanvito.FlutterHost
import lv.lanvito.peripheral.LanviToPeripheral
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The sensor plugin attached as the host attaches it, with the adapter on.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SensorTest {
    val host = FlutterHost(RuntimeEnvironment.getApplication())
    val plugin = HmSensorFlativePlugin()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    val controller get() = HmBluetoothJni.controller!!
    val activeScans get() = shadowOf(adapter.bluetoothLeScanner).activeScans

    @Before
    fun attach() {
        plugin.onAttachedToEngine(host.binding)
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
    }

    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * What the native sensor core was told, since the last [clearNative].
     */
    fun native(): List<String> = ShadowLog.getLogsForTag("hmsensor").map { it.msg }

    /**
     * Clears the logs of every tag, not only hmsensor.
     */
    fun clearNative() = ShadowLog.clear()

    /**
     * The native core asks to connect, [sensor] advertises, and the app connects to it.
     */
    fun connect(sensor: LanviToPeripheral) {
        HmBluetoothJni.connect()
        // advertise reaches only scan callbacks already registered on the shadow scanner, so the
        // looper runs first to let the connect request take effect.
        idle(500)
        sensor.advertise()
        idle(300)
    }
}
