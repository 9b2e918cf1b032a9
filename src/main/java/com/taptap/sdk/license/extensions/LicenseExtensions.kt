package com.taptap.sdk.license.extensions

import com.taptap.sdk.license.internal.licenseScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** Bytes as upper-case hex pairs joined by colons, as a certificate fingerprint is written. */
fun byte2HexFormatted(bytes: ByteArray): String = bytes.joinToString(":") { "%02X".format(it) }

/** Runs the block on the licence thread, after the work already handed to it. */
fun runAsync(block: () -> Unit): Job = licenseScope.launch { block() }

/** Posts the block to the main thread; it runs later even when called from the main thread. */
fun runOnMain(block: () -> Unit): Job = MainScope().launch { block() }
