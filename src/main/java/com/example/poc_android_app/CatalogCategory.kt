/*
 * Holds a catalog category's id, name string resource and icon.
 */
package com.example.poc_android_app

import androidx.compose.ui.graphics.vector.ImageVector

data class CatalogCategory(
    val id: String,
    val nameResId: Int,
    val icon: ImageVector
)
