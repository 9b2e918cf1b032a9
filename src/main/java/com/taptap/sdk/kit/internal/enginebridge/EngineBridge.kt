package com.taptap.sdk.kit.internal.enginebridge

/** A service that the game engine calls by the names of its annotations. */
interface IEngineBridgeService

/** Hands a result back to the engine, as a JSON string. */
fun interface EngineBridgeCallback {
    fun onResult(result: String)
}
