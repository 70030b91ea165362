/*
 * Shows the recognised card faces in a two-column grid, with a full-width header and, when the
 * list is empty, an empty-state card. The face list is re-read from prefs whenever the prefs
 * revision, the store revision or a local refresh counter changes. Tapping a face opens the
 * editor. Items get the sheetFace state, and setting it opens a bottom sheet with copy, rename and
 * blacklist actions. Rename opens a dialog driven by the renaming and renameInput state.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.melrotec.miuix.cardface.core.CardFaceItem
import com.melrotec.miuix.cardface.syncCardsAndRefresh
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.BankCards
import top.yukonga.miuix.kmp.overlay.OverlayBottomSheet
import top.yukonga.miuix.kmp.overlay.OverlayDialog
import top.yukonga.miuix.kmp.preference.ArrowPreference

/** 首页：卡包里识别到的卡面网格；点卡面进编辑页，长按或更多打开操作面板。 */
@Composable
fun HomeScreen(model: AppModel, padding: PaddingValues, onOpenEditor: (String) -> Unit, onOpenGuide: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = model.prefs
    val animationsEnabled = LocalAnimationsEnabled.current
    // A plain counter used only as a remember key below. Bumping it forces faces to be re-read
    // even when neither revision moved.
    val refreshTick = remember { mutableIntStateOf(0) }
    // Guards the demo button against a second load while one is running, and switches its label to
    // the loading text.
    val demoLoading = remember { mutableStateOf(false) }
    // Non-null means the action sheet is open for that face. Each sheet action clears it before
    // doing its work.
    val sheetFace = remember { mutableStateOf<CardFaceItem?>(null) }
    // Kept apart from renaming so the typed text lives in its own state. It is seeded from the
    // face's customName, or empty, when the dialog opens.
    val renameInput = remember { mutableStateOf("") }
    var renaming by remember { mutableStateOf<CardFaceItem?>(null) }
    // Any failure reading faces gives an empty list, which shows the empty-state card rather than
    // breaking the screen.
    val faces = remember(prefs.revision, model.storeRevision, refreshTick.intValue) {
        runCatching { prefs.cardFaces() }.getOrDefault(emptyList())
    }

    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = padding.calculateTopPadding(), end = 16.dp, bottom = padding.calculateBottomPadding() + 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(key = "header", span = { GridItemSpan(maxLineSpan) }) {
            LargeTitleHeader(title = "卡面", actions = {
                IconButton(onClick = {
                    scope.launch {
                        // The sync runs on the IO dispatcher. The tick is bumped only after it
                        // returns, back in the composition's scope, so the grid re-reads the faces
                        // it wrote.
                        withContext(Dispatchers.IO) { syncCardsAndRefresh(context, model) }
                        refreshTick.intValue++
                    }
                }, content = HomeScreenIcons.refreshIcon)
            })
        }
        // Spanning maxLineSpan makes the empty card take the full row instead of one of the two
        // columns.
        if (faces.isEmpty()) {
            item(key = "empty", span = { GridItemSpan(maxLineSpan) }) {
                EmptyCard(
                    icon = MiuixIcons.BankCards,
                    title = "还没有卡面",
                    description = "在 LSPosed 里启用模块，再打开卡包把卡面浏览一遍，卡面就会出现在这里。",
                    action = {
                        Spacer(Modifier.height(16.dp))
                        PrimaryButton(text = "查看使用说明", onClick = onOpenGuide, modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(10.dp))
                        SecondaryButton(text = if (demoLoading.value) "正在载入…" else "载入演示卡面", onClick = {
                            if (!demoLoading.value) {
                                // The flag is set before the coroutine starts, so a second tap
                                // made before loading begins finds it true and is ignored.
                                demoLoading.value = true
                                scope.launch { loadDemoCards(model, context, prefs, model.store, demoLoading, refreshTick) }
                            }
                        }, modifier = Modifier.fillMaxWidth())
                    },
                )
            }
        } else {
            // Grid keys must be unique, so two faces sharing one url would clash here.
            items(faces.size, key = { faces[it].url }) { index ->
                HomeScreenItemContent(faces, index, animationsEnabled, { OpenEditorAction(onOpenEditor, it)() }, model.store, sheetFace)
            }
        }
    }

    sheetFace.value?.let { face ->
        OverlayBottomSheet(show = true, title = face.displayName, onDismissRequest = { sheetFace.value = null }) {
            // A notice is shown only when copyText reports success.
            ArrowPreference(title = "复制卡面地址", summary = face.url, startAction = HomeScreenIcons.copyAddressIcon, onClick = {
                sheetFace.value = null
                if (DeviceBridge.copyText(context, face.url)) scope.launch { notifyCardAddressCopied(model) }
            })
            // The sheet closes and the rename dialog opens for this face.
            ArrowPreference(title = "重命名", startAction = HomeScreenIcons.renameIcon, onClick = {
                sheetFace.value = null
                renameInput.value = face.customName.orEmpty()
                renaming = face
            })
            // The url is written to the blacklist at once, and only the notice runs in the
            // coroutine.
            ArrowPreference(title = "加入黑名单", summary = "不再在首页显示这张卡面", startAction = HomeScreenIcons.blacklistIcon, onClick = {
                sheetFace.value = null
                prefs.addBlacklisted(face.url)
                scope.launch { notifyBlacklisted(model) }
            })
        }
    }

    renaming?.let { face ->
        OverlayDialog(show = true, title = "重命名卡面", summary = "留空则恢复默认名称", onDismissRequest = { renaming = null }) {
            // Input is cut to 60 characters, so a 75-character paste keeps only its first 60.
            TextField(value = renameInput.value, onValueChange = { renameInput.value = it.take(60) }, label = "卡面名称", singleLine = true, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                TextButton("取消", onClick = { renaming = null }, modifier = Modifier.weight(1f))
                // The raw input is stored; per the dialog summary, an empty name restores the
                // default name.
                TextButton("保存", onClick = {
                    prefs.setCustomName(face.url, renameInput.value)
                    renaming = null
                    scope.launch { notifyRenamed(model, renameInput, face) }
                }, modifier = Modifier.weight(1f))
            }
        }
    }
}
