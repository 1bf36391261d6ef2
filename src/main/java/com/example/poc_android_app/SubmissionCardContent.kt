/*
 * Renders one submission as a Compose card inside a lazy list. communitySubmissionCard upper-cases
 * the status, derives the badge colours, label and symbol, then builds a SubmissionCardContent and
 * invokes it inside the Card's column scope. That content lays out a header row with id, date and
 * badge, a thumbnail-and-name row, an optional rejection box and an optional award button. The
 * smaller composables fill the badge, the rejection box and the button. Status has to arrive upper
 * case, because every branch compares it against upper-case literals.
 */
package com.example.poc_android_app

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Carries the values communitySubmissionCard has already worked out, so the body below only lays
 * them out; status is matched against "REJECTED", "APPROVED" and "MERGED" exactly, so lower-case
 * input would show neither the rejection box nor the award button.
 */
private class SubmissionCardContent(
    private val status: String,
    private val response: MySubmissionResponse,
    private val goldColor: Color,
    private val onAwardClick: (Int) -> Unit,
    private val isGerman: Boolean,
    private val dateShort: String,
    private val badgeBg: Color,
    private val badgeBorder: Color,
    private val statusLabel: Any,
    private val statusSymbol: Any,
    private val frontImg: String?,
    private val context: Context,
    private val textColor: Color,
    private val subColor: Color
) : @Composable (ColumnScope) -> Unit {

    /**
     * Invoked directly from the Card's content lambda, so every composable emitted here becomes
     * part of that card's column.
     */
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A null createdAt reaches here as "" through orEmpty, so the header then ends at the
            // id, with no trailing bullet.
            val dateSuffix = if (!dateShort.isBlank()) " • $dateShort" else ""

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title only the width the badge leaves, so a long id or date
                // is cut with an ellipsis instead of pushing the badge off the row.
                Text(
                    text = "${if (isGerman) "Einreichung #" else "Submission #"}${response.id}$dateSuffix",
                    modifier = Modifier.weight(1f).padding(end = 8.dp),
                    color = goldColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = badgeBg,
                    border = BorderStroke(1.dp, badgeBorder.copy(alpha = 0.65f))
                ) {
                    SubmissionBadgeContent(statusLabel = statusLabel, statusSymbol = statusSymbol)
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The fixed 68dp square with a dark fill sits behind the image while it loads and
                // behind the fallback icon.
                Box(
                    modifier = Modifier
                        .size(68.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF0A0B0E)),
                    contentAlignment = Alignment.Center
                ) {
                    // A blank but non-null curated image also lands in the icon branch, because
                    // the caller's elvis falls back to the raw image only on null; the check also
                    // lets frontImg be passed as a non-null String.
                    if (!frontImg.isNullOrBlank()) {
                        AsyncImage(
                            model = NetworkClient.buildImageRequest(context, frontImg, "thumb"),
                            contentDescription = response.suggestedName,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // Shown when there is no usable image URL.
                        Icon(Icons.Default.MilitaryTech, contentDescription = null, tint = goldColor)
                    }
                }

                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Name falls back to a localized generic title; the category line below falls
                    // back to one fixed label whatever the language.
                    Text(
                        text = response.suggestedName ?: if (isGerman) "Sammler-Einreichung" else "Collector Submission",
                        color = textColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = response.suggestedCategory ?: "Orden & Ehrenzeichen",
                        color = subColor,
                        fontSize = 11.5.sp
                    )
                }
            }

            // Read into a local so the null-and-blank test applies to one stable value.
            val rejectionReason = response.rejectionReason
            // The box appears only when both conditions hold; a rejected submission with an empty
            // reason shows just the red badge.
            if (status == "REJECTED" && !rejectionReason.isNullOrBlank()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFF2D1215),
                    border = BorderStroke(1.dp, Color(0xFFEF4444).copy(alpha = 0.4f))
                ) {
                    RejectedReasonContent(isGerman = isGerman, response = response)
                }
            }

            // Approved and merged submissions share the button, and only when they point at an
            // award, so the handler always has an id at this point.
            if (listOf("APPROVED", "MERGED").contains(status) && response.targetAwardId != null) {
                // Keyed on the callback and the response, so a new handler object is created only
                // when either one changes across recompositions.
                OutlinedButton(
                    onClick = remember(onAwardClick, response) { AwardClickHandler(onAwardClick, response) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, goldColor.copy(alpha = 0.5f)),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    AwardButtonContent(isGerman = isGerman, response = response, goldColor = goldColor)
                }
            }
        }
    }
}

