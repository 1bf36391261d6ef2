package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

/** One vault entry as sent to the server (PUT api/v1/vault/items and inside the sync). */
data class VaultItemUpsertPayload(
    @SerializedName("collector_id") val collectorId: String,
    @SerializedName("award_id") val awardId: Int,
    @SerializedName("variant_id") val variantId: Int? = null,
    @SerializedName("maker_slug") val makerSlug: String? = null,
    @SerializedName("catalog_no") val catalogNo: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("variant_name") val variantName: String? = null,
    val condition: String = "worn",
    @SerializedName("purchase_price_eur") val purchasePriceEur: Double? = null,
    val notes: String = "",
    @SerializedName("added_at") val addedAt: String? = null
)
