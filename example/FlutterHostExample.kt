/*
 * Runs the three plugins end to end in one test. It attaches them to a FlutterHost, drives their
 * channels, and plays a Bluetooth sensor against the native core. Each step prints its title and
 * any answer. It then prints only the native log lines that are new since the previous step, so
 * the output reads as a trace in call order. Each step idles the main looper so that delayed scans
 * and timeouts fire before the next step begins.
 */
package lv.lanvito

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import lv.lanvito.hm_handerer_flative.HmHandererFlativePlugin
import lv.lanvito.hm_logger_flative.HmLoggerFlativePlugin
import lv.lanvito.hm_sensor_flative.HmBluetoothJni
import lv.lanvito.hm_sensor_flative.HmSensorFlativePlugin
import lv.lanvito.peripheral.LanviToPeripheral
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The example: does the engine's part for the three plugins, as a Flutter app would, and prints each
 * answer and what the native stand-ins report. Started on its own, as README.md says.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHostExample {
    /**
     * Log tags of the native libraries; entries under other tags are not printed.
     */
    private val nativeTags = setOf("hmlogger", "hmsensor", "hmhanderer")
    /**
     * How many log entries earlier steps have already seen; step prints only the entries after
     * this index.
     */
    private var printed = 0

    private fun step(title: String, action: () -> Any? = { null }) {
        println("== $title")
        // Attach calls return Unit, and a Unit or null result prints no answer line.
        action()?.takeIf { it != Unit }?.let { println("   answer: $it") }
        // Runs main-looper tasks due within 600 ms, which is long enough for the 500 ms scan delay
        // seen in the sensor tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // Lets the hand view's render thread draw what changed.
        Thread.sleep(50)
        val logs = ShadowLog.getLogs()
        logs.drop(printed).filter { it.tag in nativeTags }.forEach { println("   ${it.tag}: ${it.msg}") }
        printed = logs.size
    }

    @Test
    fun run() {
        val host = FlutterHost(RuntimeEnvironment.getApplication())
        val sensorPlugin = HmSensorFlativePlugin()
        step("attach hm_logger_flative") { HmLoggerFlativePlugin().onAttachedToEngine(host.binding) }
        step("attach hm_sensor_flative") { sensorPlugin.onAttachedToEngine(host.binding) }
        step("attach hm_sensor_flative to the activity") {
            // Attaching to the activity gives the native side its Bluetooth controller, and the
            // Bluetooth steps below need it.
            sensorPlugin.onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))
        }
        for (channel in listOf("hm_logger_flative", "hm_sensor_flative")) {
            step("$channel: getPlatformVersion") { host.call(channel, "getPlatformVersion") }
            step("$channel: unknownMethod") { host.call(channel, "unknownMethod") }
        }

        // The adapter must be on before connect; otherwise the core only reports status 3 and does
        // not scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        val sensor = LanviToPeripheral("LanviTo HW4")
        step("native core: connect") { HmBluetoothJni.connect() }
        step("\"LanviTo HW4\" advertises; the app connects") { sensor.advertise() }
        step("the sensor notifies 0a0b0c") { sensor.notify(byteArrayOf(10, 11, 12)) }
        step("native core: writeWithoutResponse 0102") {
            HmBluetoothJni.writeWithoutResponse(byteArrayOf(1, 2))
            "the sensor received " + sensor.characteristic(LanviToPeripheral.MODERN)!!.value.joinToString("") { "%02x".format(it) }
        }
        step("native core: requestRssi") { HmBluetoothJni.requestRssi() }
        step("native core: disconnect") { HmBluetoothJni.disconnect() }

        val handerer = "hm_handerer_flative"
        HmHandererFlativePlugin().onAttachedToEngine(host.binding)
        step("$handerer: create") { host.call(handerer, "create", mapOf("width" to 640, "height" to 480, "assetsPath" to "/assets/hand")) }
        step("$handerer: resize") { host.call(handerer, "resize", mapOf("width" to 320, "height" to 240)) }
        step("$handerer: pan") { host.call(handerer, "pan", mapOf("x" to 1.5, "y" to -2.0)) }
        // A 90 degree turn about z. The parts are Doubles, as Dart sends them, and the plugin
        // turns them into Float.
        val quaternion = mapOf("x" to 0.0, "y" to 0.0, "z" to 0.7071, "w" to 0.7071)
        step("$handerer: setPalmRotation") { host.call(handerer, "setPalmRotation", quaternion) }
        step("$handerer: setLowerArmRotation") { host.call(handerer, "setLowerArmRotation", quaternion) }
        step("$handerer: setCurrentHand") { host.call(handerer, "setCurrentHand", mapOf("isRightHand" to true)) }
        step("$handerer: setCameraPosition") { host.call(handerer, "setCameraPosition", mapOf("x" to 0.0, "y" to 1.0, "z" to 5.0)) }
        // Clears the interactor, so later calls on this channel do nothing until create runs
        // again.
        step("$handerer: dispose") { host.call(handerer, "dispose") }
    }
}
