/*
 * Stand-in for the binding of the native live-streaming library, which can't be had here: its
 * sign-in, live servers and media pipeline are not rebuilt. It keeps, per handle, each call it is
 * handed (entry and arguments) and computes its answers from them.
 */
package com.tencent.ilinklive.interfaces

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong

object IlinkLiveJniInterface {
    private val lastHandle = AtomicLong()

    /** The calls handed to each handle, each as its entry name followed by its arguments. */
    internal val calls = HashMap<Long, MutableList<List<Any?>>>()

    private fun record(handle: Long, vararg call: Any?) {
        synchronized(calls) { calls.getOrPut(handle) { mutableListOf() }.add(call.toList()) }
    }

    private fun last(handle: Long, vararg entries: String): List<Any?>? =
        synchronized(calls) { calls[handle]?.lastOrNull { it[0] in entries } }

    private val liveEntries = arrayOf("ak", "al", "am", "an", "ao", "ap")

    fun aa(ilinkAppid: String): Long = lastHandle.incrementAndGet().also { record(it, "aa", ilinkAppid) }

    fun ac(handle: Long, path: String, publishMode: Int, runningMode: Int) = record(handle, "ac", path, publishMode, runningMode)

    fun ad(handle: Long) = record(handle, "ad")

    fun ae(handle: Long) = record(handle, "ae")

    /** The auth buffer of the last sign-in on this handle. */
    fun af(handle: Long): ByteArray? = last(handle, "ai")?.get(2) as ByteArray?

    fun ag(handle: Long) = record(handle, "ag")

    fun ah(handle: Long, taskId: Long) = record(handle, "ah", taskId)

    fun ai(handle: Long, taskId: Long, authBuffer: ByteArray, sessionType: Int) =
        record(handle, "ai", taskId, authBuffer, sessionType)

    fun aj(handle: Long, taskId: Long) = record(handle, "aj", taskId)

    fun ak(handle: Long, taskId: Long, body: String) = record(handle, "ak", taskId, body)

    fun al(handle: Long, taskId: Long, body: String) = record(handle, "al", taskId, body)

    fun am(handle: Long, taskId: Long, body: String) = record(handle, "am", taskId, body)

    fun an(handle: Long, taskId: Long, body: String) = record(handle, "an", taskId, body)

    fun ao(handle: Long, taskId: Long, body: String) = record(handle, "ao", taskId, body)

    fun ap(handle: Long, taskId: Long, body: String) = record(handle, "ap", taskId, body)

    /** The body of the last live call on this handle. */
    fun aq(handle: Long): ByteArray? = (last(handle, *liveEntries)?.get(2) as String?)?.toByteArray()

    fun ar(handle: Long, data: ByteBuffer) = record(handle, "ar", data)

    fun `as`(handle: Long, data: ByteBuffer, width: Int, height: Int) = record(handle, "as", data, width, height)

    fun at(handle: Long, data: ByteBuffer, width: Int, height: Int, flip: Boolean, rotate: Int) =
        record(handle, "at", data, width, height, flip, rotate)

    fun au(handle: Long, data: ByteBuffer) = record(handle, "au", data)

    fun av(handle: Long, data: ByteBuffer) = record(handle, "av", data)

    /** True once a sign-in happened on this handle. */
    fun aw(handle: Long): Boolean = last(handle, "ai") != null

    fun ax(handle: Long, taskId: Long, filepath: String) = record(handle, "ax", taskId, filepath)

    fun ay(handle: Long, taskId: Long) = record(handle, "ay", taskId)
}
