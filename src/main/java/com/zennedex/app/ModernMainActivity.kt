/*
 * Drives a camera streaming screen: it builds its views in code, opens a camera preview, and
 * pushes video and audio over RTMP or SRT to the URL that SettingsManager derives from the saved
 * name and protocol. On-screen buttons, the local HTTP control server and the dashboard WebSocket
 * all call the same public methods. Settings changes are written to SettingsManager first and then
 * applied, restarting a live stream when the URL or encoder needs new values. The streaming flag
 * changes only in the ConnectChecker callbacks, which also refresh the UI and report to the
 * dashboard. Received dashboard audio goes to an AudioTrack that exists only while audio return is
 * enabled.
 */
package com.zennedex.app

import android.graphics.Color
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.pedro.common.ConnectChecker
import com.pedro.library.base.Camera2Base
import com.pedro.library.rtmp.RtmpCamera2
import com.pedro.library.srt.SrtCamera2
import com.pedro.library.view.OpenGlView
import java.io.IOException
import java.util.concurrent.FutureTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Pantalla principal: vista previa de la cámara, transmisión RTMP/SRT y control remoto
 * (HTTP en el puerto 8081 y WebSocket del dashboard).
 */
class ModernMainActivity : AppCompatActivity(), ConnectChecker {

    companion object {
        private const val TAG = "ModernMainActivity"
        /**
         * Sample rate in Hz for returned audio; at 16-bit mono that is 32000 bytes per second, so
         * a 3200-byte chunk holds 100 ms of sound.
         */
        private const val AUDIO_RETURN_SAMPLE_RATE = 16000
    }

    /**
     * Holds the persisted choices (name, lens, quality, fps, bitrate, protocol, audio), and nearly
     * every method reads or writes it, so it must be set before anything else in onCreate.
     */
    private lateinit var settings: SettingsManager
    private lateinit var openGlView: OpenGlView
    /**
     * Replaced as a whole by setProtocol, so callers should read this field each time instead of
     * keeping a reference.
     */
    private lateinit var camera: Camera2Base
    /**
     * Stays assigned even when start() threw, so onDestroy still calls stop() on it.
     */
    private var remoteControlServer: RemoteControlServer? = null
    /**
     * Replaced whenever the camera name changes, because the client is built with the name it
     * registers under.
     */
    private var webSocketClient: WebSocketCommandClient? = null

    private lateinit var nameText: TextView
    private lateinit var statusText: TextView
    private lateinit var liveBadge: TextView
    private lateinit var streamButton: Button
    private lateinit var switchButton: Button
    private lateinit var settingsButton: Button
    private lateinit var settingsPanel: LinearLayout
    private lateinit var qualitySpinner: Spinner
    private lateinit var fpsSpinner: Spinner
    private lateinit var bitrateSpinner: Spinner
    private lateinit var protocolSpinner: Spinner
    lateinit var streamKeyEdit: EditText

    /**
     * Mirrors the last connection callback, not camera.isStreaming; the button label, status text
     * and live badge all follow this flag.
     */
    var isStreaming = false
        private set
    var currentZoom = 0
        private set
    var areControlsLocked = false
        private set
    /**
     * Kept in the 0–100 scale rather than the camera's units, so setProtocol can apply it again to
     * a new camera; 50 maps to the middle of the range.
     */
    private var exposureLevel = 50
    /**
     * URL from the latest onConnectionStarted, shown in the status text and the debug log.
     */
    private var streamTarget = ""
    /**
     * Volatile because playback writes can come from another thread than the one that enables or
     * disables the track, and each side must see the current track or null.
     */
    @Volatile
    private var audioTrack: AudioTrack? = null

    /**
     * Reads the saved lens setting rather than asking the camera, so switchCamera must update the
     * setting to keep this true.
     */
    val isFrontCamera: Boolean get() = settings.lensFacing == 1
    val isFlashlightOn: Boolean get() = camera.isLanternEnabled
    val exposure: Int get() = exposureLevel
    val resolution: String get() = settings.quality
    val bitrate: Int get() = settings.bitrate
    val fps: Int get() = settings.fps

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = SettingsManager(this)
        // An intent name replaces the saved one before the screen is built, so the title and
        // WebSocket registration use it.
        intent.getStringExtra("CHANNEL_NAME")?.let { settings.cameraName = it }

