/*
 * Estimates camera frame quality and reports it through a callback. Each accepted frame samples a
 * 24x24 grid from the centre of the first image plane, read as luma. The edge score and luma range
 * of that grid decide whether an object sits in the reticle. The grid is also compared with the
 * previous frame's grid to decide steadiness. The previous grid is the only state carried between
 * frames, so the first analysed frame always reads as unsteady.
 */
package com.example.poc_android_app

import android.util.Log

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Lightweight on-device quality gates (no extra ML dependency):
 * - Contrast gate: edge score + luma range (object likely present)
 * - Motion gate: frame delta (hand steadiness)
 */
class SmartFrameLockAnalyzer(
    private val onDiagnosticsUpdated: (FrameLockDiagnostics) -> Unit
) : ImageAnalysis.Analyzer {

    /**
     * Grid from the last analysed frame; while it is null, motion falls back to the 99 sentinel.
     */
    private var previousGrid: IntArray? = null
    /**
     * Wall-clock time of the last accepted frame, used for the 95 ms throttle.
     */
    private var lastAnalysisTimestamp: Long = 0L

    override fun analyze(image: ImageProxy) {
        val now = System.currentTimeMillis()
        // Throttle analysis to ~10fps to keep UI smooth.
        if (now - lastAnalysisTimestamp < 95L) {
            // Skipped frames must still be closed, or CameraX stops delivering new images.
            image.close()
            return
        }
        lastAnalysisTimestamp = now

        try {
            val plane = image.planes.firstOrNull() ?: run {
                image.close()
                return
            }

            val buffer = plane.buffer
            val rowStride = plane.rowStride
            val pixelStride = plane.pixelStride
            val width = image.width
            val height = image.height

            // Sample in the frame-lock-box ROI only.
            val left = (width * 0.26f).toInt()
            val right = (width * 0.74f).toInt()
            val top = (height * 0.26f).toInt()
            val bottom = (height * 0.74f).toInt()

            // Both sizes are clamped to at least 1. For example, width 640 gives left 166, right
            // 473 and roiWidth 307.
            val roiWidth = (right - left).coerceAtLeast(1)
            val roiHeight = (bottom - top).coerceAtLeast(1)

            val gridW = 24
            val gridH = 24
            val currentGrid = IntArray(gridW * gridH)

            var totalEdge = 0L
            var edgeCount = 0
            var minLuma = 255
            var maxLuma = 0

            for (gy in 0 until gridH) {
                // Integer steps spread 24 samples across the ROI; with roiHeight 307, row gy=1
                // sits at top+12.
                val y = top + (gy * roiHeight / gridH)
                for (gx in 0 until gridW) {
                    val x = left + (gx * roiWidth / gridW)
                    // Byte offset of the sample, honouring row padding and pixel spacing.
                    val index = (y * rowStride) + (x * pixelStride)
                    // Offsets outside the buffer read as mid-grey 128 instead of throwing.
                    val luma = if (index in 0 until buffer.limit()) {
                        buffer.get(index).toInt() and 0xFF
                    } else {
                        128
                    }
                    currentGrid[gy * gridW + gx] = luma
                    minLuma = min(minLuma, luma)
                    maxLuma = max(maxLuma, luma)

                    // Each sample is compared with its left and upper neighbours, so a 24x24 grid
                    // yields 2*23*24 = 1104 differences.
                    if (gx > 0) {
                        val leftLuma = currentGrid[gy * gridW + (gx - 1)]
                        totalEdge += abs(luma - leftLuma)
                        edgeCount++
                    }
                    if (gy > 0) {
                        val up = currentGrid[(gy - 1) * gridW + gx]
                        totalEdge += abs(luma - up)
                        edgeCount++
                    }
                }
            }

            // Mean absolute neighbour difference serves as a rough contrast measure.
            val edgeScore = if (edgeCount > 0) totalEdge.toFloat() / edgeCount.toFloat() else 0f
            val lumaRange = maxLuma - minLuma

            val prevGrid = previousGrid
            // Mean absolute per-cell change since the last frame; without a comparable previous
            // grid, 99 marks the frame unsteady.
            val motionDelta = if (prevGrid != null && prevGrid.size == currentGrid.size) {
                var deltaSum = 0L
                for (i in currentGrid.indices) {
                    deltaSum += abs(currentGrid[i] - prevGrid[i])
                }
                deltaSum.toFloat() / currentGrid.size.toFloat()
            } else {
                99f
            }

            // Stored before the gates so the next frame compares against this one.
            previousGrid = currentGrid

            // Contrast and luma spread must both pass for an object to count as present.
            val hasObject = edgeScore >= 9.2f && lumaRange >= 48
            val isSteady = motionDelta <= 4.5f

            onDiagnosticsUpdated(
                FrameLockDiagnostics(
                    hasObjectInReticle = hasObject,
                    isSteady = isSteady,
                    edgeScore = edgeScore,
                    motionDelta = motionDelta
                )
            )
        } catch (e: Exception) {
            // Never crash camera pipeline for heuristic failures.
            Log.w("SmartFrameLock", "Frame analysis error", e)
        } finally {
            // Closing in finally releases the frame on both the success and failure paths.
            image.close()
        }
    }
}
