/*
 * Checks that MainActivity, under MainApplication, dismisses the meeting notification it is opened
 * for. A push handed to MeetingMessagingService posts a real notification. The activity is then
 * started, or given a new intent, with what that notification would open.
 */
package com.zenrinor.noty

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.soloader.SoLoader
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun noNativeLibraries() {
        // React Native's native libraries are not loaded under Robolectric, so SoLoader runs in
        // test mode.
        SoLoader.setInTestMode()
        ReactNativeFeatureFlagsForTests.setUp()
    }

    /** Posts a meeting alert as a push would, and returns the intent its notification opens. */
    private fun alert(meetingId: Int): Intent {
        // Messages are handled only for the signed-in user, so u1 is saved first and used as the
        // recipient.
        app.getSharedPreferences("meeting_push", Context.MODE_PRIVATE).edit().putString("user_id", "u1").commit()
        Robolectric.setupService(MeetingMessagingService::class.java).onMessageReceived(RemoteMessage.Builder("sender").setData(mapOf(
            "kind" to "meeting_scheduled", "recipient_id" to "u1", "meeting_id" to "$meetingId", "event_id" to "e$meetingId",
            "expires_at" to (System.currentTimeMillis() / 1000 + 60).toString())).build())
        // The notification id is the meeting id; savedIntent is what its content PendingIntent
        // would launch.
        return shadowOf(notifications.getNotification(meetingId)!!.contentIntent).savedIntent
    }

    @Test fun launcherUnderMainApplicationDismissesTheNamedNotification() {
        assertTrue(app is MainApplication)
        alert(42)
        // A cold start from the launcher, with the notification's id in meeting_notification_id.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("meeting_notification_id", 42)

        Robolectric.buildActivity(MainActivity::class.java, launch).create()

        assertNull(notifications.getNotification(42))
    }

    @Test fun meetingLinkBecomesTheIntentAndDismissesItsNotification() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val link = alert(7)
        assertNotNull(notifications.getNotification(7))

        // newIntent replaces the activity's intent with the meeting link, which carries answer=0
        // for a scheduled alert.
        activity.newIntent(link)

        assertEquals("com.zenrinor.noty://meeting/7?answer=0", activity.get().intent.dataString)
        assertNull(notifications.getNotification(7))
    }
}
