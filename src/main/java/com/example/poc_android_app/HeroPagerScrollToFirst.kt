package com.example.poc_android_app

import androidx.compose.foundation.pager.PagerState

/** Springt im Hero-Pager auf die erste Seite, sofern Bilder vorhanden sind. */
internal suspend fun scrollHeroPagerToFirstIfNeeded(heroPagerState: PagerState, galleryItems: List<DetailGalleryItem>) {
    // Skips the jump when already on page 0 or when there are no images.
    if (heroPagerState.currentPage != 0 && galleryItems.isNotEmpty()) {
        heroPagerState.scrollToPage(0)
    }
}
