package com.example.poc_android_app

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun loadCommunitySubmissions(
    scope: CoroutineScope, 
    isLoading: MutableState<Boolean>, 
    collectorId: String, 
    mySubmissions: MutableState<List<MySubmissionResponse>>
) {
    // The flag is raised before the coroutine starts, so the list switches to the loading item on
    // the next frame rather than after the request begins.
    isLoading.value = true
    scope.launch {
        try {
            val submissions = NetworkClient.api.getMySubmissions(collectorId)
            // A successful response replaces the whole list; nothing is merged with earlier
            // results.
            mySubmissions.value = submissions
        } catch (e: Exception) {
            // On failure the previously loaded list stays as it is
        } finally {
            // Cleared in finally so that both a successful load and a swallowed failure end the
            // loading state.
            isLoading.value = false
        }
    }
}

/**
 * The branch below is chosen from the state values at the time the list content is built.
 */
fun LazyListScope.communitySubmissionsList(
    onHomeClick: () -> Unit,
    isGerman: Boolean,
    goldColor: Color,
    subColor: Color,
    onStartScanner: () -> Unit,
    cardBg: Color,
    borderCol: Color,
    collectorId: String,
    textColor: Color,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    mySubmissions: MutableState<List<MySubmissionResponse>>,
    approvedCount: Int,
    pendingCount: Int,
    onAwardClick: (MySubmissionResponse) -> Unit,
    context: Context
) { 
    item {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            IconButton(
                onClick = onHomeClick, 
                modifier = Modifier.align(Alignment.CenterStart)
            ) {
                Icon(
                    imageVector = Icons.Default.Home, 
                    contentDescription = stringResource(R.string.cd_home), 
                    tint = goldColor
                )
            }
            
            Text(
                text = if (isGerman) "Community-Archiv" else "Community Archive", 
                fontSize = 24.sp, 
                color = goldColor, 
                fontWeight = FontWeight.Bold, 
                modifier = Modifier.align(Alignment.Center), 
                textAlign = TextAlign.Center
            )
        }
    }

    item { 
        communitySubtitleItem(isGerman, subColor = subColor) 
    }
    
    item { 
        communityScannerItem(goldColor = goldColor, onStartScanner = onStartScanner, isGerman = isGerman) 
    }
    
    item { 
        communityStatsItem(cardBg = cardBg, borderCol = borderCol, isGerman = isGerman, collectorId = collectorId, textColor = textColor, scope = scope, isLoading = isLoading, mySubmissions = mySubmissions, goldColor = goldColor, subColor = subColor, approvedCount = approvedCount, pendingCount = pendingCount) 
    }

    when {
        // Loading is checked first, so a reload hides cards that are already loaded until it
        // finishes.
        isLoading.value -> {
            item { communityLoadingItem(goldColor = goldColor) }
        }
        mySubmissions.value.isEmpty() -> {
            item { communityEmptyItem(cardBg = cardBg, borderCol = borderCol, isGerman = isGerman, textColor = textColor, subColor = subColor) }
        }
        else -> {
            // The section header appears only when there is at least one card below it.
            item { communitySubmissionsItems(isGerman, goldColor, mySubmissions) }
            // Keys must be unique within the lazy list; two submissions sharing a historyId make
            // Compose throw.
            items(items = mySubmissions.value, key = { it.historyId }) { submission -> 
                communitySubmissionCard(isGerman = isGerman, goldColor = goldColor, cardBg = cardBg, onAwardClick = { onAwardClick(submission) }, context = context, textColor = textColor, subColor = subColor, submission = submission)
            }
        }
    }

}
