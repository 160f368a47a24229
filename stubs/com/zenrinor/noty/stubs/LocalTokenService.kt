/*
 * STAND-IN for the push token service that Google Play services and Google's servers provide on a
 * device; neither can be had here. It plugs into the real firebase-messaging through
 * firebase-iid-interop: FirebaseMessaging takes an optional FirebaseInstanceIdInternal and, when one
 * is registered, hands getToken() to it. The token is made from the app's sender id and an
 * installation id kept in SharedPreferences.
 */
package com.zenrinor.noty.stubs

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentDiscoveryService
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.components.Dependency
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class LocalTokenService(private val app: FirebaseApp) : FirebaseInstanceIdInternal {
    private val prefs = app.applicationContext.getSharedPreferences("local_token_service", Context.MODE_PRIVATE)
    private val key get() = "iid-" + app.persistenceKey
    private val listeners = CopyOnWriteArrayList<FirebaseInstanceIdInternal.NewTokenListener>()

    @Synchronized override fun getId(): String =
        prefs.getString(key, null) ?: UUID.randomUUID().toString().also { prefs.edit().putString(key, it).commit() }
    override fun getToken(): String = "${app.options.gcmSenderId}:$id"
    override fun getTokenTask(): Task<String> = Tasks.forResult(token)
    override fun deleteToken(senderId: String, scope: String) {
        synchronized(this) { prefs.edit().remove(key).commit() }
        val fresh = token
        listeners.forEach { it.onNewToken(fresh) }
    }
    override fun addNewTokenListener(listener: FirebaseInstanceIdInternal.NewTokenListener) { listeners += listener }

    companion object {
        /**
         * Registers the stand-in as a device would have it: beside the manifest's registrars, as
         * meta-data of Firebase's ComponentDiscoveryService. Call it before Firebase starts.
         */
        fun install(context: Context) {
            val pm = context.packageManager
            val info = pm.getServiceInfo(ComponentName(context, ComponentDiscoveryService::class.java), PackageManager.GET_META_DATA)
            info.metaData.putString("com.google.firebase.components:" + LocalTokenServiceRegistrar::class.java.name,
                "com.google.firebase.components.ComponentRegistrar")
            shadowOf(pm).addOrUpdateService(info)
        }
    }
}

class LocalTokenServiceRegistrar : ComponentRegistrar {
    override fun getComponents(): List<Component<*>> = listOf(
        Component.builder(FirebaseInstanceIdInternal::class.java)
            .add(Dependency.required(FirebaseApp::class.java))
            .factory { LocalTokenService(it.get(FirebaseApp::class.java)) }
            .build(),
    )
}
