/*
 * Builds a fresh single-task list for the checkout initializer, naming the core payment
 * initializer in its set.
 */
package com.taptap.sdk.initialize;

import com.taptap.payment.checkout.initializer.TapPaymentCheckoutInitializer;
import com.taptap.sdk.startup.task.Task;

import kotlin.collections.SetsKt;

import java.util.ArrayList;
import java.util.List;

public final class Checkout_TaskFactory {

    public final List<Task> create() {
        List<Task> tasks = new ArrayList<>();
        // The name is a plain string matching the class Core_TaskFactory registers, so renaming
        // that class goes unchecked by the compiler.
        tasks.add(new Task("TapPaymentCheckoutInitializer", TapPaymentCheckoutInitializer.class, false, 0, SetsKt.setOf("com.taptap.payment.core.initializer.TapPaymentCoreInitializer")));
        return tasks;
    }
}
