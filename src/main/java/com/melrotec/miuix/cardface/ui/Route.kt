/*
 * Pairs a Page with an optional argument and converts it to and from one string for NavState's
 * Saver.
 */
package com.melrotec.miuix.cardface.ui

import android.net.Uri

/**
 * 可序列化的路由。[arg] 用于需要参数的页，不需要参数则为 null。
 * 编码成字符串以便进入 Saver。
 */
data class Route(val page: Page, val arg: String? = null) {
    /** 参数编码：`PAGE` 或 `PAGE:<urlencoded arg>`。 */
    fun encode(): String =
        if (arg.isNullOrEmpty()) page.name else "${page.name}:${Uri.encode(arg)}"

    companion object {
        fun decode(raw: String): Route {
            // Only the first colon splits the string, and Uri.encode escapes colons, so arg a:b
            // saves as Editor:a%3Ab and decodes back to a:b. An empty arg is saved as a bare page
            // name and returns as null.
            val i = raw.indexOf(':')
            if (i < 0) return Route(Page.valueOf(raw))
            return Route(Page.valueOf(raw.substring(0, i)), Uri.decode(raw.substring(i + 1)))
        }
    }
}
