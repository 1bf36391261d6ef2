/*
 * Sorts items by AwardResponse id; each argument is cast, so other types throw ClassCastException.
 */
package com.example.poc_android_app

import java.util.Comparator

import kotlin.comparisons.compareValues

private class AwardIdComparator2<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as AwardResponse).id, (b as AwardResponse).id)
}
