/*
 * Keeps a collector's personal vault of awards as a JSON list in SharedPreferences and mirrors
 * each change to a backend. Every read goes through getEntries, which parses the stored JSON or,
 * when none exists, migrates the older comma-separated ID format. Every write goes through
 * saveEntries. toggleVariant, saveEntryDetails and removeEntry change the local list first, save
 * it, then start a background request whose failures are ignored, so the local list stays as saved
 * whatever the network does. syncWithCloud is the one suspending call: it pushes all local entries
 * and replaces the local list with the server's reply.
 */
package com.example.poc_android_app

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object PersonalVaultStore {
    private const val PREFS_NAME = "mildex_personal_vault_prefs"
    private const val KEY_ENTRIES_JSON = "vault_entries_v2_json"
    /**
     * These keys and the per-award prefixes below hold the older format: award IDs as one CSV
     * string, plus a price, condition and notes stored per award ID. getEntries reads them only
     * when no JSON list is stored.
     */
    private const val KEY_LEGACY_IDS = "saved_award_ids_csv"
    private const val KEY_PRICE_PREFIX = "price_eur_"
    private const val KEY_COND_PREFIX = "cond_"
    private const val KEY_NOTES_PREFIX = "notes_"

    private val gson = Gson()

    // Keyed by variant ID when one is set, otherwise by award ID
    fun buildEntryKey(awardId: Int, variantId: Int?): String {
        // Example: (5, 12) gives "v:12", while (5, null) and (5, 0) both give "a:5"; a variant ID
        // of zero or less counts as none.
        return if (variantId != null && variantId > 0) {
            "v:$variantId"
        } else {
            "a:$awardId"
        }
    }

    fun getEntries(context: Context): List<PersonalVaultEntry> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_ENTRIES_JSON, null)

        if (!json.isNullOrBlank()) {
            return try {
                val type = object : TypeToken<List<PersonalVaultEntry>>() {}.type
                val list: List<PersonalVaultEntry> = gson.fromJson(json, type) ?: emptyList()
                // The stored entryKey is ignored and rebuilt from the award and variant IDs, so
                // every returned key follows buildEntryKey.
                list.map { it.copy(entryKey = buildEntryKey(it.awardId, it.variantId)) }
            } catch (_: Exception) {
                // JSON that fails to parse yields an empty list, and the legacy keys are not read
                // in that case.
                emptyList()
            }
        }

        val legacyCsv = prefs.getString(KEY_LEGACY_IDS, "") ?: ""
        if (legacyCsv.isBlank()) return emptyList()

        // Example: "12, 7,x,12" becomes [12, 7]: blanks and non-numbers are dropped, and
        // duplicates keep their first position.
        val legacyIds = legacyCsv
            .split(",")
            .mapNotNull { it.trim().toIntOrNull() }
            .distinct()

        if (legacyIds.isEmpty()) return emptyList()

        val migrated = legacyIds.map { awardId ->
            val price = prefs.getInt(KEY_PRICE_PREFIX + awardId, -1)
            val condition = prefs.getString(KEY_COND_PREFIX + awardId, "worn") ?: "worn"
            val notes = prefs.getString(KEY_NOTES_PREFIX + awardId, "") ?: ""

            PersonalVaultEntry(
                entryKey = buildEntryKey(awardId, null),
                awardId = awardId,
                variantId = null,
                condition = condition,
                purchasePriceEur = if (price > 0) price else null,
                notes = notes
            )
        }

        // After this save, later reads take the JSON branch instead of migrating again.
        saveEntries(context, migrated)
        return migrated
    }

    /**
     * Each call reparses the stored JSON. An award saved under several variants appears once per
     * entry here.
     */
    fun getSavedIds(context: Context): List<Int> {
        return getEntries(context).map { it.awardId }
    }

    fun isSaved(context: Context, awardId: Int): Boolean {
        return getEntries(context).any { it.awardId == awardId }
    }

    // Matches by variant when both sides have one, otherwise by award
    fun isVariantSaved(context: Context, awardId: Int, variantId: Int?): Boolean {
        // There are three cases. With a positive variant on both sides, only the variant IDs are
        // compared. With a positive variant asked for and an entry with a null variant, the award
        // IDs decide. With no variant asked for, any entry of the award matches, whatever its
        // variant.
        return getEntries(context).any { entry ->
            if (variantId != null && variantId > 0 && entry.variantId != null && entry.variantId > 0) {
                entry.variantId == variantId
            } else if (variantId != null && variantId > 0) {
                entry.awardId == awardId && entry.variantId == null
            } else {
                entry.awardId == awardId
            }
        }
    }

    fun toggleVariant(
        context: Context,
        award: AwardResponse?,
        awardIdFallback: Int,
        makerGroup: MakerGroupResponse?,
        variant: VariantResponse?,
        variantIdx: Int = 0,
        isGerman: Boolean = true
    ): List<PersonalVaultEntry> {
        val awardId = award?.id ?: awardIdFallback
        val varId = variant?.id?.takeIf { it > 0 }
        // The toggle removes a matching entry if one exists, otherwise it adds a new one; the
        // returned list is the one just saved.
        val current = getEntries(context).toMutableList()

        val collectorId = CatalogPreferences.getCollectorId(context)
        // A blank or missing collector ID falls back to a fixed ID for every backend call.
        val cid = if (collectorId.isNullOrBlank()) "M/26-0001" else collectorId

        // When a variant is given and the stored entry has no positive variant, the award ID alone
        // decides. So toggling a variant on an award saved without one removes that base entry
        // rather than adding the variant.
        val existingIdx = current.indexOfFirst {
            if (varId != null) {
                if (it.variantId != null && it.variantId > 0) {
                    it.variantId == varId
                } else {
                    it.awardId == awardId // Match generic native/base award
                }
            } else {
                it.awardId == awardId
            }
        }

        // Removal
        if (existingIdx >= 0) {
            val entryToRemove = current.removeAt(existingIdx)
            saveEntries(context, current)

            // Mirror deletion on backend
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    NetworkClient.api.deleteVaultItem(
                        awardId = entryToRemove.awardId,
                        collectorId = cid,
                        variantId = entryToRemove.variantId
                    )
                } catch (_: Exception) { }
            }

            return current
        }

        // Addition
        var shortTitle = ""
        val makerName = makerGroup?.name ?: variant?.makerName ?: ""

        if (variant != null) {
            shortTitle = getVariantShortTitleAndroid(variant, variantIdx, isGerman)
        }

        val hasMultipleVariants = (makerGroup?.variants?.size ?: 0) > 1
        // Example: in a maker group with one variant, a short title "Variante 2" gives "Maker"
        // alone, while the same title in a group of three variants gives "Maker · Variante 2". A
        // blank maker name leaves only the short title.
        val useMakerOnly = (!hasMultipleVariants) && (shortTitle.isBlank() || Regex("""^variante?\s+\d+$""", RegexOption.IGNORE_CASE).matches(shortTitle))

        val displayVariantName = if (makerName.isNotBlank() && !useMakerOnly && shortTitle.isNotBlank()) {
            "$makerName · $shortTitle"
        } else {
            makerName.ifBlank { shortTitle }
        }

        // The new entry starts as worn, with no price and a note in the chosen language. addedAt
        // is formatted with Locale.US, so the yyyy-MM-dd date keeps ASCII digits whatever the
        // device locale. The image falls back from the variant's front image to the maker preview,
        // then to the award's images.
        val newEntry = PersonalVaultEntry(
            entryKey = buildEntryKey(awardId, varId),
            awardId = awardId,
            variantId = varId,
            makerSlug = makerGroup?.slug,
            catalogNo = variant?.catalogNo?.takeIf { it.isNotBlank() },
            variantName = displayVariantName,
            imageUrl = variant?.imageUrlFront ?: makerGroup?.previewImageUrl ?: award?.imageUrlFront ?: award?.imageUrl,
            condition = "worn",
            purchasePriceEur = null,
            notes = if (isGerman) "Im persönlichen Tresor archiviert." else "Archived in personal vault.",
            addedAt = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        )

        // It is inserted at index 0, so the newest entry comes first in both the stored and the
        // returned list.
        current.add(0, newEntry)
        saveEntries(context, current)

        // Upsert mirror on backend
        CoroutineScope(Dispatchers.IO).launch {
            try {
                NetworkClient.api.upsertVaultItem(
                    payload = newEntry.toUpsertPayload(cid)
                )
            } catch (_: Exception) { }
        }

        return current
    }

    fun saveEntryDetails(
        context: Context,
        entryKey: String,
        priceEur: Int?,
        condition: String = "worn",
        notes: String = "",
        syncCloud: Boolean = true
    ): List<PersonalVaultEntry> {
        val current = getEntries(context)
        var updatedTarget: PersonalVaultEntry? = null

        // Every entry with this key gets the new values, and a price that is null or zero or less
        // is stored as null. If no entry matches, the list is saved unchanged and updatedTarget
        // stays null, so no upload starts.
        val next = current.map { entry ->
            if (entry.entryKey == entryKey) {
                val u = entry.copy(
                    condition = condition,
                    purchasePriceEur = priceEur?.takeIf { it > 0 },
                    notes = notes
                )
                updatedTarget = u
                u
            } else {
                entry
            }
        }

        saveEntries(context, next)

        if (syncCloud) {
            // Only the updated entry is sent, and only when syncCloud is true; saveEntry always
            // passes the default true.
            updatedTarget?.let { target ->
                val collectorId = CatalogPreferences.getCollectorId(context)
                val cid = if (collectorId.isNullOrBlank()) "M/26-0001" else collectorId
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        NetworkClient.api.upsertVaultItem(
                            payload = target.toUpsertPayload(cid)
                        )
                    } catch (_: Exception) { }
                }
            }
        }

        return next
    }

    /** Saves the price, condition and notes of [entry] under its key, and sends them to the cloud. */
    fun saveEntry(context: Context, entry: PersonalVaultEntry): List<PersonalVaultEntry> =
        saveEntryDetails(context, entry.entryKey, entry.purchasePriceEur, entry.condition, entry.notes)

    fun removeEntry(context: Context, entryKey: String): List<PersonalVaultEntry> {
        val current = getEntries(context)
        val target = current.find { it.entryKey == entryKey }
        // filterNot drops every entry with the key, but only the first one found drives the
        // backend delete, which is skipped when nothing matched.
        val next = current.filterNot { it.entryKey == entryKey }
        saveEntries(context, next)

        if (target != null) {
            val collectorId = CatalogPreferences.getCollectorId(context)
            val cid = if (collectorId.isNullOrBlank()) "M/26-0001" else collectorId

            CoroutineScope(Dispatchers.IO).launch {
                try {
                    NetworkClient.api.deleteVaultItem(
                        awardId = target.awardId,
                        collectorId = cid,
                        variantId = target.variantId
                    )
                } catch (_: Exception) { }
            }
        }

        return next
    }

    suspend fun syncWithCloud(context: Context, collectorId: String): List<PersonalVaultEntry> {
        val cid = collectorId.trim()
        // A blank ID skips the network and returns the local list as stored.
        if (cid.isBlank()) return getEntries(context)

        return try {
            val localEntries = getEntries(context)

            // The whole local list is uploaded, and the server's reply becomes the new local list,
            // so entries the server does not return are dropped locally.
            val serverItems = NetworkClient.api.syncVaultItems(
                VaultSyncPayload(
                    collectorId = cid,
                    items = localEntries.map { it.toUpsertPayload(cid) }
                )
            )

            // An empty reply clears the local vault as well.
            if (serverItems.isEmpty()) {
                saveEntries(context, emptyList())
                return emptyList()
            }

            // Server values win; missing fields fall back to the matching local entry
            val mapped = serverItems.map { item ->
                val awardId = item.awardId
                val targetKey = buildEntryKey(awardId, item.variantId)
                val localMatch = localEntries.find { it.entryKey == targetKey }

                // Server values win field by field. Blank variant names and conditions count as
                // missing, and a condition missing on both sides ends as worn. toInt drops any
                // fraction of the price, so 12.9 becomes 12.
                PersonalVaultEntry(
                    entryKey = targetKey,
                    awardId = awardId,
                    variantId = item.variantId ?: localMatch?.variantId,
                    makerSlug = item.makerSlug ?: localMatch?.makerSlug,
                    catalogNo = item.catalogNo ?: localMatch?.catalogNo,
                    variantName = item.variantName?.takeIf { it.isNotBlank() } ?: localMatch?.variantName ?: "",
                    imageUrl = item.imageUrl ?: localMatch?.imageUrl,
                    condition = item.condition?.takeIf { it.isNotBlank() } ?: localMatch?.condition ?: "worn",
                    purchasePriceEur = item.purchasePriceEur?.toInt() ?: localMatch?.purchasePriceEur,
                    notes = item.notes ?: localMatch?.notes ?: "",
                    addedAt = item.addedAt ?: localMatch?.addedAt ?: ""
                )
            }

            saveEntries(context, mapped)
            mapped
        } catch (_: Exception) {
            // Any failure in the request or the mapping returns the locally stored list unchanged.
            getEntries(context)
        }
    }

    /**
     * Blank variant names and a blank addedAt are sent as null, and the whole-euro price is sent
     * as a Double.
     */
    private fun PersonalVaultEntry.toUpsertPayload(collectorId: String): VaultItemUpsertPayload {
        return VaultItemUpsertPayload(
            collectorId = collectorId,
            awardId = awardId,
            variantId = variantId,
            makerSlug = makerSlug,
            catalogNo = catalogNo,
            imageUrl = imageUrl,
            variantName = variantName?.takeIf { it.isNotBlank() },
            condition = condition,
            purchasePriceEur = purchasePriceEur?.toDouble(),
            notes = notes,
            addedAt = addedAt?.takeIf { it.isNotBlank() }
        )
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     * Removing the legacy CSV key here is what stops getEntries from migrating again.
     */
    private fun saveEntries(context: Context, entries: List<PersonalVaultEntry>) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ENTRIES_JSON, gson.toJson(entries))
            .remove(KEY_LEGACY_IDS)
            .apply()
    }

    fun getValuationTextForCondition(award: AwardResponse, condition: String): String {
        val valuation = award.valuation

        // Each condition tries its own valuation text, then one fallback field, then a fixed text.
        // Any condition other than "mint" or "cert" is treated as worn.
        return when (condition) {
            "mint" -> valuation?.mintCondition ?: valuation?.wornCondition ?: "350 €"
            "cert" -> valuation?.withCertificate ?: valuation?.mintCondition ?: "450 €"
            else -> valuation?.wornCondition ?: valuation?.mintCondition ?: "350 €"
        }
    }

    fun estimateMidValueEur(award: AwardResponse, condition: String = "worn"): Int {
        // The regex removes a dot or comma followed by exactly three digits at a word end, that is
        // a thousands separator, so "1.200 – 1.500 €" becomes "1200 – 1500 €".
        val rawText = getValuationTextForCondition(award, condition)
            .replace(Regex("[.,](?=\\d{3}\\b)"), "")

        val nums = Regex("\\d+")
            .findAll(rawText)
            .mapNotNull { it.value.toIntOrNull() }
            .toList()

        // Only the first two numbers count. The example above gives (1200 + 1500) / 2 = 1350, "350
        // €" gives 350, and text without digits gives 350. Integer division drops any half.
        return when {
            nums.size >= 2 -> (nums[0] + nums[1]) / 2
            nums.size == 1 -> nums[0]
            else -> 350
        }
    }
}
