/*
 * Turns an item key function into an index lookup over the given list.
 */
package com.example.poc_android_app

class IndexedItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
