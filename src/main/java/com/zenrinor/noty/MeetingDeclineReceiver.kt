package com.zenrinor.noty

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Handles the decline action of a meeting notification: the meeting id doubles as the
 * notification id, which is cancelled.
 */
class MeetingDeclineReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    context.getSystemService(NotificationManager::class.java).cancel(intent.getIntExtra("meeting_id", 0))
  }
}
