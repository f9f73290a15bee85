// Stand-in for RootEncoder's Camera2Base (the camera, encoder and RTMP/SRT sender): it has no camera
// and encodes and sends nothing. It keeps the state that the app reads back and reports the connection:
// startStream succeeds for a URL of its own protocol with a host, and fails otherwise.
package com.pedro.library.base

import android.util.Range
import android.view.MotionEvent
import android.view.View
import com.pedro.common.ConnectChecker
import java.net.URI

abstract class Camera2Base(private val scheme: String, private val connectChecker: ConnectChecker) {
    var isStreaming = false
        private set
    var isLanternEnabled = false
        private set
    val zoomRange = Range(1f, 8f)
    var zoom = 1f
    val minExposure = -12
    val maxExposure = 12
    var exposure = 0

    fun startPreview(cameraId: String) {}

    fun stopPreview() {}

    fun switchCamera() {}

    fun enableLantern() {
        isLanternEnabled = true
    }

    fun disableLantern() {
        isLanternEnabled = false
    }

    fun tapToFocus(view: View, event: MotionEvent) {}

    fun enableAudio() {}

    fun disableAudio() {}

    fun prepareVideo(width: Int, height: Int, fps: Int, bitrate: Int, rotation: Int) =
        width > 0 && height > 0 && fps > 0 && bitrate > 0

    fun prepareAudio() = true

    fun startStream(url: String) {
        connectChecker.onConnectionStarted(url)
        val uri = runCatching { URI(url) }.getOrNull()
        if (uri?.scheme == scheme && !uri.host.isNullOrEmpty()) {
            isStreaming = true
            connectChecker.onConnectionSuccess()
        } else {
            connectChecker.onConnectionFailed("Endpoint malformed, should be: $scheme://host:port/...")
        }
    }

    fun stopStream() {
        if (!isStreaming) return
        isStreaming = false
        connectChecker.onDisconnect()
    }
}
