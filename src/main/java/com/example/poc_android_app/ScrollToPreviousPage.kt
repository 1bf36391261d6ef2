/*
 * Animates a pager back one page from its current page.
 */
package com.example.poc_android_app

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPreviousPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage - 1)
}
