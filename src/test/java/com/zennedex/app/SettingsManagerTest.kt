/*
 * Checks that SettingsManager derives resolution, fps, bitrate and stream URL from the stored
 * option indexes, name and protocol, and that a chosen index persists to a new instance.
 */
package com.zennedex.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsManagerTest {
    private val settings = SettingsManager(RuntimeEnvironment.getApplication())

    @Test
    fun derivedValuesFollowTheChosenOptions() {
        // Defaults: 640x360, 30 fps and 1000000 bps.
        assertEquals(Triple(Pair(640, 360), 30, 1000000), Triple(settings.resolution, settings.fps, settings.bitrate))
        settings.qualityIndex = 4
        settings.fpsIndex = 3
        settings.bitrateIndex = 3
        assertEquals(Triple(Pair(1280, 720), 60, 4000000), Triple(settings.resolution, settings.fps, settings.bitrate))
        // A new instance reads back the saved quality index as its label.
        assertEquals("720p", SettingsManager(RuntimeEnvironment.getApplication()).quality)
    }

    @Test
    fun streamUrlFollowsProtocolAndName() {
        // With no name set, the RTMP URL ends at "/live/".
        assertEquals("rtmp://stream.example:1935/live/", settings.streamUrl)
        settings.cameraName = "lobby"
        assertEquals("rtmp://stream.example:1935/live/lobby", settings.streamUrl)
        settings.protocol = "SRT"
        // With a name, SRT swaps in the srt scheme, a port and query options instead of the path.
        assertEquals("srt://stream.example:9001?mode=caller&latency=1000", settings.streamUrl)
    }
}