/** The badge text: the status symbol and its label. */
@Composable
private fun SubmissionBadgeContent(statusLabel: Any, statusSymbol: Any) {
    // Symbol first, then label, one space apart, e.g. "✓ Approved" or "⏳ In Review".
    Text(
        text = "$statusSymbol $statusLabel",
        color = Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
    )
}

/** The reason the editors gave for rejecting the submission. */
@Composable
private fun RejectedReasonContent(isGerman: Boolean, response: MySubmissionResponse) {
    // orEmpty keeps a null reason from printing as "null", although the caller shows this box only
    // for a non-blank reason.
    Text(
        text = "${if (isGerman) "Abgelehnt" else "Rejected"}: ${response.rejectionReason.orEmpty()}",
        color = Color(0xFFFCA5A5),
        fontSize = 11.5.sp,
        modifier = Modifier.padding(10.dp)
    )
}

/** Click callback that passes only the submission's target award id. */
private class AwardClickHandler(
    private val onAwardClick: (Int) -> Unit,
    private val response: MySubmissionResponse
) : () -> Unit {
    override fun invoke() {
        // let skips the callback entirely when the id is null, so onAwardClick never receives a
        // missing value.
        response.targetAwardId?.let(onAwardClick)
    }
}

/**
 * Emitted inside OutlinedButton's row, so the 14dp icon and the text sit side by side, e.g. "Go to
 * Award #7" with the icon before it.
 */
@Composable
private fun AwardButtonContent(isGerman: Boolean, response: MySubmissionResponse, goldColor: Color) {
    Icon(Icons.Default.MilitaryTech, contentDescription = null, tint = goldColor, modifier = Modifier.size(14.dp))
    Text(
        text = "${if (isGerman) "Zum Orden" else "Go to Award"} #${response.targetAwardId}",
        color = goldColor,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(start = 6.dp)
    )
}

/**
 * One submission as a card: its status (any letter case) picks the badge colours, symbol and label;
 * the date is the day part of createdAt; the curated front image comes before the raw one.
 */
@Composable
fun LazyItemScope.communitySubmissionCard(
    isGerman: Boolean,
    goldColor: Color,
    cardBg: Color,
    onAwardClick: (Int) -> Unit,
    context: Context,
    textColor: Color,
    subColor: Color,
    submission: MySubmissionResponse
) {
    // Upper-casing makes "approved" and "Approved" match the same branch; any status other than
    // the three named ones falls through to the in-review look.
    val status = submission.status.uppercase()
    // The border colour is used twice: at 35% alpha around the whole card and at 65% around the
    // badge.
    val (badgeBg, badgeBorder) = when (status) {
        "APPROVED", "MERGED" -> Color(0xFF0E291E) to Color(0xFF10B981)
        "REJECTED" -> Color(0xFF2D1215) to Color(0xFFEF4444)
        else -> Color(0xFF2B210B) to goldColor
    }
    // Approved and merged read the same to the user; only the raw status passed down tells them
    // apart.
    val statusLabel = when (status) {
        "APPROVED", "MERGED" -> if (isGerman) "Genehmigt" else "Approved"
        "REJECTED" -> if (isGerman) "Abgelehnt" else "Rejected"
        else -> if (isGerman) "In Prüfung" else "In Review"
    }
    // Uses the same three-way split as the colours and label, so badge colour, symbol and text
    // always agree.
    val statusSymbol = when (status) {
        "APPROVED", "MERGED" -> "✓"
        "REJECTED" -> "✕"
        else -> "⏳"
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardBg),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, badgeBorder.copy(alpha = 0.35f))
    ) {
        // A fresh instance is built on each recomposition and run with the Card's ColumnScope as
        // receiver; dateShort keeps the first ten characters of createdAt, or the whole string if
        // it is shorter.
        SubmissionCardContent(
            status = status,
            response = submission,
            goldColor = goldColor,
            onAwardClick = onAwardClick,
            isGerman = isGerman,
            dateShort = submission.createdAt.orEmpty().take(10),
            badgeBg = badgeBg,
            badgeBorder = badgeBorder,
            statusLabel = statusLabel,
            statusSymbol = statusSymbol,
            frontImg = submission.curatedImageFront ?: submission.rawImageFront,
            context = context,
            textColor = textColor,
            subColor = subColor
        ).invoke(this)
    }
}
