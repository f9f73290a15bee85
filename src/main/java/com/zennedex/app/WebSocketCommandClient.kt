package com.zennedex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * WebSocket Command Client for ZenneDex
 * Receives commands from dashboard in real-time
 */
class WebSocketCommandClient(
    private val activity: ModernMainActivity,
    private val serverUrl: String,
    private val cameraName: String
) : WebSocketListener() {

    companion object {
        private const val TAG = "WebSocketClient"
        private const val HEARTBEAT_INTERVAL = 30000L // 30 seconds
        private const val INITIAL_RECONNECT_DELAY = 1000L
        private const val MAX_RECONNECT_DELAY = 30000L
        private const val RECONNECT_MULTIPLIER = 2.0
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS) // No timeout for WebSocket
        .writeTimeout(10, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS) // Send ping every 20s to keep connection alive
        .build()

    private var webSocket: WebSocket? = null
    private var isConnected = false
    private var shouldReconnect = true
    private var reconnectAttempts = 0
    private var currentReconnectDelay = INITIAL_RECONNECT_DELAY

    // Heartbeat handler
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            sendHeartbeat()
            activity.runOnUiThread {
                // Reschedules itself every 30 s until stopHeartbeat() removes it.
                activity.window.decorView.postDelayed(this, HEARTBEAT_INTERVAL)
            }
        }
    }

    /**
     * Connect to WebSocket server
     */
    fun connect() {
        // A non-null socket means open or still connecting. Callers that want a fresh connection
        // must clear it first, as reconnect() and disconnect() do.
        if (webSocket != null) {
            Log.w(TAG, "Already connected or connecting")
            return
        }

        Log.i(TAG, "Connecting to WebSocket server: $serverUrl")

        // Registrar NetworkCallback para reconectar cuando vuelva la red
        if (!networkCallbackRegistered) {
            try {
                val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkRequest = NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()
                connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
                networkCallbackRegistered = true
                Log.d(TAG, "Network callback registered")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to register network callback: ${e.message}")
            }
        }

        val request = Request.Builder()
            .url(serverUrl)
            .build()

        webSocket = client.newWebSocket(request, this)
    }

    private var networkCallbackRegistered = false

    /**
     * Disconnect from WebSocket server
     */
    fun disconnect() {
        // Cleared first so that onClosed or onFailure, triggered by the close below, do not
        // schedule a reconnect. Nothing in this class sets it back to true, so after this,
        // ensureConnected() and network callbacks do nothing and a manual connect() gets no
        // automatic retries.
        shouldReconnect = false
        // 1000 is the normal-closure status code.
        webSocket?.close(1000, "Client disconnect")
        webSocket = null
        isConnected = false
        stopHeartbeat()

        // Desregistrar NetworkCallback al desconectar
        if (networkCallbackRegistered) {
            try {
                val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                connectivityManager.unregisterNetworkCallback(networkCallback)
                networkCallbackRegistered = false
                Log.d(TAG, "Network callback unregistered")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to unregister network callback: ${e.message}")
            }
        }

        Log.i(TAG, "Disconnected from WebSocket server")
    }

    /**
     * Ensure connection is active, reconnect immediately if needed
     */
    fun ensureConnected() {
        // Backoff is reset, so the attempt starts at once rather than waiting out the current
        // delay.
        if (!isConnected && shouldReconnect && webSocket == null) {
            Log.i(TAG, "🔄 Ensuring connection (not connected, attempting reconnect)")
            currentReconnectDelay = INITIAL_RECONNECT_DELAY // Reset delay for immediate reconnect
            reconnectAttempts = 0
            connect()
        } else if (isConnected) {
            Log.d(TAG, "✅ Connection already active")
        }
    }

    /**
     * Check if WebSocket is connected
     */
    fun isConnectionActive(): Boolean {
        return isConnected
    }

    /**
     * Register with the command server
     */
    private fun register() {
        val message = JSONObject().apply {
            put("type", "register")
            put("camera_name", cameraName)
            put("version", "142.0-STABLE-AUDIO")
            put("platform", "Android")
        }
        send(message)
        Log.i(TAG, "Sent registration for camera: $cameraName")
    }

    /**
     * Send JSON message to server
     */
    private fun send(message: JSONObject) {
        val messageStr = message.toString()
        // With no socket the safe call yields null, not false, so nothing is logged and the
        // message is dropped.
        if (webSocket?.send(messageStr) == false) {
            Log.e(TAG, "Failed to send message: $messageStr")
        }
    }

    /**
     * Send heartbeat with battery level
     */
    private fun sendHeartbeat() {
        if (!isConnected) return

        val message = JSONObject().apply {
            put("type", "heartbeat")
            put("camera_name", cameraName)
            put("battery_level", getBatteryLevel())
            put("timestamp", System.currentTimeMillis())
        }
        send(message)
        Log.d(TAG, "Sent heartbeat with battery: ${getBatteryLevel()}%")
    }

    /**
     * Send debug log entry to dashboard for real-time monitoring
     */
    fun sendDebugLog(level: String, message: String) {
        if (!isConnected || webSocket == null) return

        try {
            val logMessage = JSONObject().apply {
                put("type", "debug_log")
                put("level", level)
                put("message", message)
                put("timestamp", System.currentTimeMillis())
                put("camera_name", cameraName)
            }
            send(logMessage)
        } catch (e: Exception) {
            Log.e(TAG, "Error sending debug log: ${e.message}")
        }
    }

    /**
     * Send status update to dashboard
     */
    fun sendStatusUpdate() {
        if (!isConnected) return

        val message = JSONObject().apply {
            put("type", "status_update")
            put("camera_name", cameraName)
            put("streaming", activity.isStreaming)
            put("microphone", activity.isMicrophoneEnabled())
            put("flashlight", activity.isFlashlightOn)
            put("zoom", activity.currentZoom)
            put("exposure", activity.exposure)
            put("front_camera", activity.isFrontCamera)
            put("brightness_on", activity.isBrightnessOn())
            put("resolution", activity.resolution)
            put("bitrate", activity.bitrate)
            put("fps", activity.fps)
            put("battery_level", getBatteryLevel())
            put("controls_locked", activity.areControlsLocked)
            put("audio_return", activity.isAudioReturnEnabled())
            put("timestamp", System.currentTimeMillis())
        }
        send(message)
        Log.d(TAG, "📤 Sent status update")
    }

    /**
     * Get current battery level
     */
    private fun getBatteryLevel(): Int {
        // The result is -1 when neither source gives a value or a lookup throws.
        return try {
            // Method 1: Try using registerReceiver
            val batteryStatus = activity.registerReceiver(
                null,
                android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED)
            )
            if (batteryStatus != null) {
                val level = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1)
                val scale = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1)
                // The percentage is level/scale. For example, level 45 on scale 50 gives 90. A
                // missing extra reads as -1 and falls through to the BatteryManager property.
                if (level >= 0 && scale > 0) {
                    return ((level / scale.toFloat()) * 100).toInt()
                }
            }

            // Method 2: Fallback to BatteryManager
            val batteryManager = activity.getSystemService(Context.BATTERY_SERVICE) as? android.os.BatteryManager
            batteryManager?.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
        } catch (e: Exception) {
            Log.e(TAG, "Error getting battery level: ${e.message}")
            -1
        }
    }

    /**
     * Handle incoming command from dashboard
     */
    private fun handleCommand(message: JSONObject) {
        try {
            // A missing action becomes "" and falls into the unknown-command branch.
            val action = message.optString("action", "")
            val params = message.optJSONObject("params") ?: JSONObject()
            // Echoed in the response so the dashboard can match it to its request; "" when absent.
            val commandId = message.optString("command_id", "")

            Log.i(TAG, "📥 Received command: $action (ID: $commandId)")

            val (success, resultMessage) = executeCommand(action, params)

            // Send response back
            val response = JSONObject().apply {
                put("type", "command_response")
                put("command_id", commandId)
                put("command", action)
                put("success", success)
                put("message", resultMessage)
                put("timestamp", System.currentTimeMillis())
            }
            send(response)

            // Send status update after command
            if (success) {
                activity.runOnUiThread {
                    activity.window.decorView.postDelayed({
                        sendStatusUpdate()
                    }, 500)
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error handling command: ${e.message}", e)

            val errorResponse = JSONObject().apply {
                put("type", "command_response")
                put("command_id", message.optString("command_id", ""))
                put("success", false)
                put("message", "Error: ${e.message}")
            }
            send(errorResponse)
        }
    }

    /**
     * Execute command on the activity
     */
    private fun executeCommand(action: String, params: JSONObject): Pair<Boolean, String> {
        return try {
            // Waited for, so that an unknown action or a command that throws on the UI thread ends
            // in the catch below as a failure.
            activity.runOnUiThreadAndWait {
                when (action) {
                    "lock_controls" -> activity.lockControls()
                    "unlock_controls" -> activity.unlockControls()
                    "start_stream" -> activity.startStreaming()
                    "stop_stream" -> activity.stopStreaming()
                    "set_resolution" -> {
                        val resolution = params.optString("resolution", "")
                        if (resolution.isNotEmpty()) activity.setResolution(resolution)
                    }
                    "set_bitrate" -> {
                        // Zero, negative or missing values are ignored for bitrate and fps. Zoom
                        // and exposure are passed on as given, defaulting to 0 and 50.
                        val bitrate = params.optInt("bitrate", 0)
                        if (bitrate > 0) activity.setBitrate(bitrate)
                    }
                    "set_fps" -> {
                        val fps = params.optInt("fps", 0)
                        if (fps > 0) activity.setFps(fps)
                    }
                    "switch_camera" -> activity.switchCamera()
                    "toggle_flashlight" -> activity.toggleFlashlight()
                    "flashlight_on" -> activity.setFlashlightOn()
                    "flashlight_off" -> activity.setFlashlightOff()
                    "set_zoom" -> {
                        val level = params.optInt("level", 0)
                        activity.setZoom(level)
                    }
                    "set_exposure" -> {
                        val level = params.optInt("level", 50)
                        activity.setExposure(level)
                    }
                    "focus_center" -> activity.focusCenter()
                    "set_brightness" -> {
                        // A missing "on" flag turns brightness on.
                        val on = params.optBoolean("on", true)
                        if (on) activity.setBrightnessOn() else activity.setBrightnessOff()
                    }
                    "mute_microphone" -> activity.muteMicrophone()
                    "unmute_microphone" -> activity.unmuteMicrophone()
                    else -> {
                        Log.w(TAG, "Unknown command: $action")
                        throw IllegalArgumentException("Unknown command: $action")
                    }
                }
            }

            Pair(true, "Command '$action' executed successfully")
        } catch (e: Exception) {
            val error = (e as? ExecutionException)?.cause ?: e
            Log.e(TAG, "Error executing command '$action': ${error.message}", error)
            Pair(false, "Failed to execute command: ${error.message}")
        }
    }

    /**
     * Start heartbeat timer
     */
    private fun startHeartbeat() {
        // Removing any pending run first keeps a second 'registered' message from starting a
        // second self-rescheduling chain. Both steps are posted to the UI thread in order, so the
        // removal runs before the new post.
        stopHeartbeat()
        activity.runOnUiThread {
            activity.window.decorView.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL)
        }
    }

    /**
     * Stop heartbeat timer
     */
    private fun stopHeartbeat() {
        activity.runOnUiThread {
            activity.window.decorView.removeCallbacks(heartbeatRunnable)
        }
    }

    /**
     * Reconnect to WebSocket server with exponential backoff
     */
    private fun reconnect() {
        if (!shouldReconnect) return

        // Clearing the socket lets the guard in connect() pass when the delayed retry runs.
        webSocket = null
        isConnected = false
        reconnectAttempts++

        val nextDelay = minOf(
            (currentReconnectDelay * RECONNECT_MULTIPLIER).toLong(),
            MAX_RECONNECT_DELAY
        )

        Log.i(TAG, "🔄 Reconnecting in ${currentReconnectDelay}ms... (attempt #$reconnectAttempts)")

        activity.runOnUiThread {
            activity.window.decorView.postDelayed({
                connect()
                // The doubled delay is applied only once the retry has fired. onOpen,
                // ensureConnected() and onAvailable() reset it to 1000 ms.
                currentReconnectDelay = nextDelay
            }, currentReconnectDelay)
        }
    }

    /**
     * NetworkCallback para reconexión cuando vuelve la red
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            Log.i(TAG, "📡 Network available - attempting reconnection")
            // Forzar reconexión inmediata si no estamos conectados
            if (!isConnected && shouldReconnect && webSocket == null) {
                currentReconnectDelay = INITIAL_RECONNECT_DELAY
                // Pequeño delay antes de reconectar
                activity.runOnUiThread {
                    activity.window.decorView.postDelayed({
                        connect()
                    }, 500)
                }
            }
        }

        override fun onLost(network: Network) {
            Log.w(TAG, "📡 Network lost")
        }
    }

    // ========================================
    // WebSocketListener Implementation
    // ========================================

    override fun onOpen(webSocket: WebSocket, response: Response) {
        Log.i(TAG, "✅ WebSocket connected")
        // The socket is open but stays "not connected" until the server's 'registered' reply, so
        // the isConnected guards in heartbeat, status and debug-log sends hold those messages back
        // until then; only register() goes out before it.
        isConnected = false // Will be set to true after 'registered' message
        currentReconnectDelay = INITIAL_RECONNECT_DELAY
        reconnectAttempts = 0

        // Register with the server
        register()
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        try {
            val message = JSONObject(text)
            val type = message.optString("type", "")

            when (type) {
                "registered" -> {
                    // Set before sendStatusUpdate() below, which returns early while isConnected
                    // is false.
                    isConnected = true
                    Log.i(TAG, "✅ Registered with server as '$cameraName'")
                    // Restore audio_return state after reconnect
                    val audioReturnEnabled = message.optBoolean("audio_return_enabled", false)
                    if (audioReturnEnabled) {
                        activity.runOnUiThread {
                            activity.enableAudioReturn()
                        }
                    }
                    // Send immediate status update after registration
                    sendStatusUpdate()
                    // Start heartbeat after successful registration
                    startHeartbeat()
                }
                "heartbeat_ack" -> {
                    // Server acknowledged heartbeat
                    Log.d(TAG, "Heartbeat acknowledged")
                }
                "command" -> {
                    // Received command from dashboard
                    handleCommand(message)
                }
                "audio_return_enabled" -> {
                    // Dashboard enabled audio return
                    Log.i(TAG, "🔊 Audio return ENABLED by dashboard")
                    activity.runOnUiThread {
                        activity.enableAudioReturn()
                    }
                }
                "audio_return_data" -> {
                    // Receive audio from dashboard (base64 encoded)
                    val audioData = message.optString("audio_base64", "")
                    if (audioData.isNotEmpty()) {
                        activity.runOnUiThread {
                            activity.playAudioReturnData(audioData)
                        }
                    }
                }
                "audio_return_disabled" -> {
                    // Dashboard disabled audio return
                    Log.i(TAG, "🔇 Audio return DISABLED by dashboard")
                    activity.runOnUiThread {
                        activity.disableAudioReturn()
                    }
                }
                else -> {
                    Log.w(TAG, "Unknown message type: $type")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error processing message: ${e.message}", e)
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        // Handle binary audio data from dashboard
        try {
            val audioData = bytes.toByteArray()
            // Called directly on the listener thread, while the base64 text path is posted to the
            // UI thread.
            activity.playBinaryAudioData(audioData)
        } catch (e: Exception) {
            Log.e(TAG, "Error processing binary audio: ${e.message}", e)
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        Log.i(TAG, "WebSocket closing: $code - $reason")
        // Answering the server's close completes the closing handshake, after which onClosed runs
        // and may reconnect.
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        Log.i(TAG, "❌ WebSocket closed: $code - $reason")
        isConnected = false
        stopHeartbeat()

        // Reconnect if not manually disconnected
        if (shouldReconnect) {
            reconnect()
        }
    }

    /**
     * Either this or onClosed ends a socket, and both go through the same reconnect path.
     */
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        Log.e(TAG, "❌ WebSocket failure: ${t.message}", t)
        isConnected = false
        stopHeartbeat()

        // Reconnect if not manually disconnected
        if (shouldReconnect) {
            reconnect()
        }
    }
}
