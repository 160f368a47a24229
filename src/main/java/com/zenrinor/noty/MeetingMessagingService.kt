/*
 * Receives Firebase data messages for the signed-in user and turns them into meeting
 * notifications. These are incoming calls, scheduled-meeting alerts and transcript-ready notices,
 * and a call_ended message cancels one instead. onMessageReceived wraps handleMessage, which
 * filters by recipient, meeting id, expiry and already-seen event id, builds a notification with
 * basicBuilder, adds CallStyle and a full-screen intent for calls, and posts it through publish.
 * State is shared through the "meeting_push" preferences: user_id is written by
 * MeetingPushModule.register, and the per-meeting "closed:" and per-event "seen:" flags are
 * written here. Each outcome is logged and saved as the last result in a separate diagnostics
 * file.
 */
package com.zenrinor.noty

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MeetingMessagingService : FirebaseMessagingService() {
    /**
     * Any RuntimeException from handling ends up here, including one thrown by the fallback post,
     * so a bad message is recorded as "failed:<ExceptionName>" instead of escaping the service.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        try {
            handleMessage(message.data)
        } catch (e: RuntimeException) {
            recordResult("failed:${e.javaClass.simpleName}")
        }
    }

    /**
     * Overwrites rather than appends, so the diagnostics file only holds the latest result and its
     * epoch-millisecond timestamp; clearSession clears a different file and leaves this one alone.
     */
    private fun recordResult(result: String) {
        getSharedPreferences("meeting_push_diagnostics", MODE_PRIVATE).edit()
            .putString("last_result", result)
            .putLong("received_at", System.currentTimeMillis())
            .apply()
        Log.i("NotyMeetingPush", result)
    }

    private fun handleMessage(data: Map<String, String>) {
        // Recorded before any filtering, and the early returns below record nothing, so a lone
        // "received" means the message was dropped or was a call_ended.
        recordResult("received")
        val prefs = getSharedPreferences("meeting_push", MODE_PRIVATE)
        val activeUserId = prefs.getString("user_id", null)
        // Drops messages whose recipient_id differs from the user id that
        // MeetingPushModule.register stored and clearSession erases.
        if (activeUserId != data["recipient_id"]) return
        // The meeting id is also the notification id and the PendingIntent request code, so a
        // missing or non-numeric value drops the message.
        val meetingId = data["meeting_id"]?.toIntOrNull() ?: return
        val manager = getSystemService(NotificationManager::class.java)
        // call_ended marks the meeting closed before cancelling, so a delayed call or alert for
        // the same meeting is later stopped by the closed check; this branch skips the expiry and
        // seen checks.
        if (data["kind"] == "call_ended") {
            prefs.edit().putBoolean("closed:$meetingId", true).apply()
            manager.cancel(meetingId)
            return
        }
        // Transcript notices are routed before the closed check, so they still arrive after the
        // call has ended.
        if (data["kind"] == "transcript_ready") {
            postTranscriptReady(manager, meetingId, data)
            return
        }
        if (prefs.getBoolean("closed:$meetingId", false)) return
        // expires_at is in seconds and the clock in milliseconds: expires_at 100 becomes 100_000
        // ms, so the message is dropped once the clock reaches 100_000; a missing value also drops
        // it.
        val expiresAt = data["expires_at"]?.toLongOrNull() ?: return
        if (expiresAt * 1_000 <= System.currentTimeMillis()) return
        val eventId = data["event_id"] ?: return
        // Guards against the same event being delivered twice; the flag is written only after a
        // notification was posted.
        if (prefs.getBoolean("seen:$eventId", false)) return
        val isCall = data["kind"] == "incoming_call"
        // Calls and alerts use separate channels because a channel's sound is fixed at creation,
        // and only the call channel gets the ringtone.
        val channelId = if (isCall) "meeting_calls_v1" else "meeting_alerts_v1"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                if (isCall) "Appels de réunion" else "Réunions planifiées",
                NotificationManager.IMPORTANCE_HIGH,
            )
            channel.enableVibration(true)
            if (isCall) {
                channel.setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build(),
                )
            }
            // Runs on every message; for an existing channel id Android keeps the settings it
            // already has.
            manager.createNotificationChannel(channel)
        }
        val appIntent = Intent(this, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("com.zenrinor.noty://meeting/$meetingId?answer=${if (isCall) 1 else 0}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("meeting_notification_id", meetingId)
        // This activity intent and the decline broadcast share request code meetingId but differ
        // in type, so neither replaces the other; FLAG_UPDATE_CURRENT refreshes the extras of an
        // earlier intent for the same meeting.
        val answerIntent = PendingIntent.getActivity(
            this,
            meetingId,
            appIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val declineIntent = PendingIntent.getBroadcast(
            this,
            meetingId,
            Intent(this, MeetingDeclineReceiver::class.java).putExtra("meeting_id", meetingId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        try {
            val builder = basicBuilder(this, channelId, data, answerIntent, isCall, expiresAt, declineIntent)
            // CallStyle needs API 31+. A blank or missing caller gets a default name, and
            // clearActions removes basicBuilder's Refuser/Répondre buttons because the style
            // supplies its own decline and answer buttons.
            if (isCall && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val caller = data["caller"]?.trim()?.takeIf { it.isNotEmpty() } ?: "takevit"
                val person = Person.Builder().setName(caller).setImportant(true).build()
                builder.clearActions().setStyle(
                    NotificationCompat.CallStyle.forIncomingCall(person, declineIntent, answerIntent),
                )
            }
            if (isCall) {
                val callIntent = Intent(this, IncomingMeetingActivity::class.java)
                    .putExtra("meeting_id", meetingId)
                    .putExtra("title", data["title"])
                    .putExtra("caller", data["caller"])
                    .putExtra("expires_at", expiresAt)
                // From API 34 the full-screen permission can be withheld, so the full-screen
                // intent is attached only when canUseFullScreenIntent allows it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || manager.canUseFullScreenIntent()) {
                    builder.setFullScreenIntent(
                        PendingIntent.getActivity(
                            this,
                            meetingId,
                            callIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                        ),
                        true,
                    )
                }
            }
            publish(isCall, manager, meetingId, builder)
            recordResult("posted")
        } catch (e: RuntimeException) {
            // Fall back to the plain notification if the decorated one cannot be built or posted.
            recordResult("fallback:${e.javaClass.simpleName}")
            // Rebuilds from basicBuilder without CallStyle or the full-screen intent; if this also
            // throws, the exception reaches onMessageReceived and the seen flag stays unset.
            publish(isCall, manager, meetingId, basicBuilder(this, channelId, data, answerIntent, isCall, expiresAt, declineIntent))
            recordResult("posted_fallback")
        }
        // Written last, so any failure above leaves the event unmarked and a redelivery of it can
        // still be shown.
        prefs.edit().putBoolean("seen:$eventId", true).apply()
    }

    private fun postTranscriptReady(
        manager: NotificationManager,
        meetingId: Int,
        data: Map<String, String>,
    ) {
        val prefs = getSharedPreferences("meeting_push", MODE_PRIVATE)
        // Applies the same seen and expiry checks as handleMessage but not the closed check.
        val eventId = data["event_id"] ?: return
        if (prefs.getBoolean("seen:$eventId", false)) return
        val expiresAt = data["expires_at"]?.toLongOrNull() ?: return
        if (expiresAt * 1_000 <= System.currentTimeMillis()) return
        val channelId = "transcripts_v1"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(channelId, "Transcriptions prêtes", NotificationManager.IMPORTANCE_HIGH),
            )
        }
        // Offsets the id so a transcript notice does not replace the same meeting's call or alert,
        // which uses meetingId itself: meeting 42 gets 1_000_000_042. For non-negative ids the
        // modulo keeps the sum within Int range.
        val notificationId = TRANSCRIPT_NOTIFICATION_BASE + (meetingId % TRANSCRIPT_NOTIFICATION_BASE)
        val appIntent = Intent(this, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("com.zenrinor.noty://meeting/$meetingId?answer=0&tab=transcript"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The body also fills the expanded BigTextStyle text, with the same default when it is
        // absent.
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_menu_agenda)
            .setContentTitle(data["title"] ?: "Transcription prête")
            .setContentText(data["body"] ?: "La transcription est prête.")
            .setStyle(NotificationCompat.BigTextStyle().bigText(data["body"] ?: "La transcription est prête."))
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    notificationId,
                    appIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        manager.notify(notificationId, notification)
        prefs.edit().putBoolean("seen:$eventId", true).apply()
        recordResult("posted_transcript")
    }

    private companion object {
        const val TRANSCRIPT_NOTIFICATION_BASE = 1_000_000_000

        /**
         * Builds the notification that the fallback posts as is and that the normal path decorates
         * for calls.
         */
        fun basicBuilder(
            service: MeetingMessagingService,
            channelId: String,
            data: Map<String, String>,
            answerIntent: PendingIntent,
            isCall: Boolean,
            expiresAt: Long,
            declineIntent: PendingIntent,
        ): NotificationCompat.Builder {
            // Alerts time out after 24 hours (86_400_000 ms) and calls at their expiry. With
            // expires_at 100 and the clock at 95_500 ms the call timeout is 4_500 ms, and
            // coerceAtLeast keeps it at 1 ms if expiry passed after handleMessage checked it.
            val builder = NotificationCompat.Builder(service, channelId)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle(data["title"] ?: "Réunion takevit")
            .setContentText(data["body"])
            .setContentIntent(answerIntent)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setTimeoutAfter(
                if (isCall) {
                    (expiresAt * 1_000 - System.currentTimeMillis()).coerceAtLeast(1)
                } else {
                    86_400_000L
                },
            )
            // Only calls get the call category and the Refuser/Répondre buttons; alerts open only
            // through the content tap.
            if (isCall) {
            builder
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Refuser", declineIntent)
                .addAction(android.R.drawable.sym_action_call, "Répondre", answerIntent)
            }
            return builder
        }

        fun publish(
            isCall: Boolean,
            manager: NotificationManager,
            meetingId: Int,
            builder: NotificationCompat.Builder,
        ) {
            // FLAG_INSISTENT makes a call's sound repeat until the notification is dismissed or
            // cancelled, and it is set on the built Notification.
            val notification = builder.build()
            if (isCall) {
                notification.flags = notification.flags or Notification.FLAG_INSISTENT
            }
            // Posting under meetingId replaces any earlier notification for that meeting, and it
            // is the id that call_ended cancels.
            manager.notify(meetingId, notification)
        }
    }
}
