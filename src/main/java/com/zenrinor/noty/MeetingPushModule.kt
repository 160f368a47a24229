/*
 * Exposes a React Native module named MeetingPush that ties the JavaScript session to native push
 * handling. register stores the user id that MeetingMessagingService filters on, saves the
 * Firebase settings passed from JavaScript, and initializes Firebase through initializeFirebase.
 * It then resolves with the messaging token. clearSession undoes the session.
 */
package com.zenrinor.noty

import android.app.NotificationManager
import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

class MeetingPushModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName(): String = "MeetingPush"

    @ReactMethod
    fun register(userId: String, config: ReadableMap, promise: Promise) {
        // Saved before the config is checked, so the user id is kept even when the promise rejects
        // with PUSH_CONFIG.
        context.getSharedPreferences("meeting_push", Context.MODE_PRIVATE)
            .edit()
            .putString("user_id", userId)
            .apply()
        try {
            context.getSharedPreferences("firebase_config", Context.MODE_PRIVATE)
                .edit()
                .putString(
                    "config",
                    JSONObject().apply {
                        listOf("project_id", "sender_id", "app_id", "api_key").forEach {
                            put(it, config.getString(it))
                        }
                    }.toString(),
                )
                .apply()
            initializeFirebase(context)
        } catch (error: Exception) {
            promise.reject("PUSH_CONFIG", "Configuration Firebase invalide", error)
            return
        }
        // Without a FirebaseApp no token can be requested, so the promise resolves with null.
        if (FirebaseApp.getApps(context).isEmpty()) {
            promise.resolve(null)
            return
        }
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { promise.resolve(it) }
            .addOnFailureListener { promise.reject("PUSH_TOKEN", "Notifications temporairement indisponibles", it) }
    }

    @ReactMethod
    fun clearSession() {
        // Removes the user id and every seen and closed flag, so later pushes fail the recipient
        // check, then cancels all of this app's notifications.
        context.getSharedPreferences("meeting_push", Context.MODE_PRIVATE).edit().clear().apply()
        context.getSystemService(NotificationManager::class.java).cancelAll()
    }
}
