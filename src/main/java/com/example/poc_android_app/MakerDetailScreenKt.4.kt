package com.example.poc_android_app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter

/**
 * Reading the value during composition makes the caller recompose when the flag changes.
 */
private fun awardMakerDirectoryLoadFailed(loadFailedDelegate: MutableState<Boolean>): Boolean = loadFailedDelegate.value

private fun setAwardMakerDirectoryLoadFailed(
	loadFailedDelegate: MutableState<Boolean>,
	value: Boolean,
) { loadFailedDelegate.value = value }

/**
 * Records only that loading failed and ignores the error details. Nothing here sets the flag back
 * to false.
 */
private fun onAwardMakerDirectoryImageError(
	loadFailedDelegate: MutableState<Boolean>,
	it: AsyncImagePainter.State.Error,
) { setAwardMakerDirectoryLoadFailed(loadFailedDelegate, true) }

/** Bold PKZ number label of a maker group. */
@Composable
private fun AwardMakerPkzLabel(grp: MakerGroupResponse, oliveAccent: Color) {
	Text(
		"PKZ ${grp.pkzNumber}",
		modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
		color = oliveAccent,
		fontSize = 10.sp,
		fontWeight = FontWeight.Bold,
	)
}

/** Bold LDO number label of a maker group. */
@Composable
private fun AwardMakerLdoLabel(grp: MakerGroupResponse, oliveAccent: Color) {
	// Shows ldoNumber as it is, with no prefix, unlike the PKZ label.
	Text(
		grp.ldoNumber,
		modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
		color = oliveAccent,
		fontSize = 10.sp,
		fontWeight = FontWeight.Bold,
	)
}
