package com.example.poc_android_app

import android.view.HapticFeedbackConstants
import android.view.View

object HapticManager {
    /** The view of the screen on show; set by the screen's route. */
    var view: View? = null

    fun tick() {
        view?.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }
}
