/*
 * Draws a compact filter box whose value is owned by the caller. The component keeps only whether
 * its menu is open and reports choices through onSelect, so the displayed value changes only when
 * the caller passes a new one back. A chosen value shows in gold with a gold border; otherwise the
 * placeholder shows in silver inside a faded bronze border.
 */
package com.example.poc_android_app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A small filter box: shows [value] or [placeholder], a tap opens [options], the cross clears the value (null). */
@Composable
fun SmallDropdownFilter(
    value: String?,
    placeholder: String,
    options: List<String>,
    goldColor: Color,
    silverColor: Color,
    bronzeColor: Color,
    modifier: Modifier = Modifier,
    onSelect: (String?) -> Unit,
) {
    // Remembered locally, so each filter box opens and closes its own menu on its own.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        Surface(
            modifier = Modifier.fillMaxWidth().clickable { expanded = true },
            shape = RoundedCornerShape(8.dp),
            color = Color.Transparent,
            border = BorderStroke(1.dp, if (value != null) goldColor else bronzeColor.copy(alpha = 0.6f))
        ) {
            Row(modifier = Modifier.padding(horizontal = 6.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    value ?: placeholder,
                    color = if (value != null) goldColor else silverColor,
                    fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                if (value != null) {
                    // The icon has its own clickable, which takes the tap, so clearing reports
                    // null without opening the menu.
                    Icon(Icons.Default.Clear, null, tint = goldColor, modifier = Modifier.size(14.dp).clickable { onSelect(null) })
                }
            }
        }
        // Closes the menu before reporting the choice. An empty options list opens an empty menu.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option) }, onClick = { expanded = false; onSelect(option) })
            }
        }
    }
}
