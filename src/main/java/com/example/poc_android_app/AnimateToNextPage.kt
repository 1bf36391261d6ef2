/*
 * Animates the pager one page past its current page.
 */
package com.example.poc_android_app

import androidx.compose.foundation.pager.PagerState

suspend fun animateToNextPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
