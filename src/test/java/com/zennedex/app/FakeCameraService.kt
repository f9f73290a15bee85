package com.zennedex.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, in step with the clock, until [condition] holds. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}

/** The view under [root] that shows [text]. */
fun viewWithText(root: View, text: String): View? = when {
    root is TextView && root.text.toString() == text -> root
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { viewWithText(root.getChildAt(it), text) }
    else -> null
}

/**
 * The camera service and dashboard on 127.0.0.1:8082, where the hosts setting sends the code's host
 * names: names in [inUse] are connected; the WebSocket answers 'register' and keeps what it gets.
 */
class FakeCameraService : Dispatcher() {
    val inUse = mutableSetOf<String>()
    val server = MockWebServer().also { it.dispatcher = this; it.start(InetAddress.getByName("127.0.0.1"), 8082) }
    @Volatile var socket: WebSocket? = null
    private val received = LinkedBlockingQueue<JSONObject>()

    override fun dispatch(request: RecordedRequest): MockResponse =
        if (request.path == "/ws") MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                socket = webSocket
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val message = JSONObject(text)
                received.add(message)
                if (message.getString("type") == "register") webSocket.send("""{"type":"registered"}""")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        }) else {
            val name = request.path!!.split("/")[3]
            MockResponse().setBody("""{"camera":{"name":"$name","connected":${name in inUse}}}""")
        }

    /** The next message of [type] that the app sent. */
    fun next(type: String): JSONObject {
        var found: JSONObject? = null
        idleUntil {
            found = generateSequence { received.poll() }.firstOrNull { it.getString("type") == type }
            found != null
        }
        return found!!
    }
}
