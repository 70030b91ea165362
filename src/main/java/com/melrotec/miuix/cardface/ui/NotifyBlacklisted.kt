/*
 * Posts one fixed notice through model.notify and returns.
 */
package com.melrotec.miuix.cardface.ui

internal suspend fun notifyBlacklisted(model: AppModel) {
    model.notify("已加入黑名单")
}
