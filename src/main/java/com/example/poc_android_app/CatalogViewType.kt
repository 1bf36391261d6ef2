/*
 * Names the four layouts in which the catalog can be shown.
 */
package com.example.poc_android_app

enum class CatalogViewType { LIST, GRID, MASONRY, CAROUSEL }
