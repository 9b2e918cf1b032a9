/*
 * Every method has an empty body, so an implementation overrides only the events it needs.
 * TapActivityLifecycleTracker calls all of them. onForeground and onBackground receive, as a
 * Context, the activity whose start or stop caused the change.
 */
package com.taptap.sdk.kit.internal.utils

import android.app.Activity
import android.content.Context
import android.os.Bundle

/** The activity callbacks of the app, plus the app going to the foreground and the background. */
interface TapActivityLifecycleCallbacks {
    fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    fun onActivityStarted(activity: Activity) {}

    fun onActivityResumed(activity: Activity) {}

    fun onActivityPaused(activity: Activity) {}

    fun onActivityStopped(activity: Activity) {}

    fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    fun onActivityDestroyed(activity: Activity) {}

    fun onForeground(context: Context) {}

    fun onBackground(context: Context) {}
}
