/*
 * Posts a removed-from-blacklist notice through the model's suspend notify.
 */
package com.melrotec.miuix.cardface.ui

internal class BlacklistRemovedNotice(private val model: AppModel) {
    suspend operator fun invoke() {
        model.notify("已移出黑名单")
    }
}
