/*
 * Gson model of one catalog page of awards. The next_cursor and has_more fields map from
 * snake_case JSON keys.
 */
package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

data class CatalogPageResponse(
    val items: List<AwardResponse> = emptyList(),
    val total: Int = 0,
    val limit: Int = 25,
    @SerializedName("next_cursor") val nextCursor: Int? = null,
    @SerializedName("has_more") val hasMore: Boolean = false,
    val etag: String? = null,
)
