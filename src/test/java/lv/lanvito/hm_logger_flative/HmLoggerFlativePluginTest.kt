/*
 * Checks the logger plugin. Attaching creates lib_logs under the app's files directory and hands
 * that path, with its trailing slash, to the native logger. The channel answers only
 * getPlatformVersion, and nothing once detached.
 */
package lv.lanvito.hm_logger_flative

import android.os.Build
import org.robolectric.RuntimeEnvironment
import lv.lanvito.FlutterHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HmLoggerFlativePluginTest {
    private val host = FlutterHost(RuntimeEnvironment.getApplication())
    private val plugin = HmLoggerFlativePlugin()

    @Test
    fun attachCreatesLogDirectoryAndGivesItToNativeLogger() {
        plugin.onAttachedToEngine(host.binding)

        val path = "${host.binding.applicationContext.filesDir.path}/lib_logs/"
        assertTrue(File(path).isDirectory)
        // This must be the native logger's only call at attach; any other hmlogger entry fails the
        // test.
        assertEquals(listOf("initializePath $path"), ShadowLog.getLogsForTag("hmlogger").map { it.msg })
    }

    @Test
    fun channelAnswersPlatformVersionOnlyUntilDetach() {
        plugin.onAttachedToEngine(host.binding)

        assertEquals("Android ${Build.VERSION.RELEASE}", host.call("hm_logger_flative", "getPlatformVersion"))
        assertEquals(FlutterHost.NOT_IMPLEMENTED, host.call("hm_logger_flative", "log"))
        plugin.onDetachedFromEngine(host.binding)
        // After detach the handler is gone, so the host gets notImplemented.
        assertEquals(FlutterHost.NOT_IMPLEMENTED, host.call("hm_logger_flative", "getPlatformVersion"))
    }
}
