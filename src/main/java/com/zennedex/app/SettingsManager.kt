package com.zennedex.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Gerenciador de configurações persistentes do streaming
 */
class SettingsManager(context: Context) {
    
    private val prefs: SharedPreferences = context.getSharedPreferences("streaming_prefs", Context.MODE_PRIVATE)
    
    companion object {
        // Keys de configuração
        const val KEY_CAMERA_NAME = "camera_name"
        const val KEY_QUALITY_INDEX = "quality_index"
        const val KEY_FPS_INDEX = "fps_index"
        const val KEY_BITRATE_INDEX = "bitrate_index"
        const val KEY_LENS_FACING = "lens_facing"
        const val KEY_AUTO_RECONNECT = "auto_reconnect"
        const val KEY_LOW_LATENCY = "low_latency"
        const val KEY_AUDIO_ENABLED = "audio_enabled"
        const val KEY_RTMP_URL = "rtmp_url"
        const val KEY_PROTOCOL = "protocol"  // RTMP ou SRT

        // Opções disponíveis
        val QUALITY_OPTIONS = arrayOf("144p", "240p", "360p", "480p", "720p", "1080p")
        val FPS_OPTIONS = arrayOf("15", "24", "30", "60")
        val BITRATE_OPTIONS = arrayOf("500k", "1M", "2M", "4M", "8M")
        val PROTOCOL_OPTIONS = arrayOf("RTMP", "SRT")

        // Mapeamento de resoluções
        val RESOLUTION_MAP = mapOf(
            "144p" to Pair(256, 144),
            "240p" to Pair(426, 240),
            "360p" to Pair(640, 360),
            "480p" to Pair(854, 480),
            "720p" to Pair(1280, 720),
            "1080p" to Pair(1920, 1080)
        )
        
        // Mapeamento de bitrates
        val BITRATE_MAP = mapOf(
            "500k" to 500000,
            "1M" to 1000000,
            "2M" to 2000000,
            "4M" to 4000000,
            "8M" to 8000000
        )
        
        // URLs base do servidor (RTMP e SRT)
        const val DEFAULT_RTMP_BASE = "rtmp://stream.example:1935/live/"
        const val DEFAULT_SRT_BASE = "srt://stream.example:"

        // WebSocket do dashboard de comandos
        const val DASHBOARD_WS_URL = "ws://camera-service.example:8082/ws"
    }
    
    // === Getters e Setters ===
    
    var cameraName: String?
        get() = prefs.getString(KEY_CAMERA_NAME, null)
        set(value) = prefs.edit().putString(KEY_CAMERA_NAME, value).apply()
    
    var qualityIndex: Int
        get() = prefs.getInt(KEY_QUALITY_INDEX, 2) // 360p por padrão
        set(value) = prefs.edit().putInt(KEY_QUALITY_INDEX, value).apply()
    
    var fpsIndex: Int
        get() = prefs.getInt(KEY_FPS_INDEX, 2) // 30fps por padrão
        set(value) = prefs.edit().putInt(KEY_FPS_INDEX, value).apply()
    
    var bitrateIndex: Int
        get() = prefs.getInt(KEY_BITRATE_INDEX, 1) // 1M por padrão
        set(value) = prefs.edit().putInt(KEY_BITRATE_INDEX, value).apply()
    
    var lensFacing: Int
        get() = prefs.getInt(KEY_LENS_FACING, 0)
        set(value) = prefs.edit().putInt(KEY_LENS_FACING, value).apply()
    
    var autoReconnect: Boolean
        get() = prefs.getBoolean(KEY_AUTO_RECONNECT, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_RECONNECT, value).apply()
    
    var lowLatency: Boolean
        get() = prefs.getBoolean(KEY_LOW_LATENCY, false)
        set(value) = prefs.edit().putBoolean(KEY_LOW_LATENCY, value).apply()
    
    var audioEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUDIO_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_AUDIO_ENABLED, value).apply()

    var protocol: String
        get() = prefs.getString(KEY_PROTOCOL, "RTMP") ?: "RTMP"
        set(value) = prefs.edit().putString(KEY_PROTOCOL, value).apply()
    
    // === Getters calculados ===
    
    val quality: String
        get() = QUALITY_OPTIONS[qualityIndex]
    
    val fps: Int
        get() = FPS_OPTIONS[fpsIndex].toInt()
    
    val bitrate: Int
        get() = BITRATE_MAP[BITRATE_OPTIONS[bitrateIndex]] ?: 1000000
    
    val resolution: Pair<Int, Int>
        get() = RESOLUTION_MAP[quality] ?: Pair(640, 360)
    
    /**
     * URL completa do RTMP
     */
    val rtmpUrl: String
        get() {
            val camera = cameraName
            return if (camera != null) {
                "$DEFAULT_RTMP_BASE$camera"
            } else {
                DEFAULT_RTMP_BASE
            }
        }

    /**
     * URL completa baseada no protocolo (RTMP ou SRT)
     */
    val streamUrl: String
        get() {
            val camera = cameraName
            val cameraNumber = camera?.replace("canal", "")?.toIntOrNull() ?: 1

            return if (protocol == "SRT") {
                // Porta SRT = 9000 + número do canal
                val port = 9000 + cameraNumber
                "${DEFAULT_SRT_BASE}$port?mode=caller&latency=1000"
            } else {
                rtmpUrl
            }
        }
    
    /**
     * Verifica se todas as configurações necessárias estão presentes
     */
    val isConfigured: Boolean
        get() = cameraName != null
    
    /**
     * Reseta todas as configurações para padrão
     */
    fun resetSettings() {
        prefs.edit().clear().apply()
    }
}