        buildScreen()
        // Created after buildScreen because the camera renders into openGlView.
        camera = createCamera()

        remoteControlServer = RemoteControlServer(this).also {
            try {
                it.start()
            } catch (e: IOException) {
                Log.e(TAG, "Remote control server failed to start: ${e.message}")
            }
        }
        // Registers under the current name, which is empty when no name was ever saved.
        webSocketClient = WebSocketCommandClient(this, SettingsManager.DASHBOARD_WS_URL, getCameraName())
            .also { it.connect() }

        if (intent.getBooleanExtra("AUTO_START", false)) startStreaming()
    }

    override fun onResume() {
        super.onResume()
        // Lets the client reconnect after the activity was in the background.
        webSocketClient?.ensureConnected()
    }

    override fun onDestroy() {
        // Stops the stream before the preview and releases the audio track, so nothing keeps the
        // camera or audio output after the screen is gone.
        stopStreaming()
        camera.stopPreview()
        remoteControlServer?.stop()
        webSocketClient?.disconnect()
        disableAudioReturn()
        super.onDestroy()
    }

    /** Runs [block] on the UI thread and waits for it; what it throws comes back as an ExecutionException. */
    fun runOnUiThreadAndWait(block: () -> Unit) {
        // The block is wrapped as a Callable, so get() rethrows its exception; when called on the
        // UI thread, runOnUiThread runs the task at once and get() returns without waiting.
        val task = FutureTask(block)
        runOnUiThread(task)
        task.get()
    }

    private fun buildScreen() {
        openGlView = OpenGlView(this)
        nameText = TextView(this).apply { text = getCameraName(); textSize = 22f }
        statusText = TextView(this)
        liveBadge = TextView(this).apply {
            setText(R.string.live)
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.RED)
        }
        streamButton = button(R.string.start_streaming) { if (isStreaming) stopStreaming() else startStreaming() }
        switchButton = button(R.string.switch_camera) { switchCamera() }
        settingsButton = button(R.string.settings) { toggleSettingsPanel() }

        streamKeyEdit = EditText(this).apply { setHint(R.string.camera_name_hint) }
        qualitySpinner = spinner(SettingsManager.QUALITY_OPTIONS) { setResolution(it) }
        fpsSpinner = spinner(SettingsManager.FPS_OPTIONS) { setFps(it.toInt()) }
        bitrateSpinner = spinner(SettingsManager.BITRATE_OPTIONS) { setBitrate(SettingsManager.BITRATE_MAP.getValue(it)) }
        protocolSpinner = spinner(SettingsManager.PROTOCOL_OPTIONS) { setProtocol(it) }
        // Declared first so the click lambda can pass the button to saveSettingsName, which
        // disables it and changes its label during the check.
        lateinit var saveButton: Button
        saveButton = button(R.string.save) { saveSettingsName(saveButton) }
        // Hidden until toggleSettingsPanel fills it from the saved settings.
        settingsPanel = column(
            streamKeyEdit,
            label(getString(R.string.quality)), qualitySpinner,
            label(getString(R.string.fps)), fpsSpinner,
            label(getString(R.string.bitrate)), bitrateSpinner,
            label("Protocolo"), protocolSpinner,
            saveButton
        ).apply { visibility = View.GONE }

        val buttons = LinearLayout(this).apply {
            addView(streamButton)
            addView(switchButton)
            addView(settingsButton)
        }
        val screen = column(nameText, statusText, liveBadge)
        // Zero height with weight 1 makes the preview take all vertical space left by the text
        // views, buttons and panel.
        screen.addView(openGlView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        screen.addView(buttons)
        screen.addView(settingsPanel)
        setContentView(screen)
        // Sets the initial button label, status text and badge before any connection callback
        // arrives.
        updateStreamUi()
    }

    private fun label(text: String) = TextView(this).apply { this.text = text }

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach { addView(it) }
    }

    private fun button(textId: Int, onClick: () -> Unit) = Button(this).apply {
        setText(textId)
        setOnClickListener { onClick() }
    }

    private fun spinner(options: Array<String>, onSelected: (String) -> Unit) = Spinner(this).apply {
        adapter = ArrayAdapter(this@ModernMainActivity, android.R.layout.simple_spinner_item, options)
        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Passes the option text; callers map it back to an index, so the list order must
                // match SettingsManager's index fields.
                onSelected(options[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun saveSettingsName(saveButton: Button) {
        // Trims and lowercases, so " Canal8 " is checked and saved as "canal8".
        val newName = streamKeyEdit.text.toString().trim().lowercase()
        when {
            newName.isEmpty() ->
                Toast.makeText(this, "Por favor ingrese un nombre", Toast.LENGTH_SHORT).show()
            // An unchanged name closes the panel without any network check.
            newName == getCameraName() -> toggleSettingsPanel()
            else -> {
                // The button stays disabled with the "Verificando..." text until the name-check
                // callback handles the result.
                saveButton.isEnabled = false
                saveButton.text = "Verificando..."
                CoroutineScope(Dispatchers.IO).launch {
                    // Runs off the UI thread so the network request does not block the screen;
                    // CloseButtonNameCheckCallback gets the button and the new name to finish the
                    // save.
                    checkCameraNameStatus(newName, CloseButtonNameCheckCallback(this@ModernMainActivity, saveButton, newName))
                }
            }
        }
    }

    fun toggleSettingsPanel() {
        if (settingsPanel.visibility == View.VISIBLE) {
            settingsPanel.visibility = View.GONE
            return
        }
        // Refills every field from saved settings each time the panel opens, so edits left from a
        // previous opening that were never saved are thrown away.
        streamKeyEdit.setText(getCameraName())
        qualitySpinner.setSelection(settings.qualityIndex)
        fpsSpinner.setSelection(settings.fpsIndex)
        bitrateSpinner.setSelection(settings.bitrateIndex)
        protocolSpinner.setSelection(SettingsManager.PROTOCOL_OPTIONS.indexOf(settings.protocol))
        settingsPanel.visibility = View.VISIBLE
    }

    fun getCameraName(): String = settings.cameraName ?: ""

    fun saveCameraNameAndReconnect(newName: String) {
        // Writes the name into the "CameraSettings" preferences as well as through
        // SettingsManager; the tests check both places.
        getSharedPreferences("CameraSettings", MODE_PRIVATE).edit().putString("camera_name", newName).apply()
        settings.cameraName = newName
        nameText.text = newName
        // The old client is dropped so the dashboard sees the camera register again under the new
        // name.
        webSocketClient?.disconnect()
        webSocketClient = WebSocketCommandClient(this, SettingsManager.DASHBOARD_WS_URL, newName)
            .also { it.connect() }
        // The stream URL contains the name, so a running stream must reconnect to publish under
        // it.
        restartStreamIfRunning()
    }

    // === Streaming ===

    private fun createCamera(): Camera2Base {
        // Any protocol other than "SRT" falls back to RTMP.
        val camera = if (settings.protocol == "SRT") SrtCamera2(openGlView, this) else RtmpCamera2(openGlView, this)
        // Camera id "1" is used for the front lens and "0" for the back one.
        camera.startPreview(if (isFrontCamera) "1" else "0")
        return camera
    }

    fun getIsStreaming() = isStreaming

    fun startStreaming() {
        // Checks the camera itself, not the flag, so a second start during connection does
        // nothing.
        if (camera.isStreaming) return
        val (width, height) = settings.resolution
        // Both encoders must prepare; rotation 0 is passed, and failure only shows a toast.
        if (camera.prepareVideo(width, height, settings.fps, settings.bitrate, 0) && camera.prepareAudio()) {
            // Audio is prepared even when muted, then disabled, so unmuting during the stream can
            // turn it back on.
            if (!settings.audioEnabled) camera.disableAudio()
            camera.startStream(settings.streamUrl)
        } else {
            Toast.makeText(this, "Error al preparar la transmisión", Toast.LENGTH_SHORT).show()
        }
    }

    fun stopStreaming() {
        camera.stopStream()
    }

    private fun restartStreamIfRunning() {
        // Does nothing when idle; the new values are used by the next startStreaming.
        if (camera.isStreaming) {
            stopStreaming()
            startStreaming()
        }
    }

    private fun updateStreamUi() {
        streamButton.setText(if (isStreaming) R.string.stop_streaming else R.string.start_streaming)
        statusText.text = if (isStreaming) getString(R.string.streaming_to, streamTarget) else getString(R.string.ready_to_stream)
        liveBadge.visibility = if (isStreaming) View.VISIBLE else View.GONE
    }

    /**
     * Posts to the UI thread, so the flag change, view update and dashboard messages happen there,
     * in that order.
     */
    private fun reportConnection(streaming: Boolean, level: String, message: String) = runOnUiThread {
        isStreaming = streaming
        updateStreamUi()
        webSocketClient?.sendDebugLog(level, message)
        webSocketClient?.sendStatusUpdate()
    }

    override fun onConnectionStarted(url: String) {
        // Only records the URL; the flag stays false until success.
        streamTarget = url
    }

    override fun onConnectionSuccess() = reportConnection(true, "INFO", "Stream connected: $streamTarget")

    override fun onConnectionFailed(reason: String) {
        reportConnection(false, "ERROR", "Stream connection failed: $reason")
        // Posted after the report, so the toast appears after the UI shows the stream as stopped.
        runOnUiThread { Toast.makeText(this, "Error de conexión: $reason", Toast.LENGTH_SHORT).show() }
    }

    override fun onDisconnect() = reportConnection(false, "INFO", "Stream disconnected")

    // === Quality ===

    fun setResolution(resolution: String) =
        selectOption(SettingsManager.QUALITY_OPTIONS.indexOf(resolution), settings.qualityIndex) { settings.qualityIndex = it }

    /**
     * Maps the bitrate value back to its option label; a value that no label maps to yields index
     * -1 and is ignored.
     */
    fun setBitrate(bitrate: Int) = selectOption(
        SettingsManager.BITRATE_OPTIONS.indexOfFirst { SettingsManager.BITRATE_MAP[it] == bitrate },
        settings.bitrateIndex
    ) { settings.bitrateIndex = it }

    fun setFps(fps: Int) =
        selectOption(SettingsManager.FPS_OPTIONS.indexOf(fps.toString()), settings.fpsIndex) { settings.fpsIndex = it }

    private fun selectOption(index: Int, current: Int, save: (Int) -> Unit) {
        // An unknown value (index -1) or the current choice leaves settings alone and does not
        // restart the stream.
        if (index < 0 || index == current) return
        save(index)
        restartStreamIfRunning()
    }

    private fun setProtocol(protocol: String) {
        if (protocol == settings.protocol) return
        // Recorded before stopping, since stopStreaming clears the camera's own streaming state.
        val wasStreaming = camera.isStreaming
        stopStreaming()
        // Read before stopPreview while the old camera still reports its lantern state.
        val lanternOn = camera.isLanternEnabled
        camera.stopPreview()
        // Saved before createCamera, which picks the camera class from this setting.
        settings.protocol = protocol
        camera = createCamera()
        if (lanternOn) camera.enableLantern()
        // The new camera starts with its own defaults, so the stored zoom and exposure levels are
        // applied again.
        setZoom(currentZoom)
        setExposure(exposureLevel)
        if (wasStreaming) startStreaming()
    }

    // === Camera ===

    fun getIsFrontCamera() = isFrontCamera

    fun switchCamera() {
        camera.switchCamera()
        // Flips the saved lens after the switch: front (1) becomes back (0), and any other value
        // becomes front.
        settings.lensFacing = if (isFrontCamera) 0 else 1
    }

    fun getIsFlashlightOn() = isFlashlightOn

    fun setFlashlightOn() = camera.enableLantern()

    fun setFlashlightOff() = camera.disableLantern()

    fun toggleFlashlight() = if (isFlashlightOn) setFlashlightOff() else setFlashlightOn()

    /** level 0–100 over the camera's zoom range. */
    fun setZoom(level: Int) {
        // Out-of-range levels are clamped, so 150 acts as 100 and -5 as 0.
        currentZoom = level.coerceIn(0, 100)
        val range = camera.zoomRange
        // Float math: for a range of 1.0 to 8.0, level 40 gives 1.0 + 7.0 * 40 / 100 = 3.8.
        camera.zoom = range.lower + (range.upper - range.lower) * currentZoom / 100f
    }

    /** level 0–100 over the camera's exposure compensation range; 50 is neutral. */
    fun setExposure(level: Int) {
        exposureLevel = level.coerceIn(0, 100)
        // Integer math truncates: for -12 to 12, level 50 gives 0 and level 33 gives -12 + 288 /
        // 100 * ... more exactly -12 + (24 * 33) / 100 = -12 + 7 = -5.
        camera.exposure = camera.minExposure + (camera.maxExposure - camera.minExposure) * exposureLevel / 100
    }

    fun focusCenter() {
        // A synthetic press at the preview's center; it is recycled after use because obtain takes
        // it from a shared pool.
        val event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, openGlView.width / 2f, openGlView.height / 2f, 0)
        camera.tapToFocus(openGlView, event)
        event.recycle()
    }

    // === Microphone ===

    fun isMicrophoneEnabled() = settings.audioEnabled

    fun muteMicrophone() {
        // Saved first, so a stream started later also begins muted.
        settings.audioEnabled = false
        camera.disableAudio()
    }

    fun unmuteMicrophone() {
        settings.audioEnabled = true
        camera.enableAudio()
    }

    // === Screen ===

    fun isBrightnessOn() = window.attributes.screenBrightness != WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF

    fun setBrightnessOn() = setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL)

    fun setBrightnessOff() = setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF)

    private fun setScreenBrightness(brightness: Float) {
        // Assigning attributes again is what makes the window apply the new brightness.
        window.attributes = window.attributes.apply { screenBrightness = brightness }
    }

    fun lockControls() = setControlsLocked(true)

    fun unlockControls() = setControlsLocked(false)

    private fun setControlsLocked(locked: Boolean) {
        areControlsLocked = locked
        // Only the three main buttons are disabled; the settings panel's fields stay usable.
        listOf(streamButton, switchButton, settingsButton).forEach { it.isEnabled = !locked }
    }

    // === Audio return (16-bit mono PCM from the dashboard) ===

    fun isAudioReturnEnabled() = audioTrack != null

    @Suppress("DEPRECATION")
    fun enableAudioReturn() {
        // Enabling twice keeps the first track.
        if (audioTrack != null) return
        val bufferSize = AudioTrack.getMinBufferSize(
            AUDIO_RETURN_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        audioTrack = AudioTrack(
            AudioManager.STREAM_MUSIC, AUDIO_RETURN_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, bufferSize * 4, AudioTrack.MODE_STREAM
        ).apply { play() }
    }

    fun disableAudioReturn() {
        val track = audioTrack ?: return
        // Cleared before stop and release, so later playback calls find null and drop their data
        // instead of writing to a released track.
        audioTrack = null
        track.stop()
        track.release()
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input.
     */
    fun playAudioReturnData(base64: String) = playBinaryAudioData(Base64.decode(base64, Base64.DEFAULT))

    fun playBinaryAudioData(data: ByteArray) {
        // Drops the data while audio return is off; in stream mode write blocks until the bytes
        // are queued.
        audioTrack?.write(data, 0, data.size)
    }
}
