/*
 * Holds fixed composable lambdas for the informational screens: list items typed as LazyItemScope
 * extensions and card bodies typed as ColumnScope extensions. Because they are vals on an object,
 * each lambda is built once and the same instance is handed to every caller. The item lambdas wrap
 * the card lambdas: a section item places a SmallTitle above a Card and passes the matching card
 * body as that Card's content. The one exception is faqItems, which takes a list index and reads
 * its text from FAQ_ITEMS.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Blocklist
import top.yukonga.miuix.kmp.icon.extended.Help
import top.yukonga.miuix.kmp.theme.MiuixTheme

// Static composable content shared by the info screens (lazy list items and card bodies).
internal object ComposableSingletons {

    /**
     * Takes no index, so it is meant for a single list item. It places a bold title1 heading above
     * a footnote-styled explanation, padded 20 dp horizontally to line up with the 16 dp card
     * padding plus card insets.
     */
    val stepsItem: @Composable LazyItemScope.() -> Unit = {
        Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) {
            Text("三步就能用起来", style = MiuixTheme.textStyles.title1, fontWeight = FontWeight.Bold, color = MiuixTheme.colorScheme.onBackground)
            Spacer(Modifier.height(4.dp))
            Text(
                "替换图会先复制到卡包私有目录，再以 file:// 交给卡包读取；复制步骤需要 root，没有 root 时会尝试 content:// 兜底。",
                style = MiuixTheme.textStyles.footnote1, color = MiuixTheme.colorScheme.onBackgroundVariant,
            )
        }
    }

    /**
     * Used as an indexed item builder. The index is looked up in FAQ_ITEMS and destructured, so
     * each entry must provide component1 and component2, for example a Pair. The item count must
     * not exceed FAQ_ITEMS.size: an index of 5 on a five-entry list throws during composition.
     */
    val faqItems: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val (question, answer) = FAQ_ITEMS[index]
        Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), insideMargin = PaddingValues(18.dp)) {
            // The question row centres an 18 dp icon and the text vertically, with an 8 dp gap
            // between them.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null contentDescription leaves the icon out of accessibility, so screen
                // readers read only the question text.
                Icon(MiuixIcons.Help, contentDescription = null, modifier = Modifier.size(18.dp), tint = MiuixTheme.colorScheme.primary)
                Spacer(Modifier.size(8.dp))
                Text(question, style = MiuixTheme.textStyles.body1, fontWeight = FontWeight.Medium, color = MiuixTheme.colorScheme.onSurface)
            }
            // A 6 dp gap separates the question row from the answer, which uses the smaller, muted
            // footnote style.
            Spacer(Modifier.height(6.dp))
            Text(answer, style = MiuixTheme.textStyles.footnote1, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
        }
    }

    /**
     * The ColumnScope receiver lets this lambda be passed straight in as a Card's content. The
     * AboutLine rows stack in the order they are called.
     */
    val featureCard: @Composable ColumnScope.() -> Unit = {
        AboutLine("高质量缩放", "缩放感知 Lanczos3 + 线性光，960×606 输出，细线/文字不再锯齿。")
        AboutLine("替换方式", "替换图复制到卡包私有目录后以 file:// 加载（复制步骤需要 root）。")
        AboutLine("小米智能卡", "在 Xiaomi 15 Pro / HyperOS（LSPosed 2.2.1）上真机验证通过。")
        AboutLine("外观可调", "澎湃蓝 / 动态取色 / 8 个预设色 / 深色模式 / 过渡动画。")
        AboutLine("演示模式", "没装卡包也能完整体验选图、裁剪、卡面标志流程。")
    }

    /**
     * Sets the section template reused by openSourceItem and compatibilityItem: full width, 16 dp
     * side padding, 20 dp corners and 20 dp inner margin. Changing one of these without the others
     * makes the sections misalign.
     */
    val featureItem: @Composable LazyItemScope.() -> Unit = {
        Column {
            SmallTitle("功能")
            Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), cornerRadius = 20.dp, insideMargin = PaddingValues(20.dp), content = featureCard)
        }
    }

    /**
     * Body of the attribution section: each AboutLine pairs a short label with a longer
     * description.
     */
    val openSourceCard: @Composable ColumnScope.() -> Unit = {
        AboutLine("本应用", "卡面工坊 · Miuix 重制版，以 GPL-3.0 许可证开源发布。")
        AboutLine("在线卡面来源", "卡面库图片来自 Hibank（cardface-source.example），版权归原权利人所有，仅供个人使用；应用不镜像、不打包这些图片，只在需要时下载到本机。")
        AboutLine("原版项目", "「DIY NFC卡面图片」v2.4，作者 original-dev，GPL-3.0；code.example/original-dev/diymiuicard")
        AboutLine("Miuix 0.9.4", "HyperOS 风格 Compose 组件库，作者 ui-dev，Apache-2.0；github.com/miuix-kotlin-multiplatform/miuix")
        AboutLine("LSPosed / libxposed API 101", "Xposed 模块框架，GPL-3.0（LSPosed）/ Apache-2.0（libxposed-api）；github.com/LSPosed/LSPosed · github.com/LibXposed/libxposed-api")
        AboutLine("DexKit 2.3.0", "运行时 Dex 方法定位，作者 dex-dev，Apache-2.0；github.com/LuckyPray/DexKit")
        AboutLine("AndroidX / Compose / Coil 3", "Jetpack Compose、Activity Compose、Coil 3 图片加载，Apache-2.0。")
        AboutLine("重构者", "DeepSeek（小海豚）：负责 Miuix 界面重构、卡面 hook 链路、图像管线与性能优化。")
    }

    val openSourceItem: @Composable LazyItemScope.() -> Unit = {
        Column {
            SmallTitle("开源与引用")
            Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), cornerRadius = 20.dp, insideMargin = PaddingValues(20.dp), content = openSourceCard)
        }
    }

    /**
     * Body of the disclaimer section; its rows render top to bottom in call order.
     */
    val compatibilityCard: @Composable ColumnScope.() -> Unit = {
        AboutLine("小米智能卡", "在 Xiaomi 15 Pro / HyperOS + LSPosed 2.2.1 环境验证通过；其他机型、系统版本或卡包版本可能存在差异。")
        AboutLine("其他风险", "本应用只修改卡包展示图，不涉及支付、余额与刷卡逻辑；因使用本应用产生的任何问题（包括但不限于卡包异常、账号风险）由使用者自行承担。")
        AboutLine("使用限制", "请勿将本应用用于伪造证件、支付欺诈等任何违法用途。")
        AboutLine("隐私", "没有统计、没有广告、不请求账号信息；裁剪 / 缩放 / 合成全部在手机本地完成，替换图存在应用私有目录。")
    }

    val compatibilityItem: @Composable LazyItemScope.() -> Unit = {
        Column {
            SmallTitle("兼容性与免责声明")
            Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), cornerRadius = 20.dp, insideMargin = PaddingValues(20.dp), content = compatibilityCard)
        }
    }

    /**
     * The embedded newline splits the footer into two lines. fillMaxWidth is needed for
     * TextAlign.Center to centre the text across the whole list width rather than within the
     * text's own width.
     */
    val footerItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "卡面工坊 · GPL-3.0 · 2026\nMade with Kotlin / Compose / Miuix",
            style = MiuixTheme.textStyles.footnote2, color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 8.dp),
        )
    }

    /**
     * Placeholder item built from EmptyCard with the blocklist icon, a title and an instruction
     * line.
     */
    val emptyBlocklistItem: @Composable LazyItemScope.() -> Unit = {
        EmptyCard(MiuixIcons.Blocklist, "黑名单是空的", "在首页长按一张卡面，选「加入黑名单」，它就不会再出现在首页里。")
    }

    /**
     * Uses the same padding and footnote style as stepsItem, so the hint lines up with that header
     * text.
     */
    val autoLocateHintItem: @Composable LazyItemScope.() -> Unit = {
        Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) {
            Text(
                "自动定位失败时，手动填卡包里加载卡面图片的那个方法。改完需要重启卡包。",
                style = MiuixTheme.textStyles.footnote1, color = MiuixTheme.colorScheme.onBackgroundVariant,
            )
        }
    }

    /**
     * Uses 16 dp vertical padding, not the 20/8 split of footerItem, so the space above and below
     * is equal.
     */
    val versionFooterItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "GPL-3.0 · 更新信息来自 GitHub Releases",
            style = MiuixTheme.textStyles.footnote2, color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
        )
    }

    val loadingCard: @Composable ColumnScope.() -> Unit = {
        Text("正在获取更新日志…", style = MiuixTheme.textStyles.body2, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
    }

    /**
     * Unlike the section items, this adds 8 dp vertical padding to the Card itself because there
     * is no SmallTitle above it to provide spacing.
     */
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), cornerRadius = 20.dp, insideMargin = PaddingValues(20.dp), content = loadingCard)
    }
}
