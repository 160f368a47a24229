/*
 * Registers MeetingPush as the only native module of this React package; it has no views, so the
 * view manager list is empty.
 */
package com.zenrinor.noty

import android.content.Context
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import org.json.JSONObject

class MeetingPushPackage : ReactPackage {
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> = listOf(MeetingPushModule(context))

    override fun createViewManagers(context: ReactApplicationContext): MutableList<ViewManager<*, *>> = mutableListOf()
}

/*
 * Builds the default FirebaseApp from the settings MeetingPushModule.register saved, replacing an
 * existing app whose application id differs.
 */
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
