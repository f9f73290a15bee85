package com.zennedex.app

import android.util.Log

import fi.iki.elonen.NanoHTTPD

import org.json.JSONObject

/**
 * Servidor HTTP local para controle remoto do streaming
 * Escuta na porta 8081 por comandos HTTP
 */
class RemoteControlServer(private val activity: ModernMainActivity, port: Int = 8081) : NanoHTTPD(port) {

    companion object {
        private const val TAG = "RemoteControlServer"
    }

    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        val method = session.method

        Log.d(TAG, "Request: $method $uri")

        return try {
            when {
                uri == "/status" && method == Method.GET -> handleStatus()
                uri == "/control/stream" && method == Method.POST -> handleStreamControl(session)
                // The body is read even where it is not used: NanoHTTPD would take what is left of it
                // as the start of the next request on the connection.
                uri == "/control/camera" && method == Method.POST -> { parsePostParams(session); handleCameraSwitch() }
                uri == "/control/microphone" && method == Method.POST -> handleMicrophoneControl(session)
                uri == "/control/brightness" && method == Method.POST -> handleBrightnessControl(session)
                uri == "/control/zoom" && method == Method.POST -> handleZoomControl(session)
                uri == "/control/flashlight" && method == Method.POST -> handleFlashlightControl(session)
                else -> { parsePostParams(session); createErrorResponse("Unknown endpoint: $uri", 404) }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling request: ${e.message}", e)
            createErrorResponse("Internal server error: ${e.message}", 500)
        }
    }

    private fun handleStatus(): Response {
        val status = JSONObject().apply {
            put("success", true)
            put("camera_name", activity.getCameraName())
            put("streaming", activity.getIsStreaming())
            put("microphone", activity.isMicrophoneEnabled())
            put("flashlight", activity.getIsFlashlightOn())
            put("zoom", activity.currentZoom)
            put("front_camera", activity.getIsFrontCamera())
            put("brightness_on", activity.isBrightnessOn())
            put("timestamp", System.currentTimeMillis())
        }

        return newFixedLengthResponse(
            Response.Status.OK,
            "application/json",
            status.toString()
        )
    }

    private fun handleStreamControl(session: IHTTPSession): Response {
        val params = parsePostParams(session)
        val action = params["action"] ?: return createErrorResponse("Missing 'action' parameter", 400)
        if (action !in listOf("start", "stop")) return createErrorResponse("Unknown stream action: $action", 400)

        activity.runOnUiThreadAndWait {
            when (action) {
                "start" -> activity.startStreaming()
                "stop" -> activity.stopStreaming()
                else -> Log.w(TAG, "Unknown stream action: $action")
            }
        }

        val response = JSONObject().apply {
            put("success", true)
            put("action", action)
            put("message", "Stream ${if (action == "start") "started" else "stopped"}")
        }

        return newFixedLengthResponse(
            Response.Status.OK,
            "application/json",
            response.toString()
        )
    }

    private fun handleCameraSwitch(): Response {
        activity.runOnUiThreadAndWait {
            activity.switchCamera()
        }

        val response = JSONObject().apply {
            put("success", true)
            put("message", "Camera switched")
        }

        return newFixedLengthResponse(
            Response.Status.OK,
            "application/json",
            response.toString()
        )
    }

    private fun handleMicrophoneControl(session: IHTTPSession): Response {
        val params = parsePostParams(session)
        val action = params["action"] ?: return createErrorResponse("Missing 'action' parameter", 400)
        if (action !in listOf("mute", "unmute")) return createErrorResponse("Unknown microphone action: $action", 400)

        activity.runOnUiThreadAndWait {
            when (action) {
                "mute" -> activity.muteMicrophone()
                "unmute" -> activity.unmuteMicrophone()
                else -> Log.w(TAG, "Unknown microphone action: $action")
            }
        }

        val response = JSONObject().apply {
            put("success", true)
            put("action", action)
            put("message", "Microphone ${if (action == "mute") "muted" else "unmuted"}")
        }

        return newFixedLengthResponse(
            Response.Status.OK,
            "application/json",
            response.toString()
        )
    }

