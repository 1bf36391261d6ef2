package com.example.poc_android_app

/** Default content type for lazy list items: always null. */
object AwardsListDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items in one content type.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") it: Any?): Nothing? = null
}
