package com.taptap.sdk.servicemanager.annotation

/** Marks an implementation that a service factory provides to ServiceManager. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Service
