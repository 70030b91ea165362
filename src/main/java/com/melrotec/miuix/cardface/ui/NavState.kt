/*
 * Holds a back stack of Route values in Compose state, plus the kind of the last change, so every
 * push, pop or tab reset triggers recomposition. The companion Saver flattens the stack into one
 * string by encoding each Route and joining them with a control-character separator. It rebuilds
 * the stack by splitting that string and decoding each piece into a fresh NavState.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver

/**
 * 栈式导航状态。
 * 用 [Saver] 把路由栈序列化进 rememberSaveable（bundle），
 * 系统杀后台回来也能还原当前页。
 */
class NavState(initial: List<Route> = listOf(Route(Page.Home))) {
    var routes by mutableStateOf(initial)
        private set
    /**
     * Only push, pop and resetTo set this, so after restore it stays at its default Tab.
     */
    var direction by mutableStateOf(NavDirection.Tab)
        private set

    val current: Route get() = routes.last()
    val canGoBack: Boolean get() = routes.size > 1

    fun push(route: Route) {
        direction = NavDirection.Forward
        routes = routes + route
    }

    /** 返回上一页；返回 false 表示栈中只剩一页。 */
    fun pop(): Boolean {
        if (routes.size <= 1) return false
        direction = NavDirection.Backward
        routes = routes.dropLast(1)
        return true
    }

    /** 底部 tab 切换：重置栈到该根页。 */
    fun resetTo(page: Page) {
        direction = NavDirection.Tab
        routes = listOf(Route(page))
    }

    /** 替换整个路由栈，不改变方向；空列表时回到首页。 */
    internal fun restore(list: List<Route>) {
        routes = list.ifEmpty { listOf(Route(Page.Home)) }
    }

    companion object {
        /**
         * Uri.encode escapes this character inside arguments, so splitting on it yields exactly
         * one piece per saved route.
         */
        private const val SEP = "\u001F"
        /** 序列化为单个字符串：`PAGE` 或 `PAGE:编码参数`，用 SEP 分隔。 */
        val Saver: Saver<NavState, String> = Saver(
            save = { it.routes.joinToString(SEP) { r -> r.encode() } },
            restore = { raw ->
                NavState().apply { restore(raw.split(SEP).map { Route.decode(it) }) }
            },
        )
    }
}
