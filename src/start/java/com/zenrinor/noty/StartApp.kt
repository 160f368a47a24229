package com.zenrinor.noty

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.soloader.SoLoader
import com.google.firebase.messaging.RemoteMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: runs the app in its host, Robolectric, which creates the manifest's Application and
 * launches its launcher activity; then a meeting alert arrives as a push would bring it, and its
 * notification opens the meeting link. Prints what it sees. `mvn -q test -Dtest=StartApp`
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        // React Native has no native libraries here
        SoLoader.setInTestMode()
        ReactNativeFeatureFlagsForTests.setUp()
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        println("Launcher activity: ${main.get().javaClass.name}, resumed")

        app.getSharedPreferences("meeting_push", Context.MODE_PRIVATE).edit().putString("user_id", "demo").commit()
        Robolectric.setupService(MeetingMessagingService::class.java).onMessageReceived(RemoteMessage.Builder("start").setData(mapOf(
            "kind" to "meeting_scheduled", "recipient_id" to "demo", "meeting_id" to "42", "event_id" to "start-1",
            "expires_at" to (System.currentTimeMillis() / 1000 + 600).toString(), "title" to "Point hebdo", "body" to "Dans 10 minutes")).build())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val posted = notifications.getNotification(42)!!
        println("Notification 42: ${posted.extras.getString(Notification.EXTRA_TITLE)} / ${posted.extras.getString(Notification.EXTRA_TEXT)}")

        val link = shadowOf(posted.contentIntent).savedIntent
        main.newIntent(link)
        println("Opened ${link.dataString} (meeting_notification_id=${link.getIntExtra("meeting_notification_id", 0)})")
        println("MainActivity's intent: ${main.get().intent.dataString}")
        println("Notification 42: ${if (notifications.getNotification(42) == null) "dismissed" else "still shown"}")
    }
}
