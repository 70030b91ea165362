/*
 * Shows a form for a custom hook point: class name, method name, an optional parameter class, and
 * two flags for how the page address passes through the parameter. Values are read from
 * model.prefs once into local Compose state, and only that local state changes while the user
 * edits. Pressing save copies the state back into prefs, then calls model.applyDevHookToPlugin in
 * a coroutine and reports its result through model.notify. Clearing resets only the local state,
 * so prefs keep their old values until save is pressed again.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.preference.SwitchPreference

/** 自定义 hook 点：填类名/方法名/参数类名，把平台 hook 点改到你逆出来的新点。 */
@Composable
fun DevHookScreen(model: AppModel, innerPadding: PaddingValues, onBack: () -> Unit) {
    val prefs = model.prefs
    val scope = rememberCoroutineScope()

    // remember has no key, so these copies are taken when the screen enters composition; later
    // changes to prefs from elsewhere do not update the fields.
    var cls by remember { mutableStateOf(prefs.hookClass) }
    var method by remember { mutableStateOf(prefs.hookMethod) }
    var arg by remember { mutableStateOf(prefs.hookMethodArg) }
    var fromArg by remember { mutableStateOf(prefs.hookLoadUrlFromArg) }
    var replaceToArg by remember { mutableStateOf(prefs.hookReplaceUrlToArg) }

    // Top padding comes straight from innerPadding, and the bottom adds 24.dp so the last buttons
    // are not flush with the bottom inset.
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(top = innerPadding.calculateTopPadding(), bottom = innerPadding.calculateBottomPadding() + 24.dp),
    ) {
        item(key = "header") { BackHeader("自定义 hook 点", onBack) }
        item(key = "intro") { SectionHint("把平台的两个 hook 点改到你逆出来的新点（迎新包回退用）。留空即用内置默认点。只接受「类名 / 方法名」（静态方法），启动或重启两个图面进程生效；改坏点可在此清空后重启恢复。") }

        item(key = "fields") {
            Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), insideMargin = PaddingValues(16.dp)) {
                TextField(value = cls, onValueChange = { cls = it }, modifier = Modifier.fillMaxWidth(), label = "类名（完整包名）", singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
                Spacer(Modifier.height(10.dp))
                TextField(value = method, onValueChange = { method = it }, modifier = Modifier.fillMaxWidth(), label = "方法名", singleLine = true)
                Spacer(Modifier.height(10.dp))
                TextField(value = arg, onValueChange = { arg = it }, modifier = Modifier.fillMaxWidth(), label = "参数类名（可留空）", singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
            }
        }

        item(key = "switches") {
            Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                SwitchPreference(checked = fromArg, onCheckedChange = { fromArg = it }, title = "从参数读取卡面地址", summary = "参数里是原图 URL 时打开")
                RowDivider()
                SwitchPreference(checked = replaceToArg, onCheckedChange = { replaceToArg = it }, title = "把替换结果写回参数", summary = "方法本身返回空、靠参数传地址时打开")
            }
        }

        item(key = "save") {
            Column(modifier = Modifier.padding(16.dp, 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                PrimaryButton("保存 hook 点", {
                    // Trimming keeps stray spaces out of the saved names; a field holding only
                    // spaces is saved as an empty string.
                    prefs.hookClass = cls.trim()
                    prefs.hookMethod = method.trim()
                    prefs.hookMethodArg = arg.trim()
                    prefs.hookLoadUrlFromArg = fromArg
                    prefs.hookReplaceUrlToArg = replaceToArg
                    // All five prefs are written before this coroutine starts, so the apply call
                    // runs after the new values are stored. The scope is tied to this composition,
                    // so leaving the screen cancels an apply that has not finished.
                    scope.launch {
                        val result = model.applyDevHookToPlugin()
                        // Only the AppliedFile state gets the fixed restart message; every other
                        // state shows the result's label and detail on two lines.
                        if (result.state == DevHookApplyState.AppliedFile) model.notify("要重启两个图画面进程生效")
                        else model.notify("${result.label}\n${result.detail}")
                    }
                }, Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
                // This resets only the fields on screen; saving afterwards is what writes empty
                // values and both flags as false into prefs.
                SecondaryButton("清空", {
                    cls = ""
                    method = ""
                    arg = ""
                    fromArg = false
                    replaceToArg = false
                }, Modifier.fillMaxWidth())
            }
        }
    }
}
