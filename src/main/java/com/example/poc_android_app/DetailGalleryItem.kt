/*
 * One gallery entry; hdModel and thumbModel fall back to model when omitted.
 */
package com.example.poc_android_app

data class DetailGalleryItem(
    val model: Any, 
    val label: String,
    val hdModel: Any = model,
    val fallbackDrawableRes: Int = 0,
    val thumbModel: Any = model
)
