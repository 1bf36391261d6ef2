/*
 * Orders award images by ascending sortOrder.
 */
package com.example.poc_android_app

import kotlin.comparisons.compareValues

/** Vergleicht Award-Bilder aufsteigend nach sortOrder. */
class AwardImageSortOrderComparator : Comparator<AwardImageResponse> {
    /**
     * If sortOrder can be null, compareValues ranks null before any value.
     */
    override fun compare(a: AwardImageResponse, b: AwardImageResponse): Int = compareValues(a.sortOrder, b.sortOrder)
}
