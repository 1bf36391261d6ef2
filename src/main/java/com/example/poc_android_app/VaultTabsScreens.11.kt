package com.example.poc_android_app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Card content of the community submissions screen: the contributor status header with its
// refresh button and one row of counters for total, approved and pending submissions.
@Composable
fun ColumnScope.communitySubmissionsCardContent(
    isGerman: Boolean,
    collectorId: String,
    textColor: Color,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    mySubmissions: MutableState<org.json.JSONArray?>,
    goldColor: Color,
    borderCol: Color,
    subColor: Color,
    approvedCount: Int,
    pendingCount: Int
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The collector id appears in parentheses after the localized label.
            Text("${if(isGerman) "Dein Einreicher-Status (" else "Your Contributor Status ("}$collectorId)", color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Refresh sets the loading flag, fetches on the IO dispatcher and resets the flag in
            // finally, so a failed request still ends loading. Any exception clears the list to
            // null, so Total falls back to 0 rather than keeping stale data.
            IconButton(
                onClick = { scope.launch { isLoading.value = true; try { mySubmissions.value = withContext(Dispatchers.IO) { ApiClient.getMySubmissions(collectorId) } } catch(e: Exception) { mySubmissions.value = null } finally { isLoading.value = false } } },
                modifier = Modifier.size(28.dp)
            ) { Icon(Icons.Default.Refresh, "Refresh", tint = goldColor, modifier = Modifier.size(18.dp)) }
        }
        // Each counter tile has weight 1f, so the three share the row width equally.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Total is the fetched array's length, or 0 while it is null. Approved and pending
            // come from the caller and are not recomputed here, so the three need not add up. For
            // example, 5 submissions with 3 approved and 1 pending show 5, 3 and 1.
            Surface(modifier = Modifier.weight(1f), shape = RoundedCornerShape(8.dp), color = Color(0xFF0A0B0E), border = BorderStroke(1.dp, borderCol)) { Column(modifier = Modifier.padding(8.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) { Text(if(isGerman) "Gesamt" else "Total", color = subColor, fontSize = 9.sp); Text("${mySubmissions.value?.length() ?: 0}", color = textColor, fontSize = 18.sp, fontWeight = FontWeight.Bold) } }
            Surface(modifier = Modifier.weight(1f), shape = RoundedCornerShape(8.dp), color = Color(0xFF0E291E), border = BorderStroke(1.dp, Color(0xFF10B981).copy(alpha = 0.45f))) { Column(modifier = Modifier.padding(8.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) { Text(if(isGerman) "Genehmigt" else "Approved", color = Color(0xFF10B981), fontSize = 9.sp); Text("$approvedCount", color = Color(0xFF10B981), fontSize = 18.sp, fontWeight = FontWeight.Bold) } }
            Surface(modifier = Modifier.weight(1f), shape = RoundedCornerShape(8.dp), color = Color(0xFF2B210B), border = BorderStroke(1.dp, goldColor.copy(alpha = 0.45f))) { Column(modifier = Modifier.padding(8.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) { Text(if(isGerman) "Ausstehend" else "Pending", color = goldColor, fontSize = 9.sp); Text("$pendingCount", color = goldColor, fontSize = 18.sp, fontWeight = FontWeight.Bold) } }
        }
    }
}
