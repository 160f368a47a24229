/*
 * Runs a foreground service that records the microphone to disk in chunks and uploads them to a
 * server, so that audio survives process death and upload failures. onStartCommand loads the
 * persisted state JSON for a key, restores the elapsed time, and starts two threads. The capture
 * thread writes 16 kHz mono PCM chunk files and updates the level meters. The upload thread posts
 * each pending chunk and records its acknowledgement before deleting the file. Both threads and
 * snapshot share state under synchronized(this). finishCapture, resumeCapture and onDestroy steer
 * both loops through the running, capturing and ending flags.
 */
package com.zenrinor.noty

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Other code reaches the live instance through the companion field current and controls it through
 * finishCapture, resumeCapture and snapshot.
 */
class InpersonRecorderService : Service() {
    private lateinit var dir: File
    /**
     * Persisted session record holding session_id, acked_ms, acked_count, stopped, finished and
     * error; each read-modify-save from a worker thread is wrapped in synchronized(this).
     */
    private lateinit var state: JSONObject
    private var wake: PowerManager.WakeLock? = null
    /**
     * While true, the capture loop keeps reading the microphone but drops the samples, so paused
     * time never adds to elapsed.
     */
    @Volatile var paused = false
    @Volatile var elapsed = 0L
    @Volatile var db = -160.0
    @Volatile var peak = 0.0
    /**
     * Sync uses the prefix "Envoi différé" as a marker for its own upload errors and only
     * overwrites or clears messages that are empty or carry that prefix, so capture errors stay
     * visible.
     */
    @Volatile var error = ""
    @Volatile var running = false
    var key = ""

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
        // The running guard makes later start commands no-ops while a session is active.
        if (!running && intent != null) {
            key = intent.getStringExtra("key") ?: return START_NOT_STICKY
            dir = folder(this, key)
            state = manifest(dir)
            // Leftover .pcm files from an interrupted run are sealed first, so pending sees them
            // before elapsed is restored.
            dir.listFiles()?.filter { it.extension == "pcm" }?.forEach(::seal)
            save(dir, state)
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("inperson-recording", "takevit · Audio", NotificationManager.IMPORTANCE_LOW)
            )
            val open = PendingIntent.getActivity(
                this, 0, Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            startForeground(
                7312,
                NotificationCompat.Builder(this, "inperson-recording")
                    .setSmallIcon(android.R.drawable.ic_btn_speak_now).setContentTitle("takevit")
                    .setContentText(intent.getStringExtra("notice") ?: "Enregistrement audio / Audio recording")
                    .setContentIntent(open).setOngoing(true).build()
            )
            wake = (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "takevit:recorder")
                .apply { acquire(24 * 60 * 60 * 1000L) }
            current = this
            running = true
            // 16 kHz 16-bit mono: 32 bytes per ms after the 44-byte header
            elapsed = pending(dir, state).lastOrNull()
                ?.let { startMs(it) + (it.length() - 44) / 32 }
                ?: state.optLong("acked_ms")
            // A session persisted as stopped restarts only the uploader, so remaining chunks can
            // still be sent and finished.
            ending = state.optBoolean("stopped")
            capturing = !ending
            if (capturing) Thread(::capture, "takevit-microphone").start()
            val base = intent.getStringExtra("base") ?: ""
            val token = intent.getStringExtra("token") ?: ""
            val meeting = intent.getStringExtra("meeting") ?: ""
            Thread({ sync(base, token, meeting) }, "takevit-audio-upload").start()
        }
        return START_NOT_STICKY
        } catch (e: Exception) {
            error = e.message ?: "Microphone indisponible / Microphone unavailable"
            // The lateinit checks prevent a second exception when the failure happened before the
            // folder or manifest were loaded.
            if (::dir.isInitialized && ::state.isInitialized) {
                try { state.put("error", error); save(dir, state) } catch (ignored: Exception) {}
            }
            stopSelf()
            return START_NOT_STICKY
        }
    }

    @Volatile var capturing = false
    private fun capture() {
        var mic: AudioRecord? = null
        var stream: FileOutputStream? = null
        var temp: File? = null
        try {
            // 6400 bytes is 200 ms of audio, so the device minimum is used only when it is larger.
            val buffer = maxOf(6400, AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT))
            mic = AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer)
            if (mic.state != AudioRecord.STATE_INITIALIZED) throw IllegalStateException("Microphone indisponible / Microphone unavailable")
            mic.startRecording()
            // 1600 samples is 100 ms per read, which sets how often the meters update.
            val input = ShortArray(1600)
            var samples = 0L
            var quiet = 0L
            while (running && !ending) {
                val read = mic.read(input, 0, input.size, AudioRecord.READ_BLOCKING)
                if (read <= 0) throw IllegalStateException("Capture interrompue / Recording interrupted")
                if (paused) { db = -160.0; peak = 0.0; continue }
                if (dir.usableSpace < 20L * 1024 * 1024) throw IllegalStateException("Espace insuffisant. Audio conservé / Low storage. Audio saved")
                // A new chunk is opened lazily and named after the current elapsed time, so its
                // name carries its start offset.
                if (stream == null) {
                    temp = File(dir, "${elapsed}_${UUID.randomUUID()}.pcm")
                    stream = FileOutputStream(temp); samples = 0
                }
                var squares = 0.0
                var highest = 0.0
                val data = ByteBuffer.allocate(read * 2).order(ByteOrder.LITTLE_ENDIAN)
                for (i in 0 until read) { data.putShort(input[i]); val v = input[i] / 32768.0; squares += v * v; highest = max(highest, abs(v)) }
                stream.write(data.array()); samples += read
                // 16 samples make 1 ms. For example, 16000 samples add 1000 ms.
                elapsed = temp!!.let { startMs(it) + samples / 16 }
                // For example, an RMS of 0.01 gives -40 dB, which is not quiet, while 0.005 gives
                // about -46 dB, which counts toward the quiet run.
                val level = 20 * log10(max(1.0e-8, sqrt(squares / read)))
                db = level; peak = highest
                quiet = if (level < -42) quiet + read else 0
                // Rotate the chunk after 30 s with 0.3 s of quiet, or after 60 s
                if (samples >= 30 * 16000 && quiet >= 4800 || samples >= 60 * 16000) {
                    // The data is flushed to storage before sealing, so a sealed chunk is complete
                    // on disk before the uploader can pick it up.
                    stream.fd.sync(); stream.close(); seal(temp!!); stream = null; temp = null
                }
            }
        } catch (e: Exception) {
            error = e.message ?: "Capture interrompue / Recording interrupted"
        } finally {
            try { mic?.stop() } catch (ignored: Exception) {}
            mic?.release()
            // The open partial chunk is sealed even on error, keeping the audio captured so far.
            try { stream?.fd?.sync(); stream?.close(); temp?.let(::seal) } catch (e: Exception) { error = e.message ?: "Audio error" }
            capturing = false
            // When a stop was requested, the capture thread records stopped itself so the flag is
            // written only after the last chunk is sealed.
            if (ending) synchronized(this) { state.put("stopped", true); save(dir, state) }
            // This clears current when onDestroy ran while capture was still active.
            if (!running && current === this) current = null
        }
    }

    @Volatile var ending = false
    fun finishCapture() {
        ending = true
        // With no capture thread alive, nobody else would persist the stop, so it is written here.
        if (!capturing) synchronized(this) { state.put("stopped", true); save(dir, state) }
    }

    private fun request(base: String, token: String, path: String, json: JSONObject, audio: File? = null): JSONObject {
        require(base.startsWith("https://")) { "HTTPS requis" }
        val connection = URL("$base/$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"; connection.connectTimeout = 15000; connection.readTimeout = 90000
            // Redirects are refused so the bearer token goes only to the given HTTPS host.
            connection.instanceFollowRedirects = false; connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            if (audio == null) {
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(json.toString().toByteArray()) }
            } else {
                val boundary = "takevit-${UUID.randomUUID()}"
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                // Chunked streaming sends the file without HttpURLConnection buffering the whole
                // body in memory.
                connection.setChunkedStreamingMode(16384)
                connection.outputStream.use { output ->
                    json.keys().forEach { name ->
                        output.write(("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n${json.get(name)}\r\n").toByteArray())
                    }
                    output.write(("--$boundary\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"audio.wav\"\r\nContent-Type: audio/wav\r\n\r\n").toByteArray())
                    audio.inputStream().use { it.copyTo(output) }
                    output.write("\r\n--$boundary--\r\n".toByteArray())
                }
            }
            // The "Envoi différé" prefix lets sync treat any non-2xx status as a retryable upload
            // error.
            if (connection.responseCode !in 200..299) throw IOException("Envoi différé (${connection.responseCode}) / Upload pending (${connection.responseCode})")
            return JSONObject(connection.inputStream.bufferedReader().readText())
        } finally { connection.disconnect() }
    }

    private fun sync(base: String, token: String, meeting: String) {
        val root = "${base.trimEnd('/')}/meetings/$meeting/recording"
        var begun = false
        while (running) try {
            val session = synchronized(this) { state.getString("session_id") }
            // begin is sent once per upload thread, and again whenever the service restarts.
            if (!begun) { request(root, token, "begin", JSONObject().put("session_id", session)); begun = true }
            for (file in synchronized(this) { pending(dir, state) }) {
                if (!running) return
                // For example, a 60 s chunk of 1,920,044 bytes gives (1,920,044 − 44) / 32 =
                // 60,000 ms.
                val duration = (file.length() - 44L) / 32
                // For names built as in capture, "12000_abc.wav" yields "abc".
                val id = file.nameWithoutExtension.substringAfter('_')
                val json = JSONObject().put("session_id", session).put("id", id)
                    .put("start_ms", startMs(file)).put("duration_ms", duration)
                val response = request(root, token, "chunk", json, file).getString("id")
                // The server must echo the chunk id, otherwise the catch path keeps the file for a
                // retry.
                check(response == id)
                synchronized(this) { state.put("acked_ms", startMs(file) + duration); state.put("acked_count", state.optInt("acked_count") + 1); save(dir, state) }
                // The file is deleted only after the acknowledgement is saved, so a crash in
                // between resends the same id rather than losing audio.
                file.delete()
            }
            // finish is sent only once capture has ended, nothing is left to send and at least one
            // chunk was acknowledged.
            if (ending && !capturing && synchronized(this) { pending(dir, state).isEmpty() } && state.optInt("acked_count") > 0) {
                request(root, token, "finish", JSONObject().put("session_id", session).put("duration_ms", state.optLong("acked_ms")).put("chunk_count", state.optInt("acked_count")))
                synchronized(this) { state.put("finished", true); save(dir, state) }
                stopSelf()
                return
            }
            if (error.startsWith("Envoi différé")) error = ""
            Thread.sleep(2000)
        } catch (e: Exception) {
            if (error.isEmpty() || error.startsWith("Envoi différé")) error = "Envoi différé. Audio conservé / Upload pending. Audio saved"
            // A failed pass waits 10 s, compared with 2 s after a clean pass.
            try { Thread.sleep(10000) } catch (ignored: InterruptedException) {}
        }
    }

    fun snapshot(): JSONObject = synchronized(this) {
        // The toString round trip gives callers a copy they can change without touching the
        // persisted state.
        JSONObject(state.toString()).put("capturing", capturing).put("paused", paused)
            .put("elapsed_ms", elapsed).put("db", db).put("peak", peak)
            .put("pending", pending(dir, state).size).put("error", error)
    }

    fun resumeCapture() {
        // This restarts capture after the thread stopped on an error; the new thread opens a fresh
        // chunk starting at the current elapsed.
        if (!capturing && !ending && running) { error = ""; capturing = true; Thread(::capture, "takevit-microphone").start() }
    }

    override fun onDestroy() {
        // Clearing running ends both the capture loop and the upload loop; if capture is still
        // running, its finally block clears current instead.
        running = false; if (!capturing && current === this) current = null
        if (wake?.isHeld == true) wake?.release(); super.onDestroy()
    }

    companion object { @Volatile var current: InpersonRecorderService? = null }
}
