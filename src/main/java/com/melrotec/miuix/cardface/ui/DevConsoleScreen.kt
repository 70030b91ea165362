/*
 * Lets the user run shell command strings through RootShell.exec and shows the formatted result as
 * monospace text. The text field, the Run button, the preset buttons and the output card all share
 * three remembered states: command, output and running. Every launch goes through the local run
 * function. run first marks the screen busy and shows a header, then a coroutine fills in the
 * result and clears the busy flag.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.melrotec.miuix.cardface.core.RootShell
import com.melrotec.miuix.cardface.core.WalletApps

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.SmallTopAppBar
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * 诊断终端：通过 su -c 执行命令，预置几条常用命令一键运行，
 * 输出原样显示在终端框里。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DevConsoleScreen(
    innerPadding: PaddingValues,
    onBack: () -> Unit,
) {
    // Only the restart preset uses this, to look up the wallet package.
    val context = LocalContext.current
    var command by remember { mutableStateOf("id; getenforce") }
    var output by remember { mutableStateOf("") }
    // Stays true from the start of run until the result is written. While true it blocks a second
    // run, disables the text field and changes the button label.
    var running by remember { mutableStateOf(false) }
    // This scope belongs to the composition, so leaving the screen cancels any coroutine that is
    // still running.
    val scope = rememberCoroutineScope()

    // Returns early while busy or on blank input, so "   " is ignored. It copies cmd into command
    // so that preset commands appear in the field. The header is shown right away and then
    // replaced when exec returns.
    fun run(cmd: String) {
        if (running || cmd.isBlank()) return
        command = cmd
        running = true
        output = "> $cmd\n\n"
        scope.launch {
            // exec blocks, so it runs on the IO dispatcher with a 15_000 ms timeout. withContext
            // then resumes on the scope's main dispatcher, which is where the state writes below
            // happen.
            val r = withContext(Dispatchers.IO) { RootShell.exec(cmd, timeoutMs = 15_000) }
            // Builds the output from the header, any flag lines, stdout, an optional stderr
            // section and the exit code. For example, stdout "uid=0" with blank stderr and exit
            // code e gives "> cmd\n\n" + "uid=0" + "\n[exit=e]".
            output = buildString {
                append("> ").append(cmd).append("\n\n")
                if (r.rootUnavailable) append("[没有 root 权限]\n")
                if (r.timedOut) append("[超时]\n")
                append(r.stdout)
                if (r.stderr.isNotBlank()) append("\n[stderr]\n").append(r.stderr)
                append("\n[exit=").append(r.exitCode).append(']')
            }
            running = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = innerPadding.calculateTopPadding()),
    ) {
        SmallTopAppBar(
            title = "诊断终端",
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(MiuixIcons.Back, contentDescription = null)
                }
            },
        )
        // weight(1f) gives this column the height left under the top bar, and that space scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Spacer(Modifier.height(4.dp))
            TextField(
                value = command,
                onValueChange = { command = it },
                modifier = Modifier.fillMaxWidth(),
                label = "su -c 命令",
                enabled = !running,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(
                    text = if (running) "执行中…" else "运行",
                    onClick = { run(command) },
                )
                // Clearing only resets the text. A run in progress still overwrites it when it
                // finishes.
                TextButton(text = "清空", onClick = { output = "" })
            }

            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // If WalletApps.primary returns null, the fixed package name is used instead. The
                // trailing echo gives visible output, because force-stop prints nothing.
                TextButton(text = "重启卡包", onClick = {
                    val pkg = WalletApps.primary(context)?.packageName ?: "com.miui.tsmclient"
                    run("am force-stop $pkg; echo done")
                })
                // The paths go through /proc/1/root, the root directory of process 1. The globs
                // match cache entries by prefix.
                TextButton(text = "清卡包图片缓存", onClick = {
                    run("rm -rf /proc/1/root/data/data/com.miui.tsmclient/cache/image_manager_disk_cache* " +
                        "/proc/1/root/data/data/com.miui.tsmclient/cache/image_cache*; echo done")
                })
                // ls -t lists the modules_*.log files newest first and head -1 picks the newest.
                // tail keeps the last 20 matching lines. Errors from ls are discarded.
                TextButton(text = "hook 是否加载", onClick = {
                    run("grep -a cardface \$(ls -t /proc/1/root/data/adb/lspd/log/modules_*.log 2>/dev/null | head -1) | tail -n 20")
                })
                TextButton(text = "root 检查", onClick = {
                    run("id; which su; getenforce")
                })
            }

            // ifBlank shows the placeholder when output is empty or only whitespace.
            Card(modifier = Modifier.fillMaxWidth(), insideMargin = PaddingValues(14.dp)) {
                Text(
                    text = output.ifBlank { "输出会显示在这里" },
                    fontFamily = FontFamily.Monospace,
                    overflow = TextOverflow.Visible,
                    style = MiuixTheme.textStyles.footnote2,
                )
            }
        }
    }
}
