/*
 * Builds the onboarding guide's three numbered steps and the FAQ list screen. GuideSteps takes
 * each step's done flag from the ModuleStatus snapshot and the card count. Steps 1 and 2 call
 * DeviceBridge launchers and fall back to help when opening fails. FaqScreen shows a back header,
 * then one row per FAQ entry.
 */
package com.melrotec.miuix.cardface.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melrotec.miuix.cardface.core.ModuleStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.GuideSteps(
    status: ModuleStatus?,
    context: Context,
    scope: CoroutineScope,
    model: AppModel,
    cardCount: Int,
    showLsposedHelp: MutableState<Boolean>,
) {
    // A null status means nothing is known yet, so step 1 shows as not done.
    val moduleOk = status != null && status.lsposedInstalled && status.moduleActivated
    // Keyed on context only; the lambda writes into the caller-owned showLsposedHelp state.
    val onOpenLsposed = remember(context) {
        {
            val opened = DeviceBridge.openLsposed(context)
            // If LSPosed could not be opened, show how to open it instead.
            if (!opened) showLsposedHelp.value = true
        }
    }
    NumberedStep(
        index = 1,
        title = "在 LSPosed 里启用模块",
        detail = "勾选作用域：小米智能卡。改完建议重启一次手机。",
        done = moduleOk,
        actionLabel = "打开 LSPosed",
        onAction = onOpenLsposed,
    )
    // Step 2 counts as done only once a hook time has been recorded.
    val readOk = status != null && status.walletInstalled && status.lastHookAt > 0L
    // Keyed on status too, because the wallet kind passed to openWallet comes from it; without
    // that key the lambda would keep an old kind.
    val onOpenWallet: () -> Unit =
        remember(context, status, scope, model) {
            {
                val opened = DeviceBridge.openWallet(context, status?.walletKind)
                // If the wallet could not be opened, fall back to GuideNoAppNotice on the
                // caller's scope.
                if (!opened) scope.launch { GuideNoAppNotice(model)() }
            }
        }
    NumberedStep(
        index = 2,
        title = "打开卡包，把卡面浏览一遍",
        detail = "卡包加载过的卡面才会被记录下来，稍后就能在这里替换。",
        done = readOk,
        actionLabel = "打开卡包",
        onAction = onOpenWallet,
    )
    // Step 3 has no action; cardCount 1 marks it done, while 0 leaves it open.
    NumberedStep(
        index = 3,
        title = "回到卡面工坊，选一张卡面换图",
        detail = "点卡面 → 从相册选 → 裁剪 → 保存并应用，重启卡包后生效。",
        done = cardCount > 0,
    )
}

@Composable
fun FaqScreen(innerPadding: PaddingValues, onBack: () -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(top = innerPadding.calculateTopPadding(), bottom = innerPadding.calculateBottomPadding() + 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(key = "header") { BackHeader("常见问题", onBack) }
        // Keys follow the index, so the third entry gets "faq_2"; none can clash with "header".
        items(FAQ_ITEMS.size, key = { "faq_$it" }, itemContent = ComposableSingletons.faqItems)
    }
}
