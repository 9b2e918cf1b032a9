package com.taptap.sdk.startup.task

/** One start-up task as a task factory lists it; dependsOn names other tasks by class name. */
class Task(
    val name: String,
    val taskClass: Class<out InitializeTask>,
    val isAsync: Boolean,
    val priority: Int,
    val dependsOn: Set<String>,
)
