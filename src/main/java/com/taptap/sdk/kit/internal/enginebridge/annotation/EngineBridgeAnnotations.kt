/*
 * Defines runtime-retained annotations that name a bridge service class, its methods and their
 * parameters, so that these names can be read by reflection.
 */
package com.taptap.sdk.kit.internal.enginebridge.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class EngineBridgeService(val value: String)

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class EngineBridgeMethod(val value: String)

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class EngineBridgeParams(val value: String)
