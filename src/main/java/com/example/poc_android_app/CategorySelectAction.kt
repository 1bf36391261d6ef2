/*
 * Selects a catalog category when invoked. It sets the shared Compose selection state and saves
 * the same id through CatalogPreferences.
 */
package com.example.poc_android_app

import android.content.Context

import androidx.compose.runtime.MutableState

internal class CategorySelectAction(
    private val cat: DynamicCatalogCategory,
    private val context: Context,
    private val selectedCategoryId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        selectedCategoryId.value = cat.id
        CatalogPreferences.saveCategoryId(context, cat.id)
    }
}
