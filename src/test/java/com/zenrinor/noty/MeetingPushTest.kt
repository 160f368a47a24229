/*
 * Tests the push module. register builds a FirebaseApp from a config map and resolves with a
 * token, and clearSession wipes the push session and its notifications. Before each test, Firebase
 * is reset and given the local token service, so a token is the sender id, a colon and a stored
 * installation id.
 */
package com.zenrinor.noty

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.google.firebase.FirebaseApp
import com.zenrinor.noty.stubs.LocalTokenService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeetingPushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = MeetingPushPackage().createNativeModules(BridgeReactContext(app)).single() as MeetingPushModule
    private val session = app.getSharedPreferences("meeting_push", Context.MODE_PRIVATE)

    @Before fun freshFirebase() {
        // FirebaseApp keeps its apps in a static map, which outlives each test's Application
        FirebaseApp.clearInstancesForTest()
        // This must come before Firebase starts, so that its registrar is found along with the
        // manifest's.
        LocalTokenService.install(app)
    }

    private fun register(userId: String, appId: String, vararg left: String) = TestPromise().also {
        val config = JavaOnlyMap()
        mapOf("project_id" to "noty-demo", "sender_id" to "123", "app_id" to appId, "api_key" to "AIza-demo")
            .forEach { (key, value) -> if (key !in left) config.putString(key, value) }
        module.register(userId, config, it.promise)
    }.await()

    @Test fun registerResolvesWithTheTokenAndKeepsTheSettings() {
        val answer = register("u1", "1:123:android:a")

        // The token starts with the sender id 123 and a colon.
        assertTrue(answer.value as String, (answer.value as String).startsWith("123:"))
        assertEquals("u1", session.getString("user_id", null))
        val saved = JSONObject(app.getSharedPreferences("firebase_config", Context.MODE_PRIVATE).getString("config", null)!!)
        assertEquals("1:123:android:a", saved.getString("app_id"))

        assertTrue((register("u1", "1:123:android:b").value as String).startsWith("123:"))
        // Registering with another app id replaces the FirebaseApp, leaving a single app with the
        // new id.
        assertEquals(listOf("1:123:android:b"), FirebaseApp.getApps(app).map { it.options.applicationId })
    }

    @Test fun configMissingAKeyRejectsButKeepsTheUser() {
        val answer = register("u2", "1:123:android:a", "api_key")

        assertEquals("PUSH_CONFIG", answer.code)
        assertNull(answer.value)
        // The user id is saved even when the config is rejected with PUSH_CONFIG.
        assertEquals("u2", session.getString("user_id", null))
        // the rejected config stays saved, and the next start of the app goes on without it
        app.onCreate()
    }

    @Test fun clearSessionForgetsTheUserAndCancelsEveryNotification() {
        session.edit().putString("user_id", "u1").putBoolean("seen:e1", true).putBoolean("closed:42", true).commit()
        val manager = app.getSystemService(NotificationManager::class.java)
        // Any channel will do: clearSession has to cancel both id 42 and id 1,000,000,042, the ids
        // that meeting 42's notifications use.
        manager.createNotificationChannel(NotificationChannel("c", "c", NotificationManager.IMPORTANCE_LOW))
        listOf(42, 1_000_000_042).forEach { manager.notify(it, Notification.Builder(app, "c").setSmallIcon(android.R.drawable.sym_action_call).build()) }

        module.clearSession()

        // Every key of the session preferences is gone: the user, the seen flags and the closed
        // flags alike.
        assertTrue(session.all.isEmpty())
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }
}
