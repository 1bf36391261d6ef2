/*
 * Renders one row of a lazy language list. The invoke operator takes a row index, looks up that
 * entry, and draws its flag and name. When the entry's code equals normalizedActive, the row is
 * shown in GoldAccent with a check icon. Tapping the row passes the item to onSelectLanguage and
 * then calls onDismiss.
 */
package com.example.poc_android_app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class LanguageItemContent(
    private val items: List<LanguageItem>,
    private val normalizedActive: String,
    private val onSelectLanguage: (LanguageItem) -> Unit,
    private val onDismiss: () -> Unit,
) {
@Composable
operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
    val item = items[index]
    // This is an exact string comparison, so normalizedActive must already match the form of
    // item.code, or no row is marked.
    val selected = item.code == normalizedActive
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // The selection is reported before onDismiss is called.
                onSelectLanguage(item)
                onDismiss()
            }
            .padding(horizontal = 4.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "${item.flag}  ${item.name}",
            modifier = Modifier.weight(1f),
            color = if (selected) GoldAccent else Color.White,
            fontSize = 16.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
        if (selected) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = "Ausgewählt",
                tint = GoldAccent,
                modifier = Modifier.size(20.dp),
            )
        }
    }
    // A divider is drawn after every row, including the last one.
    HorizontalDivider(thickness = 0.5.dp, color = DividerColor)
}

}
