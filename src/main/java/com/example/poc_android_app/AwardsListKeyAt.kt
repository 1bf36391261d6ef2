package com.example.poc_android_app

/** Maps a lazy list index to the key of the item at that index. */
class AwardsListKeyAt(private val key: (AwardResponse) -> Any?, private val items: List<AwardResponse>) : (Int) -> Any? {
    /**
     * idx must lie within items, or items[idx] throws IndexOutOfBoundsException.
     */
    override fun invoke(idx: Int): Any? = key(items[idx])
}
