/*
 * A single process-wide instance. Its started-activity count is shared by the start and stop
 * handlers and turns per-activity events into app-wide changes. init binds it to one Application
 * at a time and moves it off any earlier one. Registered callbacks receive every forwarded event
 * whether they were added before or after init.
 */
package com.taptap.sdk.kit.internal.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Fed by the application's activity callbacks (TapTapSdk.init attaches it): hands each one on to
 * the registered callbacks, and tells them when the app comes to the foreground (its first
 * started activity) and goes to the background (its last activity stopped).
 */
object TapActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    /**
     * CopyOnWriteArrayList iterates over a snapshot. A callback can therefore register or
     * unregister while an event is being dispatched, and the change applies from the next event.
     */
    private val callbacks = CopyOnWriteArrayList<TapActivityLifecycleCallbacks>()
    private var application: Application? = null
    private var startedCount = 0

    @JvmStatic
    fun init(application: Application) {
        // A repeat init with the same Application returns at once, so the tracker is not
        // registered twice and does not get each event twice.
        if (this.application === application) return
        this.application?.unregisterActivityLifecycleCallbacks(this)
        this.application = application
        // the started activities counted so far were another application's
        startedCount = 0
        application.registerActivityLifecycleCallbacks(this)
    }

    @JvmStatic
    fun registerActivityLifecycleCallbacks(callback: TapActivityLifecycleCallbacks) {
        if (!callbacks.contains(callback)) callbacks.add(callback)
    }

    @JvmStatic
    fun unregisterActivityLifecycleCallbacks(callback: TapActivityLifecycleCallbacks) {
        callbacks.remove(callback)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) =
        callbacks.forEach { it.onActivityCreated(activity, savedInstanceState) }

    override fun onActivityStarted(activity: Activity) {
        // onForeground goes out before the first activity's onActivityStarted. With A then B
        // started, only A's start sends it (count 0 to 1); B's start moves the count from 1 to 2.
        if (startedCount++ == 0) callbacks.forEach { it.onForeground(activity) }
        callbacks.forEach { it.onActivityStarted(activity) }
    }

    override fun onActivityResumed(activity: Activity) = callbacks.forEach { it.onActivityResumed(activity) }

    override fun onActivityPaused(activity: Activity) = callbacks.forEach { it.onActivityPaused(activity) }

    override fun onActivityStopped(activity: Activity) {
        callbacks.forEach { it.onActivityStopped(activity) }
        // The count drops after the callbacks run. The guard stops a stop whose start came before
        // init from pushing the count below zero. With B then A stopped, the count goes 2 to 1,
        // then 1 to 0, which sends onBackground.
        if (startedCount > 0 && --startedCount == 0) callbacks.forEach { it.onBackground(activity) }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) =
        callbacks.forEach { it.onActivitySaveInstanceState(activity, outState) }

    override fun onActivityDestroyed(activity: Activity) = callbacks.forEach { it.onActivityDestroyed(activity) }
}
