// Stand-in for the camera service and dashboard server on port 8082 (camera-service.example,
// cameras.example), which can't be had here. It does no more than the app's calls need: the name
// check, the dashboard WebSocket (register, heartbeat, every message kept), and a way to read what a
// camera sent and to send it text or binary frames. Started by:
//   mvn -q test-compile exec:java -Dexec.mainClass=stubs.CameraServiceStandInKt -Dexec.classpathScope=test
package stubs

import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status
import fi.iki.elonen.NanoWSD
import java.io.DataInputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class CameraServiceStandIn : NanoWSD("127.0.0.1", 8082) {
    private val sockets = ConcurrentHashMap<String, CameraSocket>()
    private val messages = ConcurrentHashMap<String, JSONArray>()
    private val cameraPath = Regex("/api/camera/([^/]+)/(status|messages|send|send-binary)")

    override fun openWebSocket(handshake: IHTTPSession): WebSocket = CameraSocket(handshake)

    override fun serveHttp(session: IHTTPSession): Response {
        val (name, action) = cameraPath.matchEntire(session.uri)?.destructured
            ?: return json(Status.NOT_FOUND, JSONObject().put("error", "Unknown endpoint"))
        return when (action) {
            "status" -> json(Status.OK, JSONObject().put("camera",
                JSONObject().put("name", name).put("connected", sockets.containsKey(name))))
            "messages" -> json(Status.OK, messages[name]?.let { synchronized(it) { it.toString() } } ?: "[]")
            else -> {
                val socket = sockets[name] ?: return json(Status.NOT_FOUND, JSONObject().put("error", "Camera not connected"))
                val body = ByteArray(session.headers["content-length"]?.toInt() ?: 0)
                DataInputStream(session.inputStream).readFully(body)
                if (action == "send") socket.send(String(body)) else socket.send(body)
                json(Status.OK, JSONObject().put("sent", body.size))
            }
        }
    }

    private fun json(status: Status, body: Any) = newFixedLengthResponse(status, "application/json", body.toString())

    private inner class CameraSocket(handshake: IHTTPSession) : WebSocket(handshake) {
        private var name: String? = null

        override fun onOpen() {}

        override fun onClose(code: WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) {
            name?.let { sockets.remove(it, this) }
        }

        override fun onMessage(frame: WebSocketFrame) {
            val message = JSONObject(frame.textPayload)
            val camera = message.optString("camera_name", name ?: "")
            messages.getOrPut(camera) { JSONArray() }.let { synchronized(it) { it.put(message) } }
            when (message.optString("type")) {
                "register" -> {
                    name = camera
                    sockets[camera] = this
                    send(JSONObject().put("type", "registered").put("audio_return_enabled", false).toString())
                }
                "heartbeat" -> send(JSONObject().put("type", "heartbeat_ack").toString())
            }
        }

        override fun onPong(pong: WebSocketFrame?) {}

        override fun onException(exception: IOException?) {}
    }
}

fun main() {
    CameraServiceStandIn().start(0, false)
    println("Camera service stand-in on http://127.0.0.1:8082")
    Thread.currentThread().join()
}
