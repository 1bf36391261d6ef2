package com.example.poc_android_app

import androidx.compose.foundation.pager.PagerState

/** Scrollt den Hero-Pager animiert zur Seite idx. */
internal suspend fun animateHeroPagerToIndex(heroPagerState: PagerState, idx: Int) {
    // Suspends until the animation ends; another scroll on this state cancels it.
    heroPagerState.animateScrollToPage(idx)
}
