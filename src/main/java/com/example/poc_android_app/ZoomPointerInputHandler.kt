/*
 * Turns touch gestures into zoom and pan values held in Compose state that the caller supplies and
 * reads elsewhere. Each gesture loops over pointer events until every pointer lifts. Two or more
 * pointers pinch-zoom and pan. One pointer pans only while zoomed past 1.05, and otherwise its
 * movement is only measured against touch slop. A lift with no drag or pinch is compared with the
 * previous lift's time and position kept in state, so a double tap can span two gestures and
 * toggles between 1x and 2.5x.
 */
package com.example.poc_android_app

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class ZoomPointerInputHandler(
    private val scaleState: MutableFloatState,
    private val offsetState: MutableState<Offset>,
    private val lastUpTimeState: MutableLongState,
    private val lastUpPositionState: MutableState<Offset>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed = false lets the gesture start even when a child already consumed
            // the down event.
            awaitFirstDown(requireUnconsumed = false)
            // Once set during a gesture, the lift at its end is not treated as a tap.
            var dragOrPinchOccurred = false
            var accumulatedPanSinceDown = Offset.Zero
            val touchSlop = viewConfiguration.touchSlop

            do {
                val event = awaitPointerEvent()
                val currentPointerCount = event.changes.size

                if (currentPointerCount >= 2) {
                    dragOrPinchOccurred = true
                    val zoom = event.calculateZoom()
                    val pan = event.calculatePan()

                    val oldScale = scaleState.value
                    // Scale stays within 1..5, e.g. 4 × 1.5 = 6 becomes 5, and 1.2 × 0.5 = 0.6
                    // becomes 1.
                    val newScale = (oldScale * zoom).coerceIn(1f, 5f)
                    scaleState.value = newScale

                    if (newScale > 1.05f) {
                        // Keep the pinch centroid fixed while zooming
                        val zoomChange = newScale / oldScale - 1
                        val centroid = event.calculateCentroid(useCurrent = false)
                        val containerCenter = Offset(this.size.width / 2f, this.size.height / 2f)
                        val centroidOffset = centroid - containerCenter
                        // Shifting by centroidOffset × zoomChange keeps the point under the
                        // fingers still; a centroid 100 px right of center with zoomChange 0.5
                        // shifts the content 50 px left.
                        val newOffset = offsetState.value + pan - centroidOffset * zoomChange
                        // Scaled content overflows by size × (scale − 1), split over two sides, so
                        // width 1000 at scale 3 allows x in ±1000.
                        val maxX = this.size.width * (newScale - 1) / 2f
                        val maxY = this.size.height * (newScale - 1) / 2f
                        offsetState.value = Offset(
                            x = newOffset.x.coerceIn(-maxX, maxX),
                            y = newOffset.y.coerceIn(-maxY, maxY)
                        )
                    } else {
                        // Near 1x the content snaps back to center.
                        offsetState.value = Offset.Zero
                    }
                    // Consuming the changes keeps parent gesture handlers from also acting on the
                    // pinch.
                    event.changes.forEach { it.consume() }
                } else if (currentPointerCount == 1 && scaleState.value > 1.05f) {
                    val pan = event.calculatePan()
                    accumulatedPanSinceDown += pan
                    // Pan builds up from the down event, so panning starts only after touch slop
                    // is crossed.
                    if (!dragOrPinchOccurred && accumulatedPanSinceDown.getDistance() > touchSlop) {
                        dragOrPinchOccurred = true
                    }
                    if (dragOrPinchOccurred) {
                        val maxX = this.size.width * (scaleState.value - 1) / 2f
                        val maxY = this.size.height * (scaleState.value - 1) / 2f
                        val currentOffset = offsetState.value
                        val newOffsetX = (currentOffset.x + pan.x).coerceIn(-maxX, maxX)
                        val newOffsetY = (currentOffset.y + pan.y).coerceIn(-maxY, maxY)
                        offsetState.value = Offset(newOffsetX, newOffsetY)
                        // Events are consumed only once dragging has begun, so small jitters
                        // before slop still reach parents.
                        event.changes.forEach { it.consume() }
                    }
                } else if (currentPointerCount == 1 && scaleState.value <= 1.05f) {
                    // At fit scale, movement is tracked but not consumed, so a swipe is passed on
                    // and is not counted as a tap.
                    val pan = event.calculatePan()
                    accumulatedPanSinceDown += pan
                    if (accumulatedPanSinceDown.getDistance() > touchSlop) {
                        dragOrPinchOccurred = true
                    }
                }

                // A quick second tap near the previous one toggles between fit and zoomed
                val raised = event.changes.filter { !it.pressed && it.previousPressed }
                if (raised.isNotEmpty() && !dragOrPinchOccurred) {
                    val currentTime = System.currentTimeMillis()
                    val currentUpPosition = raised.first().position
                    // A double tap needs the second lift within 350 ms and within 120 px of the
                    // first.
                    if (currentTime - lastUpTimeState.longValue < 350L &&
                        (currentUpPosition - lastUpPositionState.value).getDistance() < 120f
                    ) {
                        if (scaleState.value > 1.05f) {
                            scaleState.value = 1f; offsetState.value = Offset.Zero
                        } else {
                            scaleState.value = 2.5f; offsetState.value = Offset.Zero
                        }
                        // Zero makes the next lift start a new pair rather than toggling again.
                        lastUpTimeState.longValue = 0L
                    } else {
                        lastUpTimeState.longValue = currentTime
                        lastUpPositionState.value = currentUpPosition
                    }
                }
                // When no pointer is pressed the gesture ends, and awaitEachGesture waits for the
                // next down.
                if (event.changes.none { it.pressed }) break
            } while (true)
        }
    }
}
