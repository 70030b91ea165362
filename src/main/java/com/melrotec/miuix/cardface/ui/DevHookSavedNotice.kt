/*
 * Tells the user the hook points are saved and take effect after the card-pack app restarts.
 */
package com.melrotec.miuix.cardface.ui

private class DevHookSavedNotice(private val model: AppModel) {
    suspend operator fun invoke() {
        model.notify("已保存 hook 点，重启卡包后生效")
    }
}
