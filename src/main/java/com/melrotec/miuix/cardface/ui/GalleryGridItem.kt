/*
 * Shows the image at the given index as a tile. A tap stores it in preview, and a long press
 * stores it in actionTarget. The caller owns both states and reads them.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.melrotec.miuix.cardface.core.GalleryImage

/**
 * 网格中的单张图片磁贴：点击打开预览，更多按钮设为操作目标。
 * 启用动画时为项添加位置动画。
 */
@Composable
internal fun LazyGridItemScope.GalleryGridItem(
    items: List<GalleryImage>,
    index: Int,
    animationsEnabled: Boolean,
    preview: MutableState<GalleryImage?>,
    actionTarget: MutableState<GalleryImage?>,
) {
    val image = items[index]
    // The position animation is added only when animations are enabled. Otherwise items move
    // without it.
    val itemModifier = if (animationsEnabled) Modifier.animateItem() else Modifier
    // Keyed on image so the callbacks are rebuilt when this index now holds a different image.
    // Otherwise they would keep writing the old one.
    val onOpen: () -> Unit = remember(image) { { preview.value = image } }
    val onMore: () -> Unit = remember(image) { { actionTarget.value = image } }
    GalleryTile(
        image = image,
        modifier = itemModifier,
        onClick = onOpen,
        onLongPress = onMore,
    )
}
