package com.example.poc_android_app

import com.google.gson.annotations.SerializedName

/** The local vault entries of one collector, sent to POST api/v1/vault/sync. */
data class VaultSyncPayload(
    @SerializedName("collector_id") val collectorId: String,
    val items: List<VaultItemUpsertPayload>
)
