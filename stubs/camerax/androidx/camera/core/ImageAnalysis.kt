// Stand-in for the camera library (androidx.camera:camera-core), which is not served here: only the
// members that the app calls (SmartFrameLockAnalyzer.kt), under the library's own package name.
package androidx.camera.core

class ImageAnalysis private constructor() {
    /** Receives one camera frame at a time; the analyzer must close it. */
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }
}
