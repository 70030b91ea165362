/*
 * Posts one fixed notice through model.notify and returns.
 */
package com.melrotec.miuix.cardface.ui

private suspend fun notifyCardPackMissing(model: AppModel) {
    model.notify("没有找到卡包应用")
}
