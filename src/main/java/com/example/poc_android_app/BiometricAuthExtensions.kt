/*
 * Walks a Context's ContextWrapper chain through baseContext until it meets a FragmentActivity,
 * returning null if the chain ends first; JvmName makes Java callers see BiometricAuthManagerKt.
 */
@file:JvmName("BiometricAuthManagerKt")

package com.example.poc_android_app

import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.FragmentActivity

/**
 * Hilfsfunktion zur sicheren Extraktion der FragmentActivity aus einem Context.
 */
fun Context.findFragmentActivity(): FragmentActivity? {
    var context = this
    while (context is ContextWrapper) {
        if (context is FragmentActivity) return context
        context = context.baseContext
    }
    return null
}
