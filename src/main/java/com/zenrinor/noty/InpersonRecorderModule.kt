/*
 * Exposes the recording controls to React Native as "InpersonRecorder". Each promise resolves with
 * true or a JSON string, or it is rejected with a code. Each method first checks
 * InpersonRecorderService.current. A running service with the same key gets the call directly.
 * Otherwise the method works on the stored session files through folder, manifest, save, seal and
 * pending. Only one key can record at a time: start with a different key while a service runs is
 * rejected.
 */
package com.zenrinor.noty

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class InpersonRecorderModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName(): String = "InpersonRecorder"

  @ReactMethod
  fun start(key: String, meeting: String, base: String, token: String, notice: String, promise: Promise) {
    try {
      // Without the RECORD_AUDIO permission, check throws and the promise is rejected with START.
      check(context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
      val active = InpersonRecorderService.current
      check(active == null || active.key == key) {
        "Un autre enregistrement est actif / Another recording is active"
      }
      if (active == null) {
        val dir = folder(context, key)
        val state = manifest(dir)
        if (state.optBoolean("finished")) throw IllegalStateException("Réunion déjà terminée / Meeting already ended")
        // Saving here writes a new manifest, with its session_id, before the service starts, and a
        // finished session is refused before this point.
        save(dir, state)
        context.startForegroundService(
          Intent(context, InpersonRecorderService::class.java)
            .putExtra("key", key)
            .putExtra("meeting", meeting)
            .putExtra("base", base)
            .putExtra("token", token)
            .putExtra("notice", notice),
        )
      } else {
        active.resumeCapture()
      }
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("START", error)
    }
  }

  @ReactMethod
  fun pause(key: String, paused: Boolean, promise: Promise) {
    val active = InpersonRecorderService.current
    // This covers both cases, no service and a service for another key.
    if (active?.key != key) {
      promise.reject("MISSING", "Enregistrement interrompu")
      return
    }
    active.paused = paused
    promise.resolve(true)
  }

  @ReactMethod
  fun stop(key: String, promise: Promise) {
    val active = InpersonRecorderService.current
    try {
      if (active?.key == key) active.finishCapture()
      else save(folder(context, key), manifest(folder(context, key)).put("stopped", true))
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("STOP", error)
    }
  }

  @ReactMethod
  fun suspend(promise: Promise) {
    // This stops the service whatever key it holds and does not touch any manifest.
    context.stopService(Intent(context, InpersonRecorderService::class.java))
    promise.resolve(true)
  }

  @ReactMethod
  fun status(key: String, promise: Promise) {
    try {
      val active = InpersonRecorderService.current
      if (active?.key == key) {
        promise.resolve(active.snapshot().toString())
        return
      }
      val dir = folder(context, key)
      val state = manifest(dir)
      // Leftover .pcm files from an interrupted capture are sealed first, so the count and elapsed
      // time include their audio.
      dir.listFiles()?.filter { it.extension == "pcm" }?.forEach(::seal)
      val segments = pending(dir, state)
      // A last segment starting at 60000 with 44 + 320000 bytes gives 60000 + 10000 = 70000 ms.
      val last = segments.lastOrNull()
      // A segment's audio after the 44-byte header is 32 bytes per millisecond.
      val elapsed = if (last == null) state.optLong("acked_ms") else startMs(last) + ((last.length() - 44) / 32)
      // These fields are added to the loaded manifest in memory only and are never saved.
      promise.resolve(state.put("capturing", false).put("pending", segments.size).put("elapsed_ms", elapsed).toString())
    } catch (error: Exception) {
      promise.reject("STATUS", error)
    }
  }
}
