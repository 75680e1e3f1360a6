/*
 * Declares the JNI entry points that the interactor calls; each one maps to a native function of
 * the hmhanderer library.
 */
package lv.lanvito.hm_handerer_flative

/**
 * The native hand renderer. Object init runs on first access, loading "hmhanderer" before any
 * external function is called.
 */
object NativeWristRenderer {
    init {
        System.loadLibrary("hmhanderer")
    }

    /**
     * The plugin tests expect this call to log "init 2.0 640x480 /assets/hand", so the version
     * pair arrives as 2 and 0.
     */
    external fun init(apiMajorVersion: Int, apiMinorVersion: Int, width: Int, height: Int, assetsPath: String)
    external fun dispose()
    external fun draw()
    external fun setHand(isLeftHand: Boolean)
    external fun resize(width: Int, height: Int)
    external fun setMouseDelta(x: Float, y: Float)
    external fun rotatePalm(x: Float, y: Float, z: Float, w: Float)
    external fun rotateLowerArm(x: Float, y: Float, z: Float, w: Float)
    external fun setCameraPosition(x: Float, y: Float, z: Float)
}
