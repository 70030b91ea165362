/*
 * Shows an online card-face catalog in a two-column grid, plus favourite and recent modes read
 * from CatalogRepository. A first-page effect keyed on category, applied search, applied filter
 * and retry loads the items. A scroll effect passes the last visible index and the item count to
 * CatalogScrollCollector, which gets the same state as loadMore. Both loaders share a generation
 * counter, and a load whose captured generation is outdated drops its result and leaves loading
 * alone. A picked item opens a dialog for favouriting it or downloading it through
 * runImageDownload.
 */
package com.melrotec.miuix.cardface.ui

import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.melrotec.miuix.cardface.core.catalog.CatalogCategory
import com.melrotec.miuix.cardface.core.catalog.CatalogItem
import com.melrotec.miuix.cardface.core.catalog.CatalogPage
import com.melrotec.miuix.cardface.core.catalog.CatalogRepository
import com.melrotec.miuix.cardface.core.catalog.HibankCatalogSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.overlay.OverlayDialog
import top.yukonga.miuix.kmp.theme.MiuixTheme

// Card-face catalog: browse the online catalog by category, search and filter it, page through it,
// keep favourites, and download a face to hand it on to the crop.
@Composable
fun CatalogScreen(model: AppModel, padding: PaddingValues, onBack: () -> Unit, onPick: (Uri) -> Unit) {
    val context = LocalContext.current
    val repo = remember { CatalogRepository(context) }
    val scope = rememberCoroutineScope()
    val gridState = rememberLazyGridState()
    var category by remember { mutableStateOf(CatalogCategory.BANK) }
    // 0 = online catalog, 1 = favourites, 2 = recently used.
    val mode = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(false) }
    val pageInfo = remember { mutableStateOf<CatalogPage?>(null) }
    val page = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    // Incremented by each first-page load; a load that finds another value on return knows it was
    // replaced and drops its result.
    val generation = remember { mutableIntStateOf(0) }
    val appliedSearch = remember { mutableStateOf("") }
    val appliedFilter = remember { mutableStateOf("") }
    // Category the shown items came from, or null after a failed first load; loadMore appends only
    // when it equals the current category.
    val itemsCategory = remember { mutableStateOf<CatalogCategory?>(null) }
    val items = remember { mutableStateOf(emptyList<CatalogItem>()) }
    val loadMoreJob = remember { mutableStateOf<Job?>(null) }
    val selected = remember { mutableStateOf<CatalogItem?>(null) }
    val downloadState = remember { mutableStateOf<String?>(null) }
    val downloadJob = remember { mutableStateOf<Job?>(null) }
    val localRevision = remember { mutableIntStateOf(0) }
    var search by remember { mutableStateOf("") }
    var filter by remember { mutableStateOf("") }
    var retry by remember { mutableIntStateOf(0) }
    // Thumbnails are used only when data saver is on and rememberIsWifi returns false; the flag
    // reaches the grid items and the dialog preview.
    val useThumbnails = model.prefs.dataSaver && !rememberIsWifi(context)
    // Reading the revision here means a bump of localRevision refreshes list and re-keys every
    // grid item.
    val rev = localRevision.intValue

    // First page of the category for the applied search and filter; a newer generation drops
    // whatever an older load or a pending next page brings back.
    LaunchedEffect(category, appliedSearch.value, appliedFilter.value, retry) {
        // The generation is bumped before the pending next-page job is cancelled, so that job's
        // finally block sees a mismatch and leaves items and loading alone.
        val gen = ++generation.intValue
        loadMoreJob.value?.cancel()
        loading.value = true
        error.value = null
        try {
            val first = withContext(Dispatchers.IO) { loadCatalogPage(repo, category, appliedSearch, appliedFilter) }
            items.value = first.items
            pageInfo.value = first
            page.intValue = first.page
            itemsCategory.value = category
            animateGridScrollToTarget(gridState, 0)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a restart of this effect is not reported as a load
            // error.
            throw e
        } catch (e: Throwable) {
            // A failed first page clears items, page info and itemsCategory, and this also blocks
            // loadMore until a later load succeeds.
            items.value = emptyList()
            pageInfo.value = null
            itemsCategory.value = null
            error.value = e.message ?: "在线目录加载失败"
        } finally {
            // Only the newest run clears loading; an outdated run must not hide the spinner of the
            // run that replaced it.
            if (gen == generation.intValue) loading.value = false
        }
    }
    LaunchedEffect(category) {
        // Emits pairs such as (19, 21), the last visible index and the total count; the pair
        // changes while scrolling and when items are appended.
        snapshotFlow {
            (gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) to gridState.layoutInfo.totalItemsCount
        }.collect(
            CatalogScrollCollector(
                gridState, category, scope, mode, loading, pageInfo, page, error, generation, appliedSearch,
                appliedFilter, repo, itemsCategory, items, loadMoreJob
            )
        )
    }

    // Favourites and recents are read again from repo on each mode or revision change, so
    // un-favouriting an item in mode 1 removes it at once; mode 0 shows the loaded items.
    val list = remember(mode.intValue, rev, items.value) {
        when (mode.intValue) {
            1 -> repo.favorites()
            2 -> repo.recents()
            else -> items.value
        }
    }
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        state = gridState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 16.dp,
            top = padding.calculateTopPadding(),
            end = 16.dp,
            bottom = padding.calculateBottomPadding() + 28.dp
        ),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item(key = "header", span = { GridItemSpan(maxLineSpan) }) { BackHeader("卡面库", onBack) }
        // A leading dot marks the current tab, as in the gallery's option rows.
        item(key = "tabs", span = { GridItemSpan(maxLineSpan) }) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // A category tap also returns to online mode; tapping the category already shown
                // changes no effect key and does not reload.
                CatalogCategory.entries.forEach { c ->
                    TextButton(
                        text = (if (mode.intValue == 0 && category == c) "● " else "") + c.label,
                        onClick = { mode.intValue = 0; category = c }
                    )
                }
                // Index i + 1 gives 1 for 收藏 and 2 for 最近, the mode numbers used by list and by
                // the empty hints.
                listOf("收藏", "最近").forEachIndexed { i, label ->
                    TextButton(text = (if (mode.intValue == i + 1) "● " else "") + label, onClick = { mode.intValue = i + 1 })
                }
            }
        }
        if (mode.intValue == 0) {
            item(key = "search", span = { GridItemSpan(maxLineSpan) }) {
                Card(modifier = Modifier.fillMaxWidth(), cornerRadius = 20.dp, insideMargin = PaddingValues(16.dp)) {
                    // Typing changes only search and filter; the first-page effect keys on the
                    // applied copies, so nothing loads until 搜索 is tapped.
                    TextField(value = search, onValueChange = { search = it }, label = "搜索卡面名称", singleLine = true, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(10.dp))
                    TextField(value = filter, onValueChange = { filter = it }, label = category.filterLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            pageInfo.value?.let { "共 ${it.total} 张" } ?: "",
                            style = MiuixTheme.textStyles.footnote1,
                            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                            modifier = Modifier.weight(1f)
                        )
                        // Tapping 搜索 again with unchanged text writes equal values and starts no
                        // load.
                        TextButton(text = "搜索", onClick = { appliedSearch.value = search; appliedFilter.value = filter })
                    }
                }
            }
            error.value?.let { err ->
                item(key = "error", span = { GridItemSpan(maxLineSpan) }) {
                    Card(modifier = Modifier.fillMaxWidth(), cornerRadius = 20.dp, insideMargin = PaddingValues(20.dp)) {
                        Text(err, style = MiuixTheme.textStyles.body2, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
                        Spacer(Modifier.height(10.dp))
                        // retry is a key of the first-page effect, so incrementing it reruns the
                        // load with the same category, search and filter.
                        TextButton(text = "重试", onClick = { retry++ }, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
        // In online mode the empty hint waits until loading ends without an error; favourites and
        // recents show it whenever they are empty.
        if (list.isEmpty() && !(mode.intValue == 0 && (loading.value || error.value != null))) {
            item(key = "empty", span = { GridItemSpan(maxLineSpan) }) {
                EmptyHint(listOf("没有找到卡面", "还没有收藏的卡面", "还没有用过的卡面")[mode.intValue], Modifier.padding(32.dp))
            }
        }
        items(list.size, contentType = CatalogGridContentTypeLookup(CatalogGridNullContentType, list)) { index ->
            // Keyed on the local revision so favourite marks and downloaded state are read again.
            key(rev) { CatalogGridItemContent(index, list, repo, useThumbnails, scope, model, selected, localRevision) }
        }
        if (mode.intValue == 0 && loading.value) {
            item(key = "loading", span = { GridItemSpan(maxLineSpan) }) { LoadingIndicator() }
        }
    }

    // The picked face: preview, favourite, and 使用 which downloads it and hands it on.
    val chosen = selected.value
    // Dismissing cancels any running download and clears the selection, which hides the dialog.
    OverlayDialog(
        show = chosen != null,
        title = chosen?.title ?: "",
        summary = chosen?.subtitle,
        onDismissRequest = { downloadJob.value?.cancel(); selected.value = null },
    ) {
        if (chosen != null) {
            // Keyed on rev, so the bump after a toggle reads isFavorite again and flips the button
            // label.
            val favorite = remember(chosen, rev) { repo.isFavorite(chosen) }
            AppAsyncImage(
                model = if (useThumbnails) HibankCatalogSource.previewUrl(chosen.imageUrl) else chosen.imageUrl,
                contentDescription = chosen.title,
                modifier = Modifier.fillMaxWidth().aspectRatio(CardImaging.TARGET_RATIO).clip(RoundedCornerShape(16.dp)),
                placeholder = cardThumbnailGradient()
            )
            downloadState.value?.let {
                Text(it, style = MiuixTheme.textStyles.footnote1, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, modifier = Modifier.padding(top = 8.dp))
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // localRevision is bumped even when toggleFavorite throws; the failure goes to
                // notifyFavoriteFailure in a coroutine.
                TextButton(
                    text = if (favorite) "取消收藏" else "收藏",
                    onClick = {
                        runCatching { repo.toggleFavorite(chosen) }
                            .onFailure { failure -> scope.launch { notifyFavoriteFailure(model, failure) } }
                        localRevision.intValue++
                    },
                    modifier = Modifier.weight(1f)
                )
                // The job is stored in downloadJob, which keeps 使用 disabled while it is non-null;
                // runImageDownload receives downloadJob and selected along with the other state.
                TextButton(
                    text = "使用",
                    onClick = {
                        downloadJob.value = scope.launch {
                            runImageDownload(onPick, model, repo, chosen, downloadState, localRevision, selected, downloadJob)
                        }
                    },
                    enabled = downloadJob.value == null,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.textButtonColorsPrimary()
                )
            }
        }
    }
}

/**
 * Appends the page after [page] for the applied search and filter; only in the online mode, one
 * load at a time, and only while the items shown belong to [category] and pages remain.
 */
internal fun loadMore(
    category: CatalogCategory,
    scope: CoroutineScope,
    mode: MutableIntState,
    loading: MutableState<Boolean>,
    pageInfo: MutableState<CatalogPage?>,
    page: MutableIntState,
    error: MutableState<String?>,
    generation: MutableIntState,
    appliedSearch: MutableState<String>,
    appliedFilter: MutableState<String>,
    repo: CatalogRepository,
    itemsCategory: MutableState<CatalogCategory?>,
    items: MutableState<List<CatalogItem>>,
    loadMoreJob: MutableState<Job?>,
) {
    // Nothing is appended before a first page has loaded or after one has failed, because pageInfo
    // is null in both cases.
    val info = pageInfo.value ?: return
    // Example: with page 3 and info.pages 3 the call returns at once. It also returns outside
    // online mode, while a load runs, or while the items belong to another category.
    if (mode.intValue != 0 || loading.value || itemsCategory.value != category || page.intValue >= info.pages) return
    val gen = generation.intValue
    // loading is set before the coroutine starts, so scroll events that arrive meanwhile return at
    // the guard instead of requesting the same page twice.
    loading.value = true
    loadMoreJob.value = scope.launch {
        try {
            val next = withContext(Dispatchers.IO) {
                loadCatalogPage(repo, category, page.intValue + 1, appliedSearch.value, appliedFilter.value)
            }
            // A newer first-page load has replaced the items, so appending this page would mix old
            // and new results.
            if (gen != generation.intValue) return@launch
            items.value = items.value + next.items
            page.intValue = next.page
            pageInfo.value = next
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Items already shown stay in place; only the error card with 重试 is added.
            if (gen == generation.intValue) error.value = e.message ?: "在线目录加载失败"
        } finally {
            // An outdated job leaves loading and loadMoreJob to the newer first-page load that now
            // owns them.
            if (gen == generation.intValue) {
                loading.value = false
                loadMoreJob.value = null
            }
        }
    }
}
