/*
 * Animates a pager to a page index from a coroutine.
 */
package com.example.poc_android_app

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPage(pagerState: PagerState, idx: Int){
    pagerState.animateScrollToPage(idx)

}
