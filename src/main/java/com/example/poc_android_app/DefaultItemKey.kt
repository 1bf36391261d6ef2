/*
 * A key function that returns null for every item.
 */
package com.example.poc_android_app

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
