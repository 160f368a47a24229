/*
 * Exercises MeetingMessagingService by handing it Firebase data messages, then inspecting the
 * shadow NotificationManager and the last result saved in the diagnostics preferences. Each kind
 * of message leads to its own outcome. An incoming call rings with CallStyle and a full-screen
 * IncomingMeetingActivity, and a scheduled meeting posts a plain alert. call_ended closes the
 * meeting, and transcript_ready posts under a separate id. The call-screen tests drive that
 * activity's buttons and its self-closing check on the main looper.
 */
package com.zenrinor.noty

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.children
import com.google.firebase.messaging.RemoteMessage
import com.zenrinor.noty.stubs.FullScreenIntentNotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MeetingMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val session = app.getSharedPreferences("meeting_push", Context.MODE_PRIVATE)
    /**
     * The result saved for the last handled message, or null if none was saved.
     */
    private val lastResult get() = app.getSharedPreferences("meeting_push_diagnostics", Context.MODE_PRIVATE).getString("last_result", null)

    @Before fun signIn() {
        // A message is handled only when its recipient_id matches this signed-in user.
        session.edit().putString("user_id", "u1").commit()
    }

    /** Google's push server's part: hands the service a data message, as Firebase does. */
    private fun push(kind: String, meeting: String = "42", event: String = "e-$kind", recipient: String = "u1", expiresIn: Long = 60) =
        Robolectric.setupService(MeetingMessagingService::class.java).onMessageReceived(RemoteMessage.Builder("sender").setData(mapOf(
            "kind" to kind, "recipient_id" to recipient, "meeting_id" to meeting, "event_id" to event,
            "expires_at" to (System.currentTimeMillis() / 1000 + expiresIn).toString(), "title" to "Point hebdo", "caller" to "Alice")).build())

    /**
     * The Intent that a PendingIntent would deliver, as Robolectric recorded it.
     */
    private fun opened(intent: PendingIntent): Intent = shadowOf(intent).savedIntent

    /**
     * This shadow answers true to canUseFullScreenIntent on API 34+, so the call gets its
     * full-screen intent.
     */
    @Test @Config(shadows = [FullScreenIntentNotificationManager::class])
    fun incomingCallRingsWithCallStyleAndTheCallScreen() {
        push("incoming_call")

        val call = notifications.getNotification(42)
        assertEquals("meeting_calls_v1", call.channelId)
        assertEquals(Notification.CallStyle::class.java.name, call.extras.getString(Notification.EXTRA_TEMPLATE))
        // FLAG_INSISTENT repeats the sound until the notification is handled.
        assertTrue(call.flags and Notification.FLAG_INSISTENT != 0)
        assertEquals(IncomingMeetingActivity::class.java.name, opened(call.fullScreenIntent).component!!.className)
        assertEquals("com.zenrinor.noty://meeting/42?answer=1", opened(call.contentIntent).dataString)
        assertEquals("posted", lastResult)
    }

    @Test fun scheduledMeetingAlertOpensTheMeetingWithoutAnswering() {
        push("meeting_scheduled")

        val alert = notifications.getNotification(42)
        assertEquals("meeting_alerts_v1", alert.channelId)
        // A scheduled alert times out after 86,400,000 ms, which is one day.
        assertEquals(86_400_000L, alert.timeoutAfter)
        assertNull(alert.fullScreenIntent)
        assertEquals(MainActivity::class.java.name, opened(alert.contentIntent).component!!.className)
        assertEquals("com.zenrinor.noty://meeting/42?answer=0", opened(alert.contentIntent).dataString)
    }

    @Test fun callEndedClosesTheMeetingAndTheTranscriptStillComes() {
        push("incoming_call")
        push("call_ended")

        assertNull(notifications.getNotification(42))
        // call_ended cancels the call and marks the meeting closed in the session preferences.
        assertTrue(session.getBoolean("closed:42", false))

        push("transcript_ready")

        // The transcript has its own id, 1,000,000,042 for meeting 42, and is posted even though
        // the meeting is closed.
        val transcript = notifications.getNotification(1_000_000_042)
        assertEquals("com.zenrinor.noty://meeting/42?answer=0&tab=transcript", opened(transcript.contentIntent).dataString)
        assertEquals("posted_transcript", lastResult)
    }

    @Test fun droppedMessagesPostNothing() {
        push("incoming_call", recipient = "someone-else")
        push("incoming_call", meeting = "x42")
        push("incoming_call", expiresIn = -1)
        push("transcript_ready", expiresIn = -1)
        assertTrue(notifications.allNotifications.isEmpty())
        // None of the four messages was posted, and the last result stays "received".
        assertEquals("received", lastResult)

        push("meeting_scheduled", event = "e1")
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // A second message with the same event id posts nothing, even after the first notification
        // is gone.
        push("meeting_scheduled", event = "e1")
        assertTrue("seen event", notifications.allNotifications.isEmpty())

        push("call_ended", meeting = "43")
        // Once a meeting is closed, a later call for it posts nothing.
        push("incoming_call", meeting = "43")
        assertTrue("closed meeting", notifications.allNotifications.isEmpty())
    }

    @Test fun declineActionCancelsTheCall() {
        push("incoming_call")
        val decline = notifications.getNotification(42).extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!

        decline.send()
        // Sending the decline intent takes effect only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(notifications.getNotification(42))
    }

    /**
     * The call screen's views are the children of the first view in the content frame.
     */
    private fun IncomingMeetingActivity.views() = (findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).children

    private fun IncomingMeetingActivity.click(label: String) =
        views().filterIsInstance<Button>().single { it.text == label }.performClick()

    @Test @Config(shadows = [FullScreenIntentNotificationManager::class])
    fun callScreenAnswersOrDeclines() {
        push("incoming_call")
        val ringing = opened(notifications.getNotification(42).fullScreenIntent)
        val answering = Robolectric.buildActivity(IncomingMeetingActivity::class.java, ringing).setup().get()
        val texts = answering.views().filterIsInstance<TextView>().map { it.text.toString() }.toList()
        // The screen shows the caller and the title from the push.
        assertTrue(texts.toString(), texts.containsAll(listOf("Alice", "Point hebdo")))

        answering.click("Répondre")

        assertNull(notifications.getNotification(42))
        val meeting = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, meeting.component!!.className)
        assertEquals("com.zenrinor.noty://meeting/42?answer=1", meeting.dataString)
        assertTrue(answering.isFinishing)

        push("incoming_call", meeting = "43")
        // The same ringing intent, pointed at meeting 43.
        val declining = Robolectric.buildActivity(IncomingMeetingActivity::class.java, ringing.putExtra("meeting_id", 43)).setup().get()
        declining.click("Refuser")
        assertNull(notifications.getNotification(43))
        assertTrue(declining.isFinishing)
    }

    @Test fun callScreenClosesByItself() {
        // Builds a call screen for meeting 42 whose expires_at is expiresIn seconds from now, in
        // epoch seconds.
        fun screen(expiresIn: Long) = Robolectric.buildActivity(IncomingMeetingActivity::class.java, Intent(app, IncomingMeetingActivity::class.java)
            .putExtra("meeting_id", 42).putExtra("expires_at", System.currentTimeMillis() / 1000 + expiresIn)).setup().get()

        assertTrue("expired", screen(-1).isFinishing)

        val ringing = screen(30)
        session.edit().putBoolean("closed:42", true).commit()
        // The screen's check for the closed flag runs on the main looper, so idling for 1 s lets
        // it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue("closed", ringing.isFinishing)

        // The app reads the real clock; Robolectric's drives the check
        session.edit().clear().commit()
        val unanswered = screen(2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(unanswered.isFinishing)
        // The real clock has to pass the 2 s expiry before the next check can see it.
        Thread.sleep(2_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue("expired while ringing", unanswered.isFinishing)
    }
}
