package com.example.poc_android_app

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Setzt Zoom und Verschiebung zurück, sobald die Seite nicht mehr aktiv ist. */
internal fun resetZoomOnPageChange(
    pagerState: PagerState,
    page: Int,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) {
    // Only pages that are not current are reset, so the visible page keeps its zoom; returning to
    // a page shows it at scale 1 with no offset.
    if (pagerState.currentPage != page) {
        scale.floatValue = 1f
        offset.value = Offset.Zero
    }
}
