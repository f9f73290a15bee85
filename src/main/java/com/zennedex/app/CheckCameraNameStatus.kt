package com.zennedex.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The callback runs on Main with (isAvailable, errorMessage); a non-null message means
 * availability could not be checked.
 */
suspend fun checkCameraNameStatus(cameraName: String, callback: (Boolean, String?) -> Unit) {
    try {
        val url = URL("http://cameras.example:8082/api/camera/$cameraName/status")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 3000
        connection.readTimeout = 3000

        // Reading the response code sends the request; this blocking I/O runs on the caller's
        // dispatcher.
        val responseCode = connection.responseCode
        if (responseCode == HttpURLConnection.HTTP_OK) {
            val response = connection.inputStream.bufferedReader().readText()
            val json = JSONObject(response)
            val cameraData = json.optJSONObject("camera")
            // A missing "camera" object or "connected" field counts as not connected.
            val isConnected = cameraData?.optBoolean("connected", false) ?: false
            // If the camera is NOT connected, the name is available
            // If the camera IS connected, the name is NOT available
            withContext(Dispatchers.Main) {
                callback(!isConnected, null)  // isAvailable = !isConnected
            }
        } else {
            // If server returns 404 or other error, assume name is available
            withContext(Dispatchers.Main) {
                callback(true, null)
            }
        }
        connection.disconnect()
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            callback(true, "Network error: ${e.message}")
        }
    }
}
