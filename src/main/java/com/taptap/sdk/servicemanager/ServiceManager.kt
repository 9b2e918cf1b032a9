/*
 * register fills a registry that maps each API class to its implementation classes. getServices
 * builds any implementation not yet created and casts it to the API. Instances are cached per
 * implementation class, so one implementation listed under two APIs is a single object.
 */
package com.taptap.sdk.servicemanager

import java.util.concurrent.ConcurrentHashMap

/**
 * The modules' services: each service interface maps to the implementations that the service
 * factories provide; each implementation is made once, on first use.
 */
object ServiceManager {
    /** Every service interface and implementation is one of these. */
    interface Service

    private val registry = ConcurrentHashMap<Class<out Service>, MutableSet<Class<out Service>>>()
    private val instances = ConcurrentHashMap<Class<out Service>, Service>()

    /** Adds what one service factory's provide() returned. */
    @JvmStatic
    fun register(provided: Map<Class<out Service>, Set<Class<out Service>>>) {
        // Each set keeps registration order, which decides what getService returns, and drops a
        // class registered twice. The set is synchronized so several factories can add to it.
        provided.forEach { (api, impls) ->
            registry.getOrPut(api) { java.util.Collections.synchronizedSet(LinkedHashSet()) }.addAll(impls)
        }
    }

    /** The first implementation of [clazz], or null when none is registered. */
    @JvmStatic
    fun <T : Service> getService(clazz: Class<T>): T? = getServices(clazz).firstOrNull()

    @JvmStatic
    fun <T : Service> getServices(clazz: Class<T>): List<T> {
        val impls = registry[clazz]?.toList() ?: return emptyList()
        // clazz.cast throws if an implementation registered under clazz does not implement it.
        return impls.map { clazz.cast(instances.getOrPut(it) { create(it) }) }
    }

    private fun create(impl: Class<out Service>): Service {
        // A Kotlin object is used as it is; any other class is made with its no-argument constructor
        val singleton = runCatching { impl.getField("INSTANCE").get(null) }.getOrNull()
        // getField sees only public fields, such as a Kotlin object's INSTANCE. A class without
        // one and without a no-argument constructor makes newInstance throw, and that exception
        // leaves getServices.
        return (singleton ?: impl.getDeclaredConstructor().newInstance()) as Service
    }
}
