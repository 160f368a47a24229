/*
 * Stores a recording session under noBackupFilesDir/recordings/<key>: a session.json manifest
 * written through AtomicFile, raw .pcm segments sealed into .wav files, and a list of .wav
 * segments not yet acknowledged. A segment's name starts with its start time in milliseconds
 * before '_'. startMs parses that prefix to sort segments and to compare them with acked_ms in the
 * manifest. pending only sees .wav files, so seal must run on any .pcm file before it is counted.
 */
package com.zenrinor.noty

import android.content.Context
import android.util.AtomicFile
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

internal fun folder(context: Context, key: String): File {
  // The key must be two digit runs joined by a hyphen, such as "12-34", or require throws
  // IllegalArgumentException.
  require(key.matches(Regex("[0-9]+-[0-9]+")))
  return File(context.noBackupFilesDir, "recordings/$key").apply { mkdirs() }
}

internal fun manifest(dir: File): JSONObject {
  val file = File(dir, "session.json")
  // The new manifest, with a random session_id, is only returned; a caller must save it for it to
  // persist. A .bak file counts as existing because AtomicFile.openRead restores it.
  if (!file.exists() && !File(dir, "session.json.bak").exists()) {
    return JSONObject()
      .put("session_id", UUID.randomUUID().toString())
      .put("acked_ms", 0)
      .put("acked_count", 0)
      .put("stopped", false)
      .put("finished", false)
  }
  return JSONObject(AtomicFile(file).openRead().bufferedReader().use { it.readText() })
}

internal fun save(dir: File, value: JSONObject) {
  val atomic = AtomicFile(File(dir, "session.json"))
  // If the write fails, failWrite drops the partial file, session.json is left as it was, and the
  // error is rethrown.
  val output = atomic.startWrite()
  try {
    output.write(value.toString().toByteArray())
    atomic.finishWrite(output)
  } catch (error: Exception) {
    atomic.failWrite(output)
    throw error
  }
}

// 44-byte WAV header for 16 kHz, mono, 16-bit PCM.
private fun waveHeader(bytes: Int): ByteArray {
  val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
  header.put("RIFF".toByteArray())
  header.putInt(bytes + 36)
  header.put("WAVEfmt ".toByteArray())
  header.putInt(16)
  header.putShort(1)
  header.putShort(1)
  header.putInt(16_000)
  // The byte rate is 16000 samples × 2 bytes = 32000, and the RIFF size is data + 36; for 320000
  // data bytes that is 320036.
  header.putInt(32_000)
  header.putShort(2)
  header.putShort(16)
  header.put("data".toByteArray())
  header.putInt(bytes)
  return header.array()
}

// Turns a raw .pcm segment into a .wav file, keeping only whole milliseconds (32 bytes each).
internal fun seal(pcm: File) {
  // A 1000-byte file keeps 31 ms, or 992 bytes, and the last 8 bytes are dropped; a file under 32
  // bytes is deleted instead.
  val bytes = ((pcm.length() / 32L) * 32L).toInt()
  if (bytes == 0) {
    pcm.delete()
    return
  }
  // The data goes to a .part file and is synced before the rename, so a .wav name only appears for
  // a complete file.
  val part = File(pcm.parentFile, "${pcm.nameWithoutExtension}.part")
  FileOutputStream(part).use { output ->
    output.write(waveHeader(bytes))
    FileInputStream(pcm).use { input ->
      val buffer = ByteArray(8192)
      var remaining = bytes
      while (remaining > 0) {
        val read = input.read(buffer, 0, minOf(buffer.size, remaining))
        // A file shorter than expected makes read return -1, and check throws
        // IllegalStateException.
        check(read > 0)
        output.write(buffer, 0, read)
        remaining -= read
      }
    }
    output.fd.sync()
  }
  check(part.renameTo(File(pcm.parentFile, "${pcm.nameWithoutExtension}.wav")))
  pcm.delete()
}

/**
 * "1200_x.wav" gives 1200; a non-numeric prefix throws NumberFormatException.
 */
internal fun startMs(file: File): Long = file.name.substringBefore('_').toLong()

/**
 * A segment starting exactly at acked_ms still counts as pending; an unreadable directory gives an
 * empty list.
 */
internal fun pending(dir: File, state: JSONObject): List<File> =
  dir.listFiles()
    ?.filter { it.extension == "wav" && startMs(it) >= state.optLong("acked_ms") }
    ?.sortedBy(::startMs)
    ?: emptyList()
