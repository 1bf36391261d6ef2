/*
 * Orders map entries by the declaration order of their ScanPhotoSlotType key and ignores values.
 */
package com.example.poc_android_app

import java.util.Comparator

import kotlin.comparisons.compareValues

class SlotOrdinalComparator : Comparator<Map.Entry<ScanPhotoSlotType, *>> {
    override fun compare(a: Map.Entry<ScanPhotoSlotType, *>, b: Map.Entry<ScanPhotoSlotType, *>): Int {
        return compareValues(a.key.ordinal, b.key.ordinal)
    }
}
