/*
 * Drives the native renderer on its own thread and draws into a Flutter SurfaceTexture through
 * EGL. The constructor first clears the texture with a throwaway EGL context, then starts the
 * thread and blocks for up to five seconds while that thread builds its own context and
 * initializes NativeWristRenderer. Most setters forward input to NativeWristRenderer on the
 * caller's thread and raise the shared dirty flag; setCurrentHand only records the choice, and the
 * loop applies it. The loop redraws only when the flag is set and aims for about 8 ms per
 * iteration. After dispose clears running, the thread leaves the loop and tears down the renderer
 * and EGL.
 */
package lv.lanvito.hm_handerer_flative

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.opengl.GLUtils
import android.util.Log
import io.flutter.view.TextureRegistry
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

class OpenGLInteractor(
    textureEntry: TextureRegistry.SurfaceTextureEntry,
    private val width: Int,
    private val height: Int,
    private val assetsPath: String
) : Runnable {

    private val LOG_TAG = "OpenGLInteractor"

    var texture: SurfaceTexture
    val textureEntry: TextureRegistry.SurfaceTextureEntry
    /**
     * Starts true so the first loop iteration draws. Setters on other threads set it, and draw
     * clears it.
     */
    var dirty = AtomicBoolean(true)

    private lateinit var eglDisplay: EGLDisplay
    private lateinit var eglContext: EGLContext
    private lateinit var eglSurface: EGLSurface

    private var apiMajorVersion: Int = 0
    private var apiMinorVersion: Int = 0

    /**
     * Written by the caller's thread; rendererHandIsRight is written only by the render thread,
     * and the loop calls setHand whenever the two differ.
     */
    private var currentHandIsRight = false
    private var rendererHandIsRight = false

    /**
     * Set by the render thread in setup just before it signals initCondition, which the
     * constructor waits on.
     */
    private var isInitialized = false
    private val initLock = ReentrantLock()
    private val initCondition: Condition = initLock.newCondition()

    private var running = true

    init {
        this.textureEntry = textureEntry
        texture = textureEntry.surfaceTexture()!!
        texture.setDefaultBufferSize(width, height)

        this.clearSurface(this.texture)

        // The thread runs run() below, so all EGL and renderer work after clearSurface happens on
        // it.
        val thread = Thread(null, this, "OpenGLInteractor")
        thread.start()

        Log.d(LOG_TAG, "Awaiting init condition");

        if (!isInitialized) {
            // 5000 ms expressed in nanoseconds (5,000,000,000). If the wait times out, the
            // constructor returns anyway while setup may still be running.
            val nanos = 5000L * 1000000

            run {
                initLock.lock()
                try {
                    // Checked again under the lock, so a signal sent after the first check is not
                    // waited for.
                    if (!isInitialized) initCondition.awaitNanos(nanos)
                } finally {
                    initLock.unlock()
                }
            }
        }

        Log.d(LOG_TAG, "init finish")
    }

    /**
     * Runs on the constructor's thread with a temporary display, context and surface, all
     * destroyed before returning. The texture therefore holds one fully transparent frame before
     * the render thread draws.
     */
    private fun clearSurface(surfaceTexture: SurfaceTexture) {
        val eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        EGL14.eglInitialize(eglDisplay, null, 0, null, 0)

        val configAttributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_NONE
        )

        val eglConfigs = arrayOfNulls<EGLConfig>(1)
        // Asks for at most one config and ignores the match count, so the first match is used.
        EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, eglConfigs, 0, 1, IntArray(1), 0)
        val eglConfig = eglConfigs[0]

        val eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)

        val eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceTexture, intArrayOf(EGL14.EGL_NONE), 0)

        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)

        GLES20.glClearColor(0f, 0f, 0f, 0f) // Prefer full transparency
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        // The swap publishes the cleared buffer to the SurfaceTexture before the surface is
        // destroyed.
        EGL14.eglSwapBuffers(eglDisplay, eglSurface)
        EGL14.eglDestroySurface(eglDisplay, eglSurface)
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroyContext(eglDisplay, eglContext)
        EGL14.eglTerminate(eglDisplay)
    }

    /**
     * initGL must come first, because it makes the context current on this thread before
     * setupRenderer calls into the native renderer.
     */
    private fun setup() {
        this.initGL()
        this.setupRenderer()

        Log.d(LOG_TAG, "Setup signalling completion")

        run {
            Log.d(LOG_TAG, "Setup lock");
            // Set before the lock is taken. The constructor rechecks it under the lock, so a wait
            // that starts after this signal is skipped.
            isInitialized = true
            initLock.lock()
            try {
                initCondition.signalAll()
            } finally {
                initLock.unlock()
            }
            Log.d(LOG_TAG, "Setup unlock");
        }
    }

    /**
     * Only stops the loop; the EGL and renderer teardown happens later on the render thread in
     * deinit.
     */
    fun dispose() {
        this.running = false
        textureEntry.release()
        texture.release()
    }

    /**
     * Runs on the render thread after the loop. The renderer is disposed while the context is
     * still current, and only then is the GL state torn down.
     */
    private fun deinit() {
        NativeWristRenderer.dispose()
        this.deinitGL()
    }

    private fun draw() {
        // The flag is cleared before drawing, so a setter that runs during the draw leaves it set
        // and the next iteration draws again.
        if (this.dirty.getAndSet(false)) {
            NativeWristRenderer.draw()

            // A failed swap is only logged, and the loop keeps running.
            if (!EGL14.eglSwapBuffers(this.eglDisplay, this.eglSurface)) {
                val error = EGL14.eglGetError()
                Log.d(LOG_TAG, error.toString())
            }
        }
    }

    override fun run() {
        this.setup()

        while (this.running) {
            val initialTime = System.currentTimeMillis()

            if (this.rendererHandIsRight != this.currentHandIsRight) {
                // The argument is the negation of the stored flag, used as it stands.
                NativeWristRenderer.setHand(!this.currentHandIsRight);
                this.rendererHandIsRight = this.currentHandIsRight
            }

            this.draw()

            // Timing
            val drawTime = System.currentTimeMillis() - initialTime
            // For example, a 3 ms iteration sleeps 5 ms. A 10 ms iteration gives a negative
            // sleepTime and does not sleep.
            val targetDrawingTime: Long = 8
            val sleepTime: Long = targetDrawingTime - drawTime
            if (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime)
                } catch (ignored: InterruptedException) {
                }
            }
        }

        this.deinit()
    }

    private fun initGL() {
        this.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (this.eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw RuntimeException("eglGetDisplay failed");
        }
        val version = IntArray(2);
        // The version EGL reports is read into version, but the API version passed to the renderer
        // is fixed at 2.0, matching the client version requested in createContext.
        if (!EGL14.eglInitialize(this.eglDisplay, version, 0, version, 1)) {
            throw RuntimeException("eglInitialize failed");
        }
        apiMajorVersion = 2
        apiMinorVersion = 0
        val eglConfig = this.chooseEglConfig();
        // The !! throws on the render thread if chooseEglConfig found no matching config.
        this.eglContext = createContext(this.eglDisplay, eglConfig!!);
        this.eglSurface = EGL14.eglCreateWindowSurface(this.eglDisplay, eglConfig, this.texture, intArrayOf(EGL14.EGL_NONE), 0);
        if (this.eglSurface == EGL14.EGL_NO_SURFACE) {
            throw RuntimeException("GL Error: " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
        }
        if (!EGL14.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext)) {
            throw RuntimeException("GL make current error: " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
        }
        Log.d(LOG_TAG, "OpenGL init OK.");
    }

    private fun createContext(eglDisplay: EGLDisplay, eglConfig: EGLConfig): EGLContext {
        val contextAttribs = intArrayOf(
            EGL14.EGL_CONTEXT_CLIENT_VERSION,
            2,
            EGL14.EGL_NONE
        )
        // EGL_NO_CONTEXT as the share argument means this context shares no objects with another
        // one.
        return EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
    }

    private fun chooseEglConfig(): EGLConfig? {
        val configsCount = IntArray(1);
        val configs = arrayOfNulls<EGLConfig?>(1);

        val configSpec = this.getConfig();
        if (!EGL14.eglChooseConfig(this.eglDisplay, configSpec, 0, configs, 0, 1, configsCount, 0)) {
            throw RuntimeException("Failed to choose config: " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
        }
        // Only one config was requested, so configs[0] is the sole candidate. Its depth size is
        // read only for the log.
        if (configsCount[0] > 0) {
            val value = IntArray(1);
            EGL14.eglGetConfigAttrib(this.eglDisplay, configs[0], EGL14.EGL_DEPTH_SIZE, value, 0)
            Log.d(LOG_TAG, "EGL Config Depth Size: ${value[0]}");
            return configs[0];
        }
        return null;
    }

    /**
     * Key/value pairs ending with EGL_NONE: 8-bit RGBA, 24-bit depth, no stencil, and one sample
     * buffer with 2 samples.
     */
    private fun getConfig(): IntArray {
        return intArrayOf(
            EGL14.EGL_CONFORMANT,
            EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_RENDERABLE_TYPE,
            EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_RED_SIZE,
            8,
            EGL14.EGL_GREEN_SIZE,
            8,
            EGL14.EGL_BLUE_SIZE,
            8,
            EGL14.EGL_ALPHA_SIZE,
            8,
            EGL14.EGL_DEPTH_SIZE,
            24,
            EGL14.EGL_STENCIL_SIZE,
            0,
            EGL14.EGL_SAMPLE_BUFFERS,
            1,
            EGL14.EGL_SAMPLES,
            2,
            EGL14.EGL_NONE
        );
    }

    private fun setupRenderer() {
        NativeWristRenderer.init(this.apiMajorVersion, this.apiMinorVersion, this.width, this.height, this.assetsPath)

        Log.i(LOG_TAG, "Init renderer with API ${this.apiMajorVersion}.${this.apiMinorVersion} ${this.width}x${this.height}")

        // Matches rendererHandIsRight's initial false, so the loop calls setHand only after
        // setCurrentHand(true).
        this.currentHandIsRight = false
    }

    private fun deinitGL() {
        EGL14.eglMakeCurrent(this.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(this.eglDisplay, this.eglSurface);
        EGL14.eglDestroyContext(this.eglDisplay, this.eglContext);
        EGL14.eglTerminate(this.eglDisplay);

        Log.d(LOG_TAG, "OpenGL deinit OK.");
    }

    /**
     * Runs on the caller's thread. It resizes the texture's buffer and the renderer, then forces a
     * redraw; the EGL surface itself is not recreated.
     */
    fun resize(width: Int, height: Int) {
        this.texture.setDefaultBufferSize(width, height)
        NativeWristRenderer.resize(width, height)
        this.dirty.set(true)
    }

    fun pan(x: Float, y: Float) {
        NativeWristRenderer.setMouseDelta(x, y)
        this.dirty.set(true)
    }

    fun setPalmRotation(x: Float, y: Float, z: Float, w: Float) {
        NativeWristRenderer.rotatePalm(x, y, z, w)
        this.dirty.set(true)
    }

    fun setLowerArmRotation(x: Float, y: Float, z: Float, w: Float) {
        NativeWristRenderer.rotateLowerArm(x, y, z, w)
        this.dirty.set(true)
    }

    /**
     * Does not call the renderer directly. The loop compares this value with rendererHandIsRight
     * and calls setHand on the render thread.
     */
    fun setCurrentHand(isRightHand: Boolean) {
        this.currentHandIsRight = isRightHand
        this.dirty.set(true)
    }

    fun setCameraPosition(x: Float, y: Float, z: Float) {
        NativeWristRenderer.setCameraPosition(x, y, z)
        this.dirty.set(true)
    }
}
