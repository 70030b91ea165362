package com.melrotec.miuix.cardface.ui

/**
 * 页面切换方向：Forward 入子页、Backward 返回、Tab 同级 tab。
 */
enum class NavDirection {
    Forward, Backward, Tab
}