    private fun handleBrightnessControl(session: IHTTPSession): Response {
        val params = parsePostParams(session)
        val action = params["action"] ?: return createErrorResponse("Missing 'action' parameter", 400)
        if (action !in listOf("on", "off")) return createErrorResponse("Unknown brightness action: $action", 400)

        activity.runOnUiThreadAndWait {
            when (action) {
                "on" -> activity.setBrightnessOn()
                "off" -> activity.setBrightnessOff()
                else -> Log.w(TAG, "Unknown brightness action: $action")
            }
        }

        val response = JSONObject().apply {
            put("success", true)
            put("action", action)
            put("message", "Brightness ${if (action == "on") "on" else "off"}")
        }

        return newFixedLengthResponse(
            Response.Status.OK,
            "application/json",
            response.toString()
        )
    }

    private fun handleZoomControl(session: IHTTPSession): Response {
        val params = parsePostParams(session)
        val levelStr = params["level"] ?: return createErrorResponse("Missing or invalid 'level' parameter", 400)
        val level = levelStr.toIntOrNull() ?: return createErrorResponse("Missing or invalid 'level' parameter", 400)

        if (level < 0 || level > 100) {
            return createErrorResponse("Zoom level must be between 0 and 100", 400)
        }

        activity.runOnUiThreadAndWait {
            activity.setZoom(level)
        }

        val response = JSONObject().apply {
            put("success", true)
            put("zoom_level", level)
            put("message", "Zoom set to $level%")
        }

        return newFixedLengthResponse(
            Response.Status.OK,
            "application/json",
            response.toString()
        )
    }

    private fun handleFlashlightControl(session: IHTTPSession): Response {
        val params = parsePostParams(session)
        val action = params["action"] ?: return createErrorResponse("Missing 'action' parameter", 400)
        if (action !in listOf("on", "off", "toggle")) return createErrorResponse("Unknown flashlight action: $action", 400)

        activity.runOnUiThreadAndWait {
            when (action) {
                "on" -> activity.setFlashlightOn()
                "off" -> activity.setFlashlightOff()
                "toggle" -> activity.toggleFlashlight()
                else -> Log.w(TAG, "Unknown flashlight action: $action")
            }
        }

        val response = JSONObject().apply {
            put("success", true)
            put("action", action)
            put("message", "Flashlight $action")
        }

        return newFixedLengthResponse(
            Response.Status.OK,
            "application/json",
            response.toString()
        )
    }

    private fun parsePostParams(session: IHTTPSession): Map<String, String> {
        val params = mutableMapOf<String, String>()

        try {
            val files = mutableMapOf<String, String>()
            session.parseBody(files)

            // Combina parâmetros do POST e query string
            session.parameters.forEach { (key, values) ->
                if (values.isNotEmpty()) {
                    params[key] = values[0]
                }
            }

            // Parse query string se houver
            session.queryParameterString?.split("&")?.forEach { param ->
                val parts = param.split("=")
                if (parts.size == 2) {
                    params[parts[0]] = parts[1]
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing POST params: ${e.message}")
        }

        return params
    }

    private fun createErrorResponse(message: String, statusCode: Int): Response {
        val response = JSONObject().apply {
            put("success", false)
            put("error", message)
        }

        // Map status code to NanoHTTPD Status
        val status = when (statusCode) {
            400 -> Response.Status.BAD_REQUEST
            404 -> Response.Status.NOT_FOUND
            500 -> Response.Status.INTERNAL_ERROR
            else -> Response.Status.INTERNAL_ERROR
        }

        return newFixedLengthResponse(
            status,
            "application/json",
            response.toString()
        )
    }
}
