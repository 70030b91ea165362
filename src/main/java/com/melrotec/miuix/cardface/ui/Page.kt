/*
 * Lists each screen with a short route key and a display title. Route.encode and decode use the
 * constant's name rather than the route string, so renaming a constant breaks stacks that were
 * already saved.
 */
package com.melrotec.miuix.cardface.ui

/** 应用内页面。前三个是底部常驻 tab；其余由栈管理。 */
enum class Page(val route: String, val title: String) {
    Home("home", "卡面"),
    Gallery("gallery", "图库"),
    Settings("settings", "设置"),
    Editor("editor", "自定义卡面"),
    Crop("crop", "裁剪卡面"),
    Guide("guide", "使用说明"),
    Faq("faq", "常见问题"),
    About("about", "关于与捐赠"),
    Version("version", "版本与更新"),
    Changelog("changelog", "更新公告"),
    Blacklist("blacklist", "卡面黑名单"),
    Catalog("catalog", "卡面库"),
    DevHook("hook", "自定义 hook 点"),
    DevConsole("console", "诊断终端");

    /** 是否为底部 tab 根页。 */
    val isTab: Boolean get() = this == Home || this == Gallery || this == Settings
}
