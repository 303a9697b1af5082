/*
 * Wraps one Long handle and forwards each call, with that handle and its arguments, to a matching
 * function on IlinkLiveJniInterface, returning any result unchanged. Task-based calls also pass a
 * caller-chosen taskId, while the media calls pass ByteBuffers straight through. The class only
 * stores the Callback; it invokes none of its methods.
 */
package com.tencent.ilinklive.interfaces.manager

import com.tencent.ilinklive.interfaces.IlinkLiveJniInterface
import java.nio.ByteBuffer

class IlinkLive(private val handle: Long) {
    /**
     * Ignores the stored handle and returns the Long that IlinkLiveJniInterface.aa gives for the
     * app id; this instance does not keep that value.
     */
    fun createIlinkLive(ilinkAppid: String): Long {
        return IlinkLiveJniInterface.aa(ilinkAppid)
    }

    fun init(path: String, publishMode: Int, runningMode: Int) {
        IlinkLiveJniInterface.ac(handle, path, publishMode, runningMode)
    }

    fun unInit() {
        IlinkLiveJniInterface.ad(handle)
    }

    /**
     * The result may be null, and it is handed back as is, so callers must check before reading
     * it.
     */
    fun getUserInfo(): ByteArray? {
        return IlinkLiveJniInterface.af(handle)
    }

    fun cancelAllTask() {
        IlinkLiveJniInterface.ae(handle)
    }

    fun appWillEnterForeground() {
        IlinkLiveJniInterface.ag(handle)
    }

    fun autoLogin(taskId: Long) {
        IlinkLiveJniInterface.ah(handle, taskId)
    }

    fun canAutoLogin(): Boolean {
        return IlinkLiveJniInterface.aw(handle)
    }

    /**
     * authBuffer and sessionType are forwarded without any check or copy made here.
     */
    fun thirdAppLogin(taskId: Long, authBuffer: ByteArray, sessionType: Int) {
        IlinkLiveJniInterface.ai(handle, taskId, authBuffer, sessionType)
    }

    fun finderInit(taskId: Long) {
        IlinkLiveJniInterface.aj(handle, taskId)
    }

    /**
     * The body string is passed on unchanged; nothing here validates its format.
     */
    fun finderLivePrepare(taskId: Long, body: String) {
        IlinkLiveJniInterface.ak(handle, taskId, body)
    }

    fun finderCreateLive(taskId: Long, body: String) {
        IlinkLiveJniInterface.al(handle, taskId, body)
    }

    fun finderCloseLive(taskId: Long, body: String) {
        IlinkLiveJniInterface.an(handle, taskId, body)
    }

    fun finderJoinLive(taskId: Long, body: String) {
        IlinkLiveJniInterface.am(handle, taskId, body)
    }

    fun finderSetAnchorStatus(taskId: Long, body: String) {
        IlinkLiveJniInterface.ao(handle, taskId, body)
    }

    fun sendTransferRequest(taskId: Long, body: String) {
        IlinkLiveJniInterface.ap(handle, taskId, body)
    }

    fun getJsBridgeData(): ByteArray? {
        return IlinkLiveJniInterface.aq(handle)
    }

    fun sendAudioData(data: ByteBuffer) {
        IlinkLiveJniInterface.ar(handle, data)
    }

    /**
     * Width and height are not checked against the buffer's remaining size before forwarding.
     */
    fun sendVideoData(data: ByteBuffer, width: Int, height: Int) {
        IlinkLiveJniInterface.`as`(handle, data, width, height)
    }

    /**
     * flip and rotate are forwarded as given, so any range rule for rotate is left to the callee.
     */
    fun sendRGBAVideoData(
        data: ByteBuffer,
        width: Int,
        height: Int,
        flip: Boolean,
        rotate: Int
    ) {
        IlinkLiveJniInterface.at(handle, data, width, height, flip, rotate)
    }

    fun sendAACAudioData(data: ByteBuffer) {
        IlinkLiveJniInterface.au(handle, data)
    }

    fun sendH264VideoData(data: ByteBuffer) {
        IlinkLiveJniInterface.av(handle, data)
    }

    fun uploadMediaFile(taskId: Long, filepath: String) {
        IlinkLiveJniInterface.ax(handle, taskId, filepath)
    }

    fun cancelUploadMediaFile(taskId: Long) {
        IlinkLiveJniInterface.ay(handle, taskId)
    }

    /**
     * Public and mutable, starting as null until a caller assigns a listener.
     */
    var callback: Callback? = null

    /**
     * Every method but onReady, onError and onClosed takes a taskId, which lets a listener pair
     * each event with the taskId passed to the calls above.
     */
    interface Callback {
        fun onReady()
        fun onError(msg: String)
        fun onEvent(taskId: Long, body: String)
        fun onClosed()
        fun onResult(taskId: Long, body: String)
        fun onNotification(taskId: Long, body: String)
        fun onCommand(taskId: Long, body: String)
        fun onNotify(taskId: Long, body: String)
        fun onJsonData(taskId: Long, body: String)
        fun onRoomEvent(taskId: Long, body: String)
        fun onProgress(taskId: Long, cur: Long, total: Long)
        fun onStateChanged(taskId: Long, state: Int)
        fun onAnchorEvent(taskId: Long, body: String)
        fun onStatus(taskId: Long, status: Int)
    }

}
