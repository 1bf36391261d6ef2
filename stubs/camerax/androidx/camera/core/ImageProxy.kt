// Stand-in for the camera library (androidx.camera:camera-core), which is not served here: only the
// members that the app calls (SmartFrameLockAnalyzer.kt), under the library's own package name.
package androidx.camera.core

import java.nio.ByteBuffer

/** One camera frame: its size and its pixel planes (plane 0 is luma). */
interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>

    override fun close()

    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
        val pixelStride: Int
    }
}
