/*
 * Starts the SDK from the app. It stores the application context, the logging switch and the
 * options, then registers the log reporter and the services of every module present. Finally it
 * creates each present module's start-up tasks and runs them in dependency order. Factories are
 * found by class name through reflection, so a module missing from the app is skipped without
 * error.
 */
package com.taptap.sdk.core

import android.app.Application
import android.content.Context
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.common.services.TapOpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.startup.task.InitializeTask
import com.taptap.sdk.startup.task.Task

object TapTapSdk {
    private const val TAG = "TapTapSdk"

    /** The modules' service and task factories; one that is not in the app is skipped. */
    private val SERVICE_FACTORIES = listOf(
        "Base", "Core", "Sdk_tap_license", "Third_party_payment_alipaycn", "Third_party_payment_wechat",
    ).map { "com.taptap.sdk.services.${it}_ServiceFactory" }
    /**
     * Same naming scheme as the service factories; each factory's create() returns its Task list.
     */
    private val TASK_FACTORIES = listOf(
        "Checkout", "Core", "Iap", "Sdk_tap_license", "Sdk_tap_share",
    ).map { "com.taptap.sdk.initialize.${it}_TaskFactory" }

    /**
     * Set before the tasks run, so a task that checks it sees true. It is volatile so that other
     * threads see the change.
     */
    @Volatile
    @JvmStatic
    var isInitialized = false
        private set

    /**
     * Null until init; TapHttp reads it to add its authorization headers.
     */
    @JvmStatic
    var options: TapTapSdkOptions? = null
        private set

    /** The other modules' options, such as compliance's, as the app hands them in. */
    @JvmStatic
    var moduleOptions: List<Any> = emptyList()
        private set

    /**
     * Starts the modules: hands every service factory's services to ServiceManager, then runs
     * every task factory's tasks, each after the tasks it depends on.
     */
    @JvmStatic
    fun init(context: Context, sdkOptions: TapTapSdkOptions, vararg options: Any) {
        // The application context outlives any activity; it is the one stored in TapTapKit and
        // passed to every task.
        val app = context.applicationContext
        TapTapKit.context = app
        TapLogger.enableLog = sdkOptions.enableLog
        (app as? Application)?.let { TapActivityLifecycleTracker.init(it) }
        this.options = sdkOptions
        moduleOptions = options.toList()
        // Registered first, so the business-log service exists even if no factory provides one.
        ServiceManager.register(mapOf(OpenLogService::class.java to setOf(TapOpenLogService::class.java)))
        @Suppress("UNCHECKED_CAST")
        SERVICE_FACTORIES.forEach { name ->
            factory(name)?.let {
                // Each factory's provide() returns a map from service interface to its
                // implementation classes; the cast is unchecked.
                ServiceManager.register(it.javaClass.getMethod("provide").invoke(it)
                    as Map<Class<out ServiceManager.Service>, Set<Class<out ServiceManager.Service>>>)
            }
        }
        @Suppress("UNCHECKED_CAST")
        val tasks = TASK_FACTORIES.flatMap { name ->
            factory(name)?.let { it.javaClass.getMethod("create").invoke(it) as List<Task> }.orEmpty()
        }
        isInitialized = true
        inDependencyOrder(tasks).forEach { task ->
            TapLogger.logd(TAG, "run start-up task ${task.name}")
            // Each task class needs a no-argument constructor, and a new instance is made for each
            // run.
            task.taskClass.getDeclaredConstructor().newInstance().execute(app, sdkOptions)
        }
    }

    private fun factory(name: String): Any? =
        try {
            // Only a missing class is tolerated; any other reflection failure propagates out of
            // init.
            Class.forName(name).getDeclaredConstructor().newInstance()
        } catch (e: ClassNotFoundException) {
            null
        }

    /** Each task after those of its dependsOn names that are in the app; a cycle is an error. */
    private fun inDependencyOrder(tasks: List<Task>): List<Task> {
        val byClass = tasks.associateBy { it.taskClass.name }
        val ordered = LinkedHashSet<Task>()
        val visiting = HashSet<Task>()
        // Depth-first search: a task joins ordered only after all of its present dependencies
        // have, and visiting catches a task met again before it has finished. Example: if A
        // depends on B and B depends on A, visiting A leads to B, which visits A again, and check
        // throws IllegalStateException.
        fun visit(task: Task) {
            if (task in ordered) return
            check(visiting.add(task)) { "start-up tasks depend on each other: ${task.name}" }
            // dependsOn names with no matching task in this list are skipped by mapNotNull.
            task.dependsOn.mapNotNull { byClass[it] }.forEach { visit(it) }
            ordered.add(task)
        }
        tasks.forEach { visit(it) }
        return ordered.toList()
    }
}
