package com.taptap.sdk.startup.annotation

/** Names, by class name, the start-up tasks that must run before the annotated one. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Initialize(val dependsOn: Array<String> = [])
