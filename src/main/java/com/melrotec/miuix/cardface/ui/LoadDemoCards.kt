/*
 * Seeds the demo cards, then clears the loading flag, bumps the refresh state and shows a success
 * or failure notice.
 */
package com.melrotec.miuix.cardface.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.melrotec.miuix.cardface.core.AppPrefs
import com.melrotec.miuix.cardface.core.ImageStore

internal suspend fun loadDemoCards(
    model: AppModel,
    context: Context,
    prefs: AppPrefs,
    store: ImageStore,
    demoLoading: MutableState<Boolean>,
    refreshTick: MutableIntState,
) {
    // Off the main thread; any exception becomes false rather than propagating.
    val ok = seedDemoCards(context, prefs, store)
    demoLoading.value = false
    // Changing this state value makes composables that read it recompose.
    refreshTick.intValue++
    model.bumpStore()
    // The notice text depends only on whether seeding succeeded.
    model.notify(if (ok) "已载入演示卡面，点卡片就能试完整流程" else "演示卡面载入失败")
}
