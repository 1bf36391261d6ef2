package com.example.poc_android_app

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Header of the vault collection, emitted as one lazy-list item: a search field with a view
 * toggle, then the sort chip and item count. State comes in as MutableState so every edit here
 * writes straight back to the caller's values.
 */
@Composable
internal fun LazyItemScope.VaultCollectionItem(
    textColor: Color,
    cardBg: Color,
    goldColor: Color,
    borderCol: Color,
    searchQuery: MutableState<String>,
    isGerman: Boolean,
    subColor: Color,
    isCompactView: MutableState<Boolean>,
    filteredVaultItems: List<VaultItem>,
    sortMode: MutableState<VaultSortMode>
) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {

                            // Only the text, container and border colours are set for the focused
                            // and unfocused states; every other colour keeps its Material default.
                            val colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textColor,
            unfocusedTextColor = textColor,
            focusedContainerColor = cardBg,
            unfocusedContainerColor = cardBg,
            focusedBorderColor = goldColor,
            unfocusedBorderColor = borderCol
        )
                            // weight(1f) gives the field whatever width is left after the 54dp
                            // toggle and the 8dp gap.
                            OutlinedTextField(
                                value = searchQuery.value,
                                onValueChange = { newValue ->
                                    searchQuery.value = newValue
                                },
                                modifier = Modifier.weight(1f),
                                enabled = true,

                                placeholder = {
                                    Text(
                                        text = if (isGerman) "IMMER-DATENBANK SUCHEN..." else "SEARCH ARCHIVE...",
                                        fontFamily = FontFamily.Monospace,
                                        fontSize = 11.sp,
                                        letterSpacing = 0.6.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                },
                                leadingIcon = {
                                    Icon(Icons.Default.Search, contentDescription = null, tint = goldColor, modifier = Modifier.size(22.dp))
                                },
                                trailingIcon = {
                                    if (searchQuery.value.isNotEmpty()) {
                                        // The clear icon appears only while the query is
                                        // non-empty; resetting it to "" also removes the icon on
                                        // the next recomposition.
                                        Icon(Icons.Default.Close, contentDescription = null, tint = subColor, modifier = Modifier.size(18.dp).clickable { searchQuery.value = "" })
                                    }
                                },
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp),
                                colors = colors
                            )

                            // Each tap inverts isCompactView, so two taps return to the starting
                            // mode.
                            Surface(
                                modifier = Modifier
                                    .size(54.dp)
                                    .clickable { isCompactView.value = !isCompactView.value },
                                shape = RoundedCornerShape(12.dp),
                                color = cardBg,
                                border = BorderStroke(1.dp, goldColor.copy(alpha = 0.45f))
                            ) {
                                // Keyed on the boolean, so the content cross-fades only when the
                                // mode flips, not on other recompositions.
                                AnimatedContent(
                                    targetState = isCompactView.value,
                                    transitionSpec = { fadeIn() togetherWith fadeOut() },
                                    label = "viewToggleAnim"
                                ) { compact ->
                                    if (compact) {

                                        // Compact mode shows the ViewModule icon.
                                        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                                            Icon(Icons.Default.ViewModule, contentDescription = null, tint = goldColor, modifier = Modifier.size(24.dp))
                                            Text(if (isGerman) "Liste" else "List", color = goldColor, fontSize = 10.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
                                        }
                                    } else {

                                        // Expanded mode shows the ViewList icon; the English label
                                        // is "List" in both modes.
                                        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                                            Icon(Icons.Default.ViewList, contentDescription = null, tint = goldColor, modifier = Modifier.size(24.dp))
                                            Text(if (isGerman) "Listen" else "List", color = goldColor, fontSize = 10.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
                                        }
                                    }
                                }
                            }
                        }

                        // An 8dp gap, the same as the spacing between the field and the toggle.
                        Spacer(Modifier.height(8.dp))

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The options list every VaultSortMode entry in declaration order,
                            // each paired with its label in the current language; picking one
                            // replaces sortMode.value.
                            SortDropdownChip(
                                selectedLabel = if (isGerman) sortMode.value.labelDe else sortMode.value.labelEn,
                                options = VaultSortMode.entries.map { it to (if (isGerman) it.labelDe else it.labelEn) },
                                onSelect = { sortMode.value = it },
                                bgColor = cardBg,
                                borderColor = goldColor.copy(alpha = 0.45f),
                                accentColor = goldColor,
                                textColor = textColor
                            )

                            // The count uses filteredVaultItems, so it tracks the current search
                            // and filter, and an empty result shows 0.
                            Text(
                                text = "${filteredVaultItems.size} ${if (isGerman) "Exponate" else "Exhibits"}",
                                color = goldColor,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
}
