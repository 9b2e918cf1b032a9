/*
 * Builds a fresh single-task list for the IAP initializer, naming the checkout initializer in its
 * set.
 */
package com.taptap.sdk.initialize;

import com.taptap.payment.iap.initializers.TapIAPInitializers;
import com.taptap.sdk.startup.task.Task;

import kotlin.collections.SetsKt;

import java.util.ArrayList;
import java.util.List;

public final class Iap_TaskFactory {

    public final List<Task> create() {
        List<Task> tasks = new ArrayList<>();
        // The string matches the class Checkout_TaskFactory registers, whose own set in turn names
        // the core payment initializer.
        tasks.add(new Task("TapIAPInitializers", TapIAPInitializers.class, false, 0, SetsKt.setOf("com.taptap.payment.checkout.initializer.TapPaymentCheckoutInitializer")));
        return tasks;
    }
}
