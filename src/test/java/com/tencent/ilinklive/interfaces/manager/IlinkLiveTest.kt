/*
 * Checks that each IlinkLive method forwards its arguments to the native layer, in call order,
 * through the per-handle call log kept in IlinkLiveJniInterface. Each test instance creates a
 * fresh handle, so the logs of different tests don't mix, and calls() leaves out the first
 * recorded entry. The sign-in and live tests also check what the getters return after the calls.
 */
package com.tencent.ilinklive.interfaces.manager

import com.tencent.ilinklive.interfaces.IlinkLiveJniInterface
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer

class IlinkLiveTest {
    /**
     * An instance on handle 0 serves only to create the handle that the tests use.
     */
    private val handle = IlinkLive(0).createIlinkLive("appid")
    private val live = IlinkLive(handle)

    /** The native calls made on this instance's handle since it was created. */
    private fun calls() = synchronized(IlinkLiveJniInterface.calls) { IlinkLiveJniInterface.calls[handle]!!.drop(1) }

    @Test
    fun createInitAndUninit() {
        assertNotEquals(0L, handle)
        // Each create gives a new handle, whatever handle it is called on.
        assertNotEquals(handle, IlinkLive(-1).createIlinkLive("appid"))
        live.init("/data/live", 1, 2)
        live.appWillEnterForeground()
        live.cancelAllTask()
        live.unInit()
        assertEquals(listOf(listOf("ac", "/data/live", 1, 2), listOf("ag"), listOf("ae"), listOf("ad")), calls())
    }

    @Test
    fun signIn() {
        assertFalse(live.canAutoLogin())
        assertNull(live.getUserInfo())
        val auth = byteArrayOf(1, 2, 3)
        live.thirdAppLogin(7, auth, 2)
        live.autoLogin(8)
        assertTrue(live.canAutoLogin())
        // getUserInfo gives back the very bytes passed to thirdAppLogin.
        assertArrayEquals(auth, live.getUserInfo())
        // List equality compares byte arrays by reference, so this passes only if the auth array
        // itself was recorded.
        assertEquals(listOf(listOf("ai", 7L, auth, 2), listOf("ah", 8L)), calls())
    }

    @Test
    fun liveCalls() {
        assertNull(live.getJsBridgeData())
        live.finderInit(1)
        live.finderLivePrepare(2, "prepare")
        live.finderCreateLive(3, "create")
        live.finderJoinLive(4, "join")
        live.finderSetAnchorStatus(5, "anchor")
        live.sendTransferRequest(6, "transfer")
        live.finderCloseLive(7, "close")
        // After the sequence, the bridge data holds the last call's string, close.
        assertEquals("close", String(live.getJsBridgeData()!!))
        assertEquals(
            listOf(
                listOf("aj", 1L), listOf("ak", 2L, "prepare"), listOf("al", 3L, "create"), listOf("am", 4L, "join"),
                listOf("ao", 5L, "anchor"), listOf("ap", 6L, "transfer"), listOf("an", 7L, "close")
            ), calls()
        )
    }

    @Test
    fun media() {
        val data = ByteBuffer.allocate(4)
        live.sendAudioData(data)
        live.sendVideoData(data, 640, 480)
        live.sendRGBAVideoData(data, 320, 240, true, 90)
        live.sendAACAudioData(data)
        live.sendH264VideoData(data)
        assertEquals(
            listOf(
                listOf("ar", data), listOf("as", data, 640, 480), listOf("at", data, 320, 240, true, 90),
                listOf("au", data), listOf("av", data)
            ), calls()
        )
    }

    @Test
    fun upload() {
        live.uploadMediaFile(9, "/sdcard/clip.mp4")
        live.cancelUploadMediaFile(9)
        // The same id 9 ties the cancel to the upload.
        assertEquals(listOf(listOf("ax", 9L, "/sdcard/clip.mp4"), listOf("ay", 9L)), calls())
    }
}
