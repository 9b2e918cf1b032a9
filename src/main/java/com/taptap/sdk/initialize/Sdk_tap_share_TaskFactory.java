/*
 * Builds a fresh single-task list for the share task, naming the same two tasks as the license
 * factory.
 */
package com.taptap.sdk.initialize;

import com.taptap.sdk.share.internal.ShareInitializeTask;
import com.taptap.sdk.startup.task.Task;

import kotlin.collections.SetsKt;

import java.util.ArrayList;
import java.util.List;

public final class Sdk_tap_share_TaskFactory {

    public final List<Task> create() {
        List<Task> tasks = new ArrayList<>();
        // Names are plain strings, so a typo or a renamed class is not caught at compile time.
        tasks.add(new Task("ShareInitializeTask", ShareInitializeTask.class, false, 0, SetsKt.setOf(new String[]{"com.taptap.sdk.gid.internal.GidInitializeTask", "com.taptap.sdk.db.internal.DBInitializeTask"})));
        return tasks;
    }
}
