/*
 * Declares the marker interface for services the engine can call, and the callback that returns
 * their JSON results.
 */
package com.taptap.sdk.kit.internal.enginebridge

import com.taptap.sdk.servicemanager.ServiceManager

/** A service that the game engine calls by the names of its annotations; found in ServiceManager. */
interface IEngineBridgeService : ServiceManager.Service

/** Hands a result back to the engine, as a JSON string. */
fun interface EngineBridgeCallback {
    fun onResult(result: String)
}
