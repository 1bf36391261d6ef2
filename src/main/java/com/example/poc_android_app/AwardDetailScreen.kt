/*
 * Builds the detail view of one award from state that starts as the catalogue's entry. A keyed
 * effect then loads the catalogue, re-reads the award and fetches the full award from the server
 * when only a summary or an empty entry is present, caching the result in ShowroomData. From the
 * award it derives a gallery list that feeds a hero pager, a row of label chips and a full-screen
 * zoom viewer opened at the tapped page. The vault button toggles the chosen maker variant, or the
 * whole award when none is chosen, in PersonalVaultStore, and a revision counter makes the saved
 * flag recompute after each toggle. Each zoomable page keeps its own scale and offset and resets
 * them when the pager moves.
 */
package com.example.poc_android_app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One award: its gallery, its texts, its makers and the button that adds the chosen variant to
 * the vault. The award comes from the catalogue, or from the server when the catalogue holds only
 * its summary; leaving the screen sends the view time.
 */
@Composable
fun AwardDetailScreen(awardId: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // System back ends up in the same onBack call as the arrow button in the header.
    BackHandler { onBack() }

    val isDark = LocalIsDarkTheme.current
    // Picks the German or English variant of every localized field below.
    val isGerman = LanguageHelper.getActiveLanguageCode() == "de"
    val oliveAccent = Color(0xFF8A9A5B)
    val cardBg = if (isDark) Color(0xFF10131A) else Color.White
    val borderColor = if (isDark) Color(0xFF2B2F3C) else Color(0xFFDADADA)
    val textColor = if (isDark) Color.White else Color.Black
    val subColor = if (isDark) Color(0xFF9CA3AF) else Color.DarkGray

    // Keyed on awardId, so opening another award starts from that award's catalogue entry. The
    // entry is null while the catalogue is not loaded.
    val award = remember(awardId) { mutableStateOf(ShowroomData.getShowroomAward(awardId)) }
    // Set only when there is no award at all to show.
    val loadError = remember(awardId) { mutableStateOf<String?>(null) }
    // The catalogue is loaded on the IO dispatcher first and the award is read again afterwards,
    // so a null initial value is replaced once loading finishes.
    LaunchedEffect(awardId) {
        withContext(Dispatchers.IO) { ShowroomData.ensureLoaded(context) }
        ShowroomData.getShowroomAward(awardId)?.let { award.value = it }
        val cur = award.value
        // A summary or a built-in stub has no makers: the full award comes from the server.
        if (cur == null || cur.isSummary == true || (cur.variants.isEmpty() && cur.makerGroups.isEmpty())) {
            try {
                val full = withContext(Dispatchers.IO) { NetworkClient.api.getAward(awardId) }
                // Caching means later reads of ShowroomData.getShowroomAward return the full award
                // instead of the summary.
                ShowroomData.cacheAward(full)
                award.value = full
            } catch (e: Exception) {
                // If a summary is already on screen, a failed fetch leaves it in place and shows
                // no error. Otherwise the message is used, or the exception's class name when the
                // message is null.
                if (award.value == null) loadError.value = e.message ?: e.javaClass.simpleName
            }
        }
    }
    // The entry time is remembered per award. The DisposableEffect has the same key, so it is
    // disposed and restarted with a fresh timestamp when the award id changes. It receives the
    // State rather than its value, so it can read the award as loaded at that moment.
    val enterTimestampMs = remember(awardId) { System.currentTimeMillis() }
    DisposableEffect(awardId) { AwardDetailTelemetryDisposable(enterTimestampMs, awardId, context, award) }

    // Null until a maker group is chosen. While it is null, the vault button works on the whole
    // award.
    val selectedMakerGroup = remember(awardId) { mutableStateOf<MakerGroupResponse?>(null) }
    // Index into the chosen group's variants. An index outside that list simply yields no variant.
    val selectedVariantIdx = remember(awardId) { mutableIntStateOf(0) }
    // Only ever incremented; its value is used as a key so that saved is read from the store
    // again.
    val vaultRevision = remember { mutableIntStateOf(0) }
    // Null while the zoom viewer is closed. Otherwise it holds the page the viewer opens at.
    val zoomStartPage = remember { mutableStateOf<Int?>(null) }

    // Recomputed when the award or the language changes. The four fixed slots come first, with the
    // front falling back to imageUrl, followed by the extra gallery images sorted by the
    // comparator. Null or blank URLs are dropped, so the page count varies: an award with only a
    // front image and one extra image gets 2 pages. Each model is the "detail" image request, or
    // the bare URL when buildImageRequest returns null.
    val galleryItems = remember(award.value, isGerman) {
        val a = award.value ?: return@remember emptyList()
        val fixed = listOf(
            (a.imageUrlFront ?: a.imageUrl) to context.getString(R.string.gallery_front),
            a.imageUrlBack to context.getString(R.string.gallery_back),
            a.imageUrlDetail1 to context.getString(R.string.gallery_embossing),
            a.imageUrlDetail2 to context.getString(R.string.gallery_needle_hook)
        )
        // An extra image's label is the localized label, then the plain label, then an empty
        // string.
        val extra = a.galleryImages.sortedWith(AwardImageSortOrderComparator())
            .map { it.imageUrl to ((if (isGerman) it.labelDe else it.labelEn) ?: it.label ?: "") }
        (fixed + extra).mapNotNull { (url, label) ->
            url?.takeIf { it.isNotBlank() }?.let { DetailGalleryItem(model = NetworkClient.buildImageRequest(context, it, "detail") ?: it, label = label) }
        }
    }
    // The page count is read through a lambda, so the pager follows the current size of
    // galleryItems.
    val heroPagerState = rememberPagerState(pageCount = { galleryItems.size })
    LaunchedEffect(galleryItems) { scrollHeroPagerToFirstIfNeeded(heroPagerState, galleryItems) }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            val a = award.value
            val group = selectedMakerGroup.value
            // Null when no group is chosen or the index is out of range, thanks to getOrNull.
            val variant = group?.variants?.getOrNull(selectedVariantIdx.intValue)
            // Checks the saved state of the single variant when one is chosen, and of the award as
            // a whole otherwise.
            val saved = remember(vaultRevision.intValue, awardId, variant) {
                if (variant != null) PersonalVaultStore.isVariantSaved(context, awardId, variant.id) else PersonalVaultStore.isSaved(context, awardId)
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.cd_back), tint = textColor)
                }
                Text(
                    a?.let { getDisplayName(it, isGerman) }.orEmpty(),
                    color = textColor, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)
                )
                if (a != null) {
                    TextButton(onClick = {
                        // The vault's limit counts before adding; removing is always allowed.
                        if (!saved && PersonalVaultStore.getEntries(context).size >= CatalogPreferences.getVaultLimit()) {
                            CatalogPreferences.openPaywallModal()
                        } else {
                            PersonalVaultStore.toggleVariant(context, a, awardId, group, variant, selectedVariantIdx.intValue, isGerman)
                            // Bumping the counter recomputes saved, so the button label switches
                            // between add and remove.
                            vaultRevision.intValue += 1
                        }
                    }) {
                        Text(
                            if (saved) isGerman.ifTrueGerman("Löschen", "Remove") else isGerman.ifTrueGerman("+ In Tresor", "+ Add to Vault"),
                            color = oliveAccent, fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // Until an award exists, only the header and a loading or error line are shown. The
            // return@Column skips the rest of the column.
            if (a == null) {
                Text(
                    loadError.value?.let { stringResource(R.string.error_loading_award_format, it) } ?: stringResource(R.string.loading),
                    color = subColor
                )
                return@Column
            }

            if (galleryItems.isNotEmpty()) {
                // Each page is shown with Fit scaling inside a fixed 300 dp band.
                HorizontalPager(state = heroPagerState, modifier = Modifier.fillMaxWidth().height(300.dp)) { page ->
                    AsyncImage(
                        model = galleryItems[page].model,
                        contentDescription = galleryItems[page].label,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize().clickable {
                            // The zoom viewer is the macro zoom: award 1 and PRO only.
                            if (CatalogPreferences.canAccessMacroZoom(awardId)) zoomStartPage.value = page
                            else CatalogPreferences.openPaywallModal()
                        }
                    )
                }
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    galleryItems.forEachIndexed { idx, item ->
                        val sel = idx == heroPagerState.currentPage
                        Surface(
                            shape = RoundedCornerShape(999.dp),
                            color = if (sel) oliveAccent.copy(alpha = 0.2f) else Color.Transparent,
                            border = BorderStroke(1.dp, if (sel) oliveAccent else borderColor)
                        ) {
                            Text(
                                item.label, color = if (sel) oliveAccent else subColor, fontSize = 12.sp,
                                modifier = Modifier.clickable { scope.launch { animateHeroPagerToIndex(heroPagerState, idx) } }
                                    .padding(horizontal = 10.dp, vertical = 5.dp)
                            )
                        }
                    }
                }
            }

            // Category and institution date are joined with " · ", and blank parts are dropped.
            // The date uses the localized field and falls back to institutionDate.
            Text(
                listOf(getDisplayCategory(a, isGerman), (if (isGerman) a.institutionDateDe else a.institutionDateEn) ?: a.institutionDate)
                    .filter { it.isNotBlank() }.joinToString(" · "),
                color = subColor, fontSize = 13.sp
            )
            val description = (if (isGerman) a.descriptionDe else a.descriptionEn) ?: a.description
            if (description.isNotBlank()) {
                Text(stringResource(R.string.section_overview), color = oliveAccent, fontWeight = FontWeight.Bold)
                Text(description, color = textColor, fontSize = 14.sp)
            }
            val hc = a.historicalContext
            // Every step is nullable, since historicalContext itself can be null.
            val background = (if (isGerman) hc?.historicalBackgroundDe else hc?.historicalBackgroundEn) ?: hc?.historicalBackground
            if (!background.isNullOrBlank()) {
                Text(stringResource(R.string.section_historical_context), color = oliveAccent, fontWeight = FontWeight.Bold)
                Text(background, color = textColor, fontSize = 14.sp)
            }

            Text(stringResource(R.string.metadata_maker), color = oliveAccent, fontWeight = FontWeight.Bold)
            // The selection states are passed themselves rather than their values, so the maker
            // list can read and change the selection that variant and saved are computed from.
            MakerDetailScreen(
                award = a, isGerman = isGerman,
                selectedMakerGroup = selectedMakerGroup, selectedVariantIdx = selectedVariantIdx,
                oliveAccent = oliveAccent, cardBg = cardBg, borderColor = borderColor,
                textColor = textColor, textColorSecondary = subColor
            )
        }

        // Composed after the column in the same Box, so the viewer covers the whole detail screen
        // until onClose clears the start page.
        zoomStartPage.value?.let { start ->
            AwardZoomViewer(galleryItems, start, onClose = { zoomStartPage.value = null })
        }
    }
}

