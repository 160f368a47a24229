/*
 * Runs the in-person recorder from end to end on Robolectric. The test calls the native module as
 * JavaScript would, then starts the service that the module asked Android for. It feeds 16 kHz
 * samples through a fake AudioRecord source and reads the recorder's state back as JSON from
 * status. Uploads go to a local HTTPS MeetingServer, whose certificate setUp trusts. A read that
 * is waiting for audio returns only when the test feeds again, so every stop and suspend is
 * followed by a short feed.
 */
package com.zenrinor.noty

import android.Manifest
import com.facebook.react.bridge.BridgeReactContext
import com.zenrinor.noty.stubs.MeetingServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class InpersonRecorderTest {
    /** The microphone: Robolectric's AudioRecord shadow, reading 16 kHz samples that the test feeds. */
    private class Microphone : ShadowAudioRecord.AudioRecordSource {
        private val feeds = LinkedBlockingQueue<ShortArray>()
        private var samples = ShortArray(0)
        private var at = 0
        /** Every fed sample was read and handled: the capture loop waits for the next read. */
        @Volatile var drained = true

        @Synchronized fun feed(ms: Int, amplitude: Int) {
            // 16 samples per millisecond at 16 kHz, so feed(100, 0) queues 1,600 zero samples.
            // feed(0, 0) queues an empty array, and the read that takes it returns 0.
            feeds.put(ShortArray(ms * 16) { (amplitude * sin(it * 0.17)).toInt().toShort() })
            drained = false
        }

        override fun readInShortArray(audio: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
            if (at == samples.size) {
                // This runs under the same lock as feed, so a feed that lands now is never marked
                // drained before it is read.
                synchronized(this) { drained = feeds.isEmpty() }
                // Blocks for up to 30 s waiting for the next feed; on timeout the read returns 0
                // samples.
                samples = feeds.poll(30, TimeUnit.SECONDS) ?: return 0
                at = 0
            }
            val count = minOf(size, samples.size - at)
            samples.copyInto(audio, offset, at, at + count)
            at += count
            return count
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val module = InpersonRecorderPackage().createNativeModules(BridgeReactContext(app)).single() as InpersonRecorderModule
    private val mic = Microphone()
    private val server = MeetingServer("jeton")
    private val services = mutableListOf<ServiceController<InpersonRecorderService>>()

    @Before fun setUp() {
        ShadowAudioRecord.setSource(mic)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        server.trustOnThisDevice()
    }

    @After fun tearDown() {
        services.forEach { it.destroy() }
        // current outlives each test, so it is cleared to let the next test start without a
        // service.
        InpersonRecorderService.current = null
        server.close()
    }

    private fun answer(call: (TestPromise) -> Unit) = TestPromise().also(call).await()

    private fun until(what: String, condition: () -> Boolean) {
        // Polls every 20 ms, up to 1,500 times (about 30 s), then fails naming what was awaited.
        repeat(1500) { if (condition()) return; Thread.sleep(20) }
        throw AssertionError("timed out: $what")
    }

    private fun status(key: String = KEY) = JSONObject(answer { module.status(key, it.promise) }.value as String)

    private fun startFromJs(key: String = KEY, token: String = "jeton") =
        answer { module.start(key, "77", server.base, token, "Enregistrement", it.promise) }

    /** JS starts the recording; Android then starts the service that the module asked for. */
    private fun start(token: String = "jeton"): ServiceController<InpersonRecorderService> {
        assertEquals(true, startFromJs(token = token).value)
        // Robolectric only records the start request, so the test builds and runs the service from
        // that intent.
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(InpersonRecorderService::class.java, intent).create().startCommand(0, 1).also { services += it }
    }

    /** JS stops; the read under way ends with a last 100 ms, and the service drains its queue and stops itself. */
    private fun stop(service: ServiceController<InpersonRecorderService>) {
        assertEquals(true, answer { module.stop(KEY, it.promise) }.value)
        // 100 ms of silence unblocks the read that is under way; it becomes the last audio of the
        // recording.
        mic.feed(100, 0)
        until("the service stops itself") { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
        services -= service
    }

    @Test fun recordsRotatesUploadsAndFinishes() {
        val service = start()
        // While one recording runs, start with a second key is rejected with START. Pausing a key
        // that has no recording is rejected with MISSING.
        assertEquals("START", startFromJs("9-9").code)
        assertEquals("MISSING", answer { module.pause("9-9", true, it.promise) }.code)

        // 30 s of speech then 0.3 s of quiet end a segment; 60 s without quiet end the next one
        mic.feed(30_000, 8_000)
        mic.feed(300, 0)
        mic.feed(60_000, 8_000)
        until("all is captured") { mic.drained }
        // 30,000 + 300 + 60,000 ms have been read so far.
        assertEquals(90_300L, status().getLong("elapsed_ms"))
        stop(service)

        val session = status().getString("session_id")
        assertEquals(session, server.begun.single().getString("session_id"))
        val chunks = server.chunks.getValue(session).values.toList()
        // Segments as (start, duration): the first is the 30 s of speech plus the 300 ms of quiet.
        // The second starts at 30,300 and is cut at 60,000 ms. The 100 ms fed by stop starts at
        // 90,300.
        assertEquals(listOf(0L to 30_300L, 30_300L to 60_000L, 90_300L to 100L),
            chunks.map { it.fields.getValue("start_ms").toLong() to it.fields.getValue("duration_ms").toLong() })
        chunks.forEach {
            // Each chunk is a WAV file with a 44-byte header. The data size at offset 40 is 32
            // bytes per ms (16 samples of 2 bytes), so the 100 ms chunk holds 3,200 data bytes in
            // a 3,244-byte file.
            val header = ByteBuffer.wrap(it.audio, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
            assertEquals("RIFF", String(it.audio, 0, 4))
            assertEquals(it.fields.getValue("duration_ms").toInt() * 32, header.getInt(40))
            assertEquals(44 + header.getInt(40), it.audio.size)
        }
        val finish = server.finished.single()
        assertEquals("77", finish.getString("meeting"))
        // 90,300 ms plus the 100 ms fed by stop.
        assertEquals(90_400L, finish.getLong("duration_ms"))
        assertEquals(3, finish.getInt("chunk_count"))
        assertTrue(status().getBoolean("finished"))
        assertEquals("START", startFromJs().code)
    }

    @Test fun pauseStopsTheClockAndStartResumesAfterAnError() {
        val service = start()
        mic.feed(500, 8_000)
        until("captured") { mic.drained }

        assertEquals(true, answer { module.pause(KEY, true, it.promise) }.value)
        mic.feed(500, 8_000)
        // Audio read while paused is consumed but not counted, so elapsed stays at 500.
        until("drained while paused") { mic.drained }
        assertEquals(500L, status().getLong("elapsed_ms"))
        assertEquals(true, answer { module.pause(KEY, false, it.promise) }.value)
        mic.feed(500, 8_000)
        until("captured") { mic.drained }
        assertEquals(1_000L, status().getLong("elapsed_ms"))

        // The microphone fails; starting again with the same key resumes capture
        mic.feed(0, 0)
        // The read that returns 0 ends capture and records an error, but the session remains.
        until("capture stops") { !status().getBoolean("capturing") }
        assertEquals("Capture interrompue / Recording interrupted", status().getString("error"))
        // The service is still running, so start resolves and capture resumes without a new
        // service.
        assertEquals(true, startFromJs().value)
        mic.feed(500, 8_000)
        // drained alone is not enough: the wait also needs the new 500 ms to be counted.
        until("captured again") { mic.drained && status().getLong("elapsed_ms") == 1_500L }

        stop(service)
        // 1,500 counted ms (the paused 500 left out) plus the 100 ms fed by stop.
        assertEquals(1_600L, server.finished.single().getLong("duration_ms"))
    }

    @Test fun suspendStopsTheServiceAndStartResumesTheSession() {
        val first = start()
        mic.feed(500, 8_000)
        until("captured") { mic.drained }
        val session = status().getString("session_id")

        assertEquals(true, answer { module.suspend(it.promise) }.value)
        // suspend asks Android to stop the service. The test destroys it and unblocks its read so
        // that current goes back to null.
        assertEquals(InpersonRecorderService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        first.destroy()
        services -= first
        mic.feed(100, 0)
        until("the service is gone") { InpersonRecorderService.current == null }
        // A suspended session is not marked stopped, so the next start continues it with the same
        // session id.
        assertFalse(status().getBoolean("stopped"))

        start()
        assertEquals(session, status().getString("session_id"))
        assertTrue(status().getBoolean("capturing"))
    }

    @Test fun withoutAServiceStatusSealsAndStopIsSaved() {
        val dir = folder(app, KEY)
        // A leftover .pcm file named by its start in ms. Its 9,600 bytes are 300 ms at 32 bytes
        // per ms, and the 10 extra bytes make less than one millisecond.
        File(dir, "2000_left.pcm").writeBytes(ByteArray(300 * 32 + 10))

        val state = status()
        // With no service running, status seals the file. Elapsed is 2,000 + 300 ms, and the .wav
        // keeps only the whole 300 ms after its 44-byte header.
        assertEquals(1, state.getInt("pending"))
        assertEquals(2_300L, state.getLong("elapsed_ms"))
        assertFalse(state.getBoolean("capturing"))
        assertEquals(44L + 300 * 32, File(dir, "2000_left.wav").length())
        assertFalse(File(dir, "2000_left.pcm").exists())

        assertEquals(true, answer { module.stop(KEY, it.promise) }.value)
        assertTrue(status().getBoolean("stopped"))

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("START", startFromJs("3-4").code)
    }

    @Test fun failedUploadKeepsTheAudio() {
        // The server rejects this token, so every upload gets a 401.
        val service = start(token = "périmé")
        mic.feed(500, 8_000)
        until("captured") { mic.drained }
        assertEquals(true, answer { module.stop(KEY, it.promise) }.value)
        mic.feed(100, 0)

        // The segment stays on disk as pending, and the error begins with "Envoi différé", instead
        // of the audio being lost.
        until("the segment is kept, upload pending") {
            status().let { it.getInt("pending") == 1 && it.getString("error").startsWith("Envoi différé") }
        }
        assertTrue(server.chunks.isEmpty())
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
    }

    private companion object {
        const val KEY = "1-2"
    }
}
