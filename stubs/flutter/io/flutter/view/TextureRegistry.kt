// Stand-in for the Flutter engine's texture registry (no registry here serves the embedding): each
// entry wraps a real SurfaceTexture under its own id, and stays registered until it is released.
package io.flutter.view

import android.graphics.SurfaceTexture

class TextureRegistry {
    private var nextId = 0L
    val entries = mutableMapOf<Long, SurfaceTextureEntry>()

    fun createSurfaceTexture(): SurfaceTextureEntry =
            SurfaceTextureEntry(nextId++, SurfaceTexture(0)).also { entries[it.id()] = it }

    inner class SurfaceTextureEntry(private val id: Long, private val texture: SurfaceTexture) {
        fun surfaceTexture(): SurfaceTexture? = texture
        fun id(): Long = id

        fun release() {
            entries.remove(id)
            texture.release()
        }
    }
}
