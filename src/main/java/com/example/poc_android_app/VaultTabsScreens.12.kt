package com.example.poc_android_app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// Compose helpers of the community submissions view: the refresh button's click action,
// the refresh icon, and the three count labels (submitted, approved, in review).
// Declared elsewhere in the file:
//   loadSubmissions(scope: CoroutineScope, isLoading: MutableState<Boolean>, collectorId: String, mySubmissions: MutableState<List<MySubmissionResponse>>)

private fun onRefreshClick(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    collectorId: String,
    mySubmissions: MutableState<List<MySubmissionResponse>>
) {
    // Forwards the same state holders the view reads, so a refresh reloads this collector's list
    // into the state that SubmittedCount displays.
    loadSubmissions(scope, isLoading, collectorId, mySubmissions)
}

@Composable
private fun RefreshIcon(goldColor: Color) {
    Icon(
        Icons.Default.Refresh,
        contentDescription = "Refresh",
        modifier = Modifier.size(18.dp),
        tint = goldColor
    )
}

@Composable
private fun SubmittedCount(
    textColor: Color,
    isGerman: Boolean,
    subColor: Color,
    mySubmissions: MutableState<List<MySubmissionResponse>>
) {
    // The three count labels share padding, alignment and font sizes so they line up side by side.
    Column(modifier = Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Reading mySubmissions.value during composition redraws this label when the list changes.
        // An empty list shows 0.
        Text(
            mySubmissions.value.size.toString(),
            fontSize = 15.sp, color = textColor, fontWeight = FontWeight.ExtraBold
        )
        Text(if (isGerman) "Eingereicht" else "Submitted", fontSize = 10.sp, color = subColor)
    }
}

@Composable
private fun ApprovedCount(approvedCount: Int, isGerman: Boolean) {
    Column(modifier = Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Unlike the submitted count, this takes a plain Int, so it updates only when the caller
        // recomposes with a new value.
        Text(
            approvedCount.toString(),
            fontSize = 15.sp, color = Color(0xFF34D399), fontWeight = FontWeight.ExtraBold
        )
        Text(if (isGerman) "Genehmigt" else "Approved", fontSize = 10.sp, color = Color(0xFF6EE7B7))
    }
}

@Composable
private fun PendingCount(pendingCount: Int, goldColor: Color, isGerman: Boolean) {
    Column(modifier = Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            pendingCount.toString(),
            fontSize = 15.sp, color = goldColor, fontWeight = FontWeight.ExtraBold
        )
        Text(if (isGerman) "In Pr\u00fcfung" else "In Review", fontSize = 10.sp, color = goldColor)
    }
}
