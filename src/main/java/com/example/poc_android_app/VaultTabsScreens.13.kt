package com.example.poc_android_app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Pieces of the community submissions screen: the loading spinner, the
// empty-state card and its content, the list header, and the item key.

@Composable
private fun SubmissionsCard(cardBg: Color, borderCol: Color, isGerman: Boolean, textCol: Color, subCol: Color) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors   = CardDefaults.cardColors(containerColor = cardBg),
        shape    = RoundedCornerShape(12.dp),
        border   = BorderStroke(1.dp, borderCol),
    ) {
        // Arrangement.spacedBy puts 6 dp between the title and the hint.
        Column(
            modifier = Modifier.padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Any language other than German falls back to English text.
            Text(
                if (isGerman) "Noch keine Einreichungen vorhanden" else "No submissions yet",
                color = textCol, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
            // The hint centres its wrapped lines; the Column only centres the Text box, not the
            // lines inside it.
            Text(
                if (isGerman)
                    "Scanne ein Exponat im Mehrseiten-Modus (Avers + Revers + Punze), " +
                    "um es zur Redaktionsprüfung einzureichen."
                else
                    "Scan an exhibit in multi-angle mode (Obverse + Reverse + Hallmark) " +
                    "to submit it for editorial review.",
                color = subCol, fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun LoadingSpinner(gold: Color) {
    // The Box fills the width so the fixed 28 dp spinner sits centred, with 24 dp of padding
    // keeping it clear of its neighbours.
    Box(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            color = gold, modifier = Modifier.size(28.dp), strokeWidth = 2.5.dp,
        )
    }
}

// List header showing how many submissions the user has.
@Composable
private fun SubmissionsHeader(isGerman: Boolean, gold: Color, mySubmissionsDelegate: MutableState<List<MySubmissionResponse>>) {
    // Reading value inside a composable ties recomposition to this state, so the header count
    // updates whenever the list is replaced. A list of 3 shows "YOUR SUBMISSIONS (3)"; an empty
    // list shows "(0)".
    val count = mySubmissionsDelegate.value.size
    Text(
        (if (isGerman) "DEINE EINREICHUNGEN (" else "YOUR SUBMISSIONS (") + count + ")",
        modifier = Modifier.fillMaxWidth(),
        color = gold, fontSize = 11.sp, fontWeight = FontWeight.Bold,
    )
}

// Stable key for each submission row in the lazy list.
private fun submissionKey(submission: MySubmissionResponse): Any = submission.id
