/*
 * Holds app-wide state for the Compose screens: preferences, image store, snackbar host, preview
 * flags, the editor draft, a store revision counter, crop routing and catalog routing. notify
 * shows short snackbar messages from a main-thread scope. A crop batch starts with startCropBatch,
 * which fills a queue and exposes the first Uri. Each advanceCropBatch call then drops the handled
 * head and exposes the next Uri, and resets the counters once the queue is empty.
 * applyDevHookToPlugin runs on IO and reports whether the hook points reached the card package
 * directory or were only saved.
 */
package com.melrotec.miuix.cardface.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import com.melrotec.miuix.cardface.core.AppPrefs
import com.melrotec.miuix.cardface.core.CardSync
import com.melrotec.miuix.cardface.core.ImageStore
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.SnackbarDuration
import top.yukonga.miuix.kmp.basic.SnackbarHostState

/** 共享应用状态与跨页面动作。 */
class AppModel(context: Context) {
    val context: Context = context.applicationContext
    val prefs = AppPrefs(this.context)
    val store = ImageStore(this.context)
    val snackbar = SnackbarHostState()

    /**
     * SupervisorJob keeps one failed launch from cancelling later ones, and Main.immediate runs
     * the work at once when the caller is already on the main thread.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun notify(message: String) {
        uiScope.launch {
            // Exceptions from showSnackbar are swallowed, so a message that cannot be shown never
            // propagates out of the launch.
            runCatching {
                snackbar.showSnackbar(message = message, duration = SnackbarDuration.Short)
            }
        }
    }

    var galleryPreviewVisible by mutableStateOf(false)
    var posterPreviewVisible by mutableStateOf(false)
    var editor by mutableStateOf(EditorDraft("")); private set

    fun openEditor(url: String) {
        // Reopening the same url keeps the current draft and its edits, while a different url
        // replaces it with a fresh EditorDraft.
        if (editor.url != url) editor = EditorDraft(url)
    }

    var storeRevision by mutableStateOf(0); private set
    /**
     * Composables that read storeRevision recompose when it changes, so calling this after a store
     * change refreshes them.
     */
    fun bumpStore() { storeRevision++ }

    // 裁切：目标页面、当前图片与批量队列
    var cropTarget by mutableStateOf(CropTarget.Editor)
    var cropUri by mutableStateOf<Uri?>(null)
    private val cropQueue = ArrayDeque<Uri>()
    var cropBatchTotal by mutableStateOf(0)
    var cropBatchIndex by mutableStateOf(0)
    /** 本批中保存失败的张数。 */
    var cropBatchFailures = 0

    fun startCrop(target: CropTarget) {
        cropTarget = target
    }

    fun startCropBatch(target: CropTarget, uris: List<Uri>) {
        cropTarget = target
        cropQueue.clear()
        cropQueue.addAll(uris)
        cropBatchTotal = uris.size
        cropBatchFailures = 0
        // The index counts from 1, so three uris give index 1 of total 3. An empty list gives 0 of
        // 0 and a null cropUri.
        cropBatchIndex = if (uris.isEmpty()) 0 else 1
        cropUri = uris.firstOrNull()
    }

    fun advanceCropBatch(): Boolean {
        if (cropQueue.isEmpty()) return false
        // The head is the Uri just handled. With queue [a, b], this call drops a, sets index 2 and
        // cropUri to b, and returns true. The next call drops b, zeroes the counters and returns
        // false, leaving cropUri at b.
        cropQueue.removeFirst()
        if (cropQueue.isEmpty()) {
            cropBatchTotal = 0
            cropBatchIndex = 0
            return false
        }
        cropBatchIndex++
        cropUri = cropQueue.first()
        return true
    }

    /** 目录选择经过位置交给编辑页（true）或相册预览（false）。 */
    var catalogForEditor by mutableStateOf(false); private set

    fun openCatalog(target: CropTarget) {
        // Every target other than Editor routes the catalog choice to the gallery preview.
        catalogForEditor = target == CropTarget.Editor
    }

    /** 把已保存的 hook 点交给卡包：root 写入卡包目录；否则模块从 LSPosed 远程配置读取。 */
    suspend fun applyDevHookToPlugin(): DevHookApplyResult = withContext(Dispatchers.IO) {
        // The outcome rests only on the Boolean from writeMapSnapshot: true gives AppliedFile with
        // no detail, and false gives Saved with an explanation.
        if (CardSync.writeMapSnapshot(context, prefs)) DevHookApplyResult(DevHookApplyState.AppliedFile, "已写入卡包", "")
        else DevHookApplyResult(DevHookApplyState.Saved, "已保存 hook 点，重启卡包后生效", "没能写入卡包目录（需要 root），模块会从 LSPosed 远程配置读取。")
    }
}

enum class DevHookApplyState { AppliedFile, Saved }

class DevHookApplyResult(val state: DevHookApplyState, val label: String, val detail: String)

val LocalAnimationsEnabled = staticCompositionLocalOf { true }

/** 卡面选择目录：id → 中文名。 */
val CARD_LOGOS: List<Pair<String, String>> = listOf(
    "jingjinji" to "京津冀",
    "shanghai" to "上海",
    "qvanchengtong" to "泉城通",
    "yinchuan" to "银川",
)
