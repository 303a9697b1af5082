/*
 * Shows a caller's path through the thread pool and the native live bindings. It starts the pool
 * with the default config and sends one task each through execute, compute, io and ui. It then
 * decodes one Attr from JSON and drives an IlinkLive session from init to unInit. The ui task
 * waits on the Robolectric main Looper, so the idle call must come before ui.get(), or the get
 * would wait forever.
 */
package example

import android.os.Looper
import com.tencent.ilinklive.interfaces.manager.IlinkLive
import com.tencent.luggage.SaaAMgr.Attr
import com.tencent.threadpool.ThreadPool
import com.tencent.threadpool.a
import kotlinx.serialization.json.Json
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.util.concurrent.Callable

/** How an app uses the library; Robolectric is its Android host here. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        ThreadPool.initialize(RuntimeEnvironment.getApplication(), a())
        val pool = ThreadPool.INSTANCE
        println("execute: " + pool.execute(Callable { (1..10).sum() }).get())
        println("compute: " + pool.compute(Callable { Thread.currentThread().name }).get())
        println("io: " + pool.io(Callable { Thread.currentThread().name }).get())
        val ui = pool.ui(Callable { Looper.myLooper() == Looper.getMainLooper() })
        shadowOf(Looper.getMainLooper()).idle()
        println("ui on main thread: " + ui.get())
        // Stops the pool for good, so later pool calls in the same process would not run their
        // work.
        pool.shutdownNow()

        println(Json.decodeFromString<Attr>("""{"cpa_appid":"wx123","sdk_action_list":["login"],"total_version":2}"""))

        // The instance built on handle 0 serves only to create a real handle, which the second
        // instance wraps and uses from here on.
        val live = IlinkLive(0).let { IlinkLive(it.createIlinkLive("wx123")) }
        live.init("/data/live", 0, 0)
        live.thirdAppLogin(1, "token".toByteArray(), 1)
        println("signed in: " + live.canAutoLogin() + ", user: " + String(live.getUserInfo()!!))
        live.finderCreateLive(2, """{"title":"hello"}""")
        println("js bridge data: " + String(live.getJsBridgeData()!!))
        live.sendAudioData(ByteBuffer.allocate(1024))
        live.unInit()
    }
}