/** The gallery over the whole screen, each image zoomable by pinch, pan and double tap. */
@Composable
private fun AwardZoomViewer(galleryItems: List<DetailGalleryItem>, startPage: Int, onClose: () -> Unit) {
    // The viewer's pager is separate from the hero pager. It starts at page 0 and is moved to
    // startPage by the effect below.
    val scope = rememberCoroutineScope()
    val pagerState = rememberPagerState(pageCount = { galleryItems.size })
    LaunchedEffect(startPage) { scrollToPage(pagerState, startPage) }
    // Composed after the screen's own BackHandler, so while the viewer is open, back closes the
    // viewer instead of leaving the screen.
    BackHandler { onClose() }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            ZoomablePage(pagerState, page, galleryItems[page])
        }
        IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd)) {
            Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.cd_close), tint = Color.White)
        }
        Row(Modifier.align(Alignment.BottomCenter).padding(16.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // The previous arrow is hidden on the first page and the next arrow on the last. With
            // 3 images, page 0 shows only next and page 2 shows only previous.
            if (pagerState.currentPage > 0) {
                IconButton(onClick = { scope.launch { scrollToPreviousPage(pagerState) } }) {
                    Icon(painterResource(R.drawable.ic_chevron_left), contentDescription = null, tint = Color.White)
                }
            }
            if (pagerState.currentPage < galleryItems.lastIndex) {
                IconButton(onClick = { scope.launch { animateToNextPage(pagerState) } }) {
                    Icon(painterResource(R.drawable.ic_chevron_right), contentDescription = null, tint = Color.White)
                }
            }
        }
    }
}

/**
 * Zoom state is remembered per page. lastUpTime and lastUpPosition are kept between gestures and
 * passed to the pointer handler together with scale and offset.
 */
@Composable
private fun ZoomablePage(pagerState: PagerState, page: Int, item: DetailGalleryItem) {
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val lastUpTime = remember { mutableLongStateOf(0L) }
    val lastUpPosition = remember { mutableStateOf(Offset.Zero) }
    // Runs again every time the current page changes, and passes this page's own index to the
    // reset.
    LaunchedEffect(pagerState.currentPage) { resetZoomOnPageChange(pagerState, page, scale, offset) }
    // Loads hdModel rather than the smaller model used by the hero pager.
    AsyncImage(
        model = item.hdModel,
        contentDescription = stringResource(R.string.cd_zoomed_image),
        contentScale = ContentScale.Fit,
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit, ZoomPointerInputHandler(scale, offset, lastUpTime, lastUpPosition))
            .graphicsLayer {
                // Scale and offset are read inside the graphicsLayer block, so a zoom gesture
                // updates only the layer and does not recompose the image.
                scaleX = scale.floatValue
                scaleY = scale.floatValue
                translationX = offset.value.x
                translationY = offset.value.y
            }
    )
}
