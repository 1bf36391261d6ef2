/*
 * Renders one carousel slot card as a column: a fixed-height preview strip followed by a title
 * line and a subtitle line. The strip shows one of three previews, checked in this order: the
 * photo with two corner badges, a macro row, or a plain slot icon. The function holds no state of
 * its own, because the caller passes in the photo flags, locale and colours. The only way back out
 * is onRemoveSlotPhotoAction, which the remove badge calls with this card's slotType.
 */
package com.example.poc_android_app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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

import java.io.File

/**
 * Card content of one slot in the carousel: photo preview (with check and remove badges),
 * macro hint or slot icon, followed by the slot title and subtitle.
 */
@Composable
internal fun ColumnScope.PhaleristicSlotCarouselColumnContent(
    isDarkTheme: Boolean,
    slotType: ScanPhotoSlotType,
    isGermanLocale: Boolean,
    textColor: Color,
    subColor: Color,
    hasPhoto: Boolean,
    photoFile: File?,
    onRemoveSlotPhotoAction: (ScanPhotoSlotType) -> Unit,
    oliveAccent: Color
) {
    // This inner Column centres the preview strip and both text lines, and its 4dp padding keeps
    // them off the card edge.
    Column(
        modifier = Modifier.padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The strip has a fixed 34dp height and fills the card width, so every preview variant
        // takes the same space and cards in the carousel line up. The clip comes before the
        // background and children, so the cropped photo also gets the rounded corners, and
        // isDarkTheme picks the fill colour.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(Color(if (isDarkTheme) 4278848270 else 4293981168)),
            contentAlignment = Alignment.Center
        ) {
            // Both checks are needed: if hasPhoto is true but photoFile is null, the card
            // falls through to the macro or icon preview instead of showing an empty image.
            if (hasPhoto && photoFile != null) {
                // Crop scaling fills the whole strip whatever the photo's aspect ratio, cutting
                // off the overflow instead of letterboxing. The localized slot title doubles as
                // the accessibility description.
                AsyncImage(
                    model = photoFile,
                    contentDescription = slotType.getTitle(isGermanLocale),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // The top-left check badge is decorative only: it has a null content description
                // and no click handler.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(2.dp)
                        .size(14.dp)
                        .background(Color(4283215696), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(9.dp),
                        tint = Color.White
                    )
                }
                // Padding is applied before size, so the tappable 14dp circle sits 2dp inside the
                // top-right corner. Passing slotType into the callback lets the caller use one
                // handler for every card.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(2.dp)
                        .size(14.dp)
                        .background(Color(3422552064), CircleShape)
                        .clickable { onRemoveSlotPhotoAction(slotType) },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Löschen",
                        modifier = Modifier.size(9.dp),
                        tint = Color.White
                    )
                }
            } else if (slotType.isMacro) {
                // SpaceBetween pushes the icon to the left edge and the label to the right edge,
                // each inset 5dp from the strip.
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 5.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = slotType.icon,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = GoldAccent
                    )
                    // The background is set before the padding, so the pill colour also covers the
                    // padded area. softWrap false with maxLines 1 keeps the label on one line even
                    // when the card is narrow.
                    Text(
                        text = "MAKRO",
                        modifier = Modifier
                            .background(Color(869576503), RoundedCornerShape(3.dp))
                            .padding(horizontal = 4.dp, vertical = 1.dp),
                        color = GoldAccent,
                        fontSize = 7.sp,
                        fontWeight = FontWeight.ExtraBold,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            } else {
                // A non-macro slot without a usable photo shows only its icon, centred by the
                // surrounding Box and tinted with the caller's oliveAccent rather than GoldAccent.
                Icon(
                    imageVector = slotType.icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = oliveAccent
                )
            }
        }
        // Adds a small fixed gap between the preview strip and the title.
        Spacer(modifier = Modifier.height(3.dp))
        // The title and subtitle both stop at one line with an ellipsis, so long localized text
        // cannot change the card height. isGermanLocale picks which language the slot type
        // returns.
        Text(
            text = slotType.getTitle(isGermanLocale),
            color = textColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Macro slots tint the subtitle with the same colour as the macro icon and label, not
        // subColor.
        Text(
            text = slotType.getSubtitle(isGermanLocale),
            color = if (slotType.isMacro) GoldAccent else subColor,
            fontSize = 8.5.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
