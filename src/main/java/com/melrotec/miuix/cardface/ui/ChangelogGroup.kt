package com.melrotec.miuix.cardface.ui

/** 更新日志分组：标题与条目行。 */
internal data class ChangelogGroup(val title: String, val lines: List<String>)
