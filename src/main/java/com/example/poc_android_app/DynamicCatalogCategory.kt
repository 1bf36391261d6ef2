/*
 * A catalog category with its label, variant count and Compose icon.
 */
package com.example.poc_android_app

import androidx.compose.ui.graphics.vector.ImageVector

data class DynamicCatalogCategory(
    val id: String,
    val label: String,
    val variantCount: Int,
    val icon: ImageVector
)
