package com.obnomex.util

import android.app.NotificationManager
import android.content.Context
import androidx.annotation.StringRes
import com.obnomex.p4p.core.App

/**
 * Text of the string resource [resId] from the app context.
 */
fun getString(@StringRes resId: Int): String = App.get().getString(resId)

/**
 * The system [NotificationManager] of the app context.
 */
fun getNotificationManager(): NotificationManager =
    App.get().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
