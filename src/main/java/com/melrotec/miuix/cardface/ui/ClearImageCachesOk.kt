package com.melrotec.miuix.cardface.ui

import android.content.Context

/** 调用 [DeviceBridge.clearImageCaches]，返回是否成功。 */
fun clearImageCachesOk(context: Context): Boolean = DeviceBridge.clearImageCaches(context)
