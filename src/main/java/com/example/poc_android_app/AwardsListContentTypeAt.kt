package com.example.poc_android_app

/** Maps a lazy list index to the content type of the item at that index. */
class AwardsListContentTypeAt(private val contentType: (AwardResponse) -> Any?, private val items: List<AwardResponse>) : (Int) -> Any? {
    /**
     * The same bound applies: an idx outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
