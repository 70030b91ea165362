/*
 * Shows the exception message through the model, or fixed fallback text.
 */
package com.melrotec.miuix.cardface.ui

internal suspend fun notifyCollectFailure(model: AppModel, e: Throwable) {
    model.notify(e.message ?: "收藏失败")
}
