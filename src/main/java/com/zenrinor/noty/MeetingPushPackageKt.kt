/*
 * Builds the default FirebaseApp from the settings MeetingPushModule.register saved, replacing an
 * existing app whose application id differs. JvmName fixes the class name Java callers use.
 */
@file:JvmName("MeetingPushPackageKt")

package com.zenrinor.noty

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import org.json.JSONObject

fun initializeFirebase(context: Context) {
    val config = context.getSharedPreferences("firebase_config", Context.MODE_PRIVATE).getString("config", null) ?: return
    // Malformed JSON or a missing key throws JSONException, which register catches and reports as
    // PUSH_CONFIG.
    val json = JSONObject(config)
    // Deleting a mismatched app lets the empty check below initialize the new one; an app with the
    // same app_id is kept unchanged.
    FirebaseApp.getApps(context).firstOrNull()?.let { app ->
        if (app.options.applicationId != json.getString("app_id")) app.delete()
    }
    if (FirebaseApp.getApps(context).isEmpty()) {
        FirebaseApp.initializeApp(
            context,
            FirebaseOptions.Builder()
                .setApplicationId(json.getString("app_id"))
                .setApiKey(json.getString("api_key"))
                .setProjectId(json.getString("project_id"))
                .setGcmSenderId(json.getString("sender_id"))
                .build(),
        )
    }
}
