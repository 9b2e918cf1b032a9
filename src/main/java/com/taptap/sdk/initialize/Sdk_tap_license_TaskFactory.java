/*
 * Builds a fresh single-task list for the license task, whose set names two other tasks by fully
 * qualified class name.
 */
package com.taptap.sdk.initialize;

import com.taptap.sdk.license.internal.LicenseInitializeTask;
import com.taptap.sdk.startup.task.Task;

import kotlin.collections.SetsKt;

import java.util.ArrayList;
import java.util.List;

public final class Sdk_tap_license_TaskFactory {

    public final List<Task> create() {
        List<Task> tasks = new ArrayList<>();
        // The array form passes both names to setOf at once; Sdk_tap_share_TaskFactory lists the
        // same two names.
        tasks.add(new Task("LicenseInitializeTask", LicenseInitializeTask.class, false, 0, SetsKt.setOf(new String[]{"com.taptap.sdk.gid.internal.GidInitializeTask", "com.taptap.sdk.db.internal.DBInitializeTask"})));
        return tasks;
    }
}
