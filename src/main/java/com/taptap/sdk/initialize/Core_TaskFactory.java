/*
 * Builds a fresh single-task list for the core payment initializer, naming a login task in its
 * set.
 */
package com.taptap.sdk.initialize;

import com.taptap.payment.core.initializer.TapPaymentCoreInitializer;
import com.taptap.sdk.startup.task.Task;

import kotlin.collections.SetsKt;

import java.util.ArrayList;
import java.util.List;

public final class Core_TaskFactory {

    public final List<Task> create() {
        List<Task> tasks = new ArrayList<>();
        // Checkout_TaskFactory's task names this task's class, by the same fully qualified string,
        // in its own set.
        tasks.add(new Task("TapPaymentCoreInitializer", TapPaymentCoreInitializer.class, false, 0, SetsKt.setOf("com.taptap.sdk.login.internal.LoginInitializeTask")));
        return tasks;
    }
}
