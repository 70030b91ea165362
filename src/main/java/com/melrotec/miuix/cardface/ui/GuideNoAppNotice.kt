/*
 * Posts a notice through the model that no card-pack app was found.
 */
package com.melrotec.miuix.cardface.ui

internal class GuideNoAppNotice(private val model: AppModel) {
    suspend operator fun invoke() {
        model.notify("没有找到卡包应用")
    }
}
