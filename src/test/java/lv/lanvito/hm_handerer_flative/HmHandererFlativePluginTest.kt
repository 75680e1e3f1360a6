/*
 * Checks the hand plugin against the renderer's log under the tag hmhanderer. Each test first
 * creates a 640x480 view and waits for its first draw. Afterwards it disposes the view and waits
 * for the renderer's dispose. Drawing runs on a render thread, so the tests poll the log with
 * await. They count draw entries to see that each change causes exactly one redraw.
 */
package lv.lanvito.hm_handerer_flative

import lv.lanvito.FlutterHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HmHandererFlativePluginTest {
    private val host = FlutterHost(RuntimeEnvironment.getApplication())
    private val channel = "hm_handerer_flative"
    /**
     * Holds what create answered; it must equal the one texture id in the registry.
     */
    private var textureId: Any? = null

    private fun renderer(): List<String> = ShadowLog.getLogsForTag("hmhanderer").map { it.msg }
    private fun draws() = renderer().count { it == "draw" }

    /**
     * Waits, up to 5 s, for the render thread.
     */
    private fun await(condition: () -> Boolean) {
        // Sets a deadline 5000 ms ahead and polls every 5 ms. The final assert makes a timeout
        // fail the test.
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(5)
        assertTrue(condition())
    }

    @Before
    fun createHandView() {
        HmHandererFlativePlugin().onAttachedToEngine(host.binding)
        textureId = host.call(channel, "create", mapOf("width" to 640, "height" to 480, "assetsPath" to "/assets/hand"))
        await { draws() == 1 }
    }

    @After
    fun disposeHandView() {
        host.call(channel, "dispose")
        await { "dispose" in renderer() }
    }

    @Test
    fun createAnswersTextureIdAndInitialisesRenderer() {
        assertEquals(host.textures.entries.keys.single(), textureId)
        assertEquals("init 2.0 640x480 /assets/hand", renderer().first())
    }

    @Test
    fun renderLoopDrawsOnlyWhenDirtyAndSetsHandOnRenderThread() {
        // Gives an idle render loop time to draw again; a count still at 1 shows it draws only
        // after a change.
        Thread.sleep(50)
        assertEquals(1, draws())
        host.call(channel, "setCurrentHand", mapOf("isRightHand" to true))
        await { draws() == 2 }
        host.call(channel, "setCurrentHand", mapOf("isRightHand" to false))
        await { draws() == 3 }
        assertEquals(listOf("setHand right", "draw", "setHand left", "draw"), renderer().takeLast(4))
    }

    @Test
    fun eachControlReachesRendererAndRedraws() {
        val quaternion = mapOf("x" to 0.0, "y" to 0.5, "z" to 0.0, "w" to 1.0)
        val controls = listOf(
                Triple("resize", mapOf("width" to 320, "height" to 240), "resize 320x240"),
                Triple("pan", mapOf("x" to 1.5, "y" to -2.0), "setMouseDelta 1.5 -2"),
                Triple("setPalmRotation", quaternion, "rotatePalm 0 0.5 0 1"),
                Triple("setLowerArmRotation", quaternion, "rotateLowerArm 0 0.5 0 1"),
                Triple("setCameraPosition", mapOf("x" to 0.0, "y" to 1.0, "z" to 5.0), "setCameraPosition 0 1 5"))
        for ((index, control) in controls.withIndex()) {
            val (method, arguments, report) = control
            assertEquals(null, host.call(channel, method, arguments))
            // After the create draw, the control at index i brings the count to i + 2; for
            // example, resize at index 0 brings it to 2.
            await { draws() == index + 2 }
            assertEquals(listOf(report, "draw"), renderer().takeLast(2))
        }
        assertEquals(FlutterHost.NOT_IMPLEMENTED, host.call(channel, "rotate"))
    }

    @Test
    fun disposeReleasesTextureThenDisposesRendererOnRenderThread() {
        host.call(channel, "dispose")
        // The texture is released at once on the calling thread, while the renderer's dispose
        // follows later on the render thread.
        assertTrue(host.textures.entries.isEmpty())
        await { "dispose" in renderer() }
        // A control after dispose must not reach the renderer: the log still ends with draw and
        // dispose.
        host.call(channel, "pan", mapOf("x" to 1.0, "y" to 1.0))
        Thread.sleep(50)
        assertEquals(listOf("draw", "dispose"), renderer().takeLast(2))
    }
}
