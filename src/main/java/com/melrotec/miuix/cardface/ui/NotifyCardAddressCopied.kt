/*
 * Posts one fixed notice through model.notify and returns.
 */
package com.melrotec.miuix.cardface.ui

internal suspend fun notifyCardAddressCopied(model: AppModel) {
    model.notify("卡面地址已复制")
}
