package com.example.poc_android_app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * The LazyItemScope receiver means these items are called only inside a lazy list item block.
 */
@Composable
fun LazyItemScope.submissionHintText(isGerman: Boolean, subColor: Color) {
    Text(
        if (isGerman) "Hilf mit, seltene Herstellervarianten (PkZ/LDO) und gefährliche Kopien im Referenzarchiv zu dokumentieren."
        else "Help document rare maker variants (PkZ/LDO) and dangerous counterfeits in the reference archive.",
        color = subColor,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth()
    )
}

// --- AKTION: SCANNER BUTTON ---
@Composable
fun LazyItemScope.submitButtonItem(goldColor: Color, onStartScanner: () -> Unit, isGerman: Boolean) {
    Button(
        onClick = { onStartScanner() },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = goldColor),
        shape = RoundedCornerShape(10.dp),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp)
    ) {
        // The icon has no content description because the label beside it already names the
        // action; it shares the label's dark tint for contrast on the gold button.
        Icon(Icons.Default.CameraAlt, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFF0A0B0E))
        Spacer(modifier = Modifier.width(8.dp))
        // Held to one line with an ellipsis, so the longer German label is cut off rather than
        // wrapping and making the button taller.
        Text(
            if (isGerman) "Variante / Punze einreichen" else "Submit Variant / Maker Mark",
            color = Color(0xFF0A0B0E),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
fun LazyItemScope.submissionCardItem(
    cardBg: Color, borderCol: Color, isGerman: Boolean, collectorId: String, textColor: Color,
    scope: CoroutineScope, isLoading: MutableState<Boolean>, mySubmissions: MutableState<List<SubmittedCoincidence>>,
    goldColor: Color, subColor: Color, approvedCount: Int, pendingCount: Int
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardBg),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, borderCol)
    ) {
        // The card only draws the frame; content gets the MutableState holders themselves, not
        // their values, so it can set the loading flag and replace the submission list.
        communitySubmissionsCardContent(
            isGerman = isGerman, collectorId = collectorId, textColor = textColor,
            scope = scope, isLoading = isLoading, mySubmissions = mySubmissions,
            goldColor = goldColor, borderCol = borderCol, subColor = subColor,
            approvedCount = approvedCount, pendingCount = pendingCount
        )
    }
}
