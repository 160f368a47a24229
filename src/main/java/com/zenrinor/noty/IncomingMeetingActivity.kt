/*
 * Shows an incoming meeting call screen built in code, with answer and decline buttons, and closes
 * it once the meeting expires or is marked closed. onCreate finishes at once if the expires_at
 * extra, given in seconds, is already past. Otherwise it builds the views and posts the expire
 * runnable, which checks again every second on the main looper and reposts itself until it
 * finishes the activity. onDestroy removes that callback. Both buttons cancel the notification
 * whose id is the meeting id.
 */
package com.zenrinor.noty

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class IncomingMeetingActivity : Activity() {
  private val handler = Handler(Looper.getMainLooper())
  /**
   * The extras are read again on each tick, and a "closed:<id>" flag in the "meeting_push"
   * preferences lets other code end the screen before expiry.
   */
  private val expire = object : Runnable {
    override fun run() {
      val prefs = getSharedPreferences("meeting_push", MODE_PRIVATE)
      val meetingId = intent.getIntExtra("meeting_id", 0)
      val closed = prefs.getBoolean("closed:$meetingId", false)
      // expires_at is in seconds, so 1700000000 becomes 1700000000000 ms; a missing extra gives 0,
      // which counts as expired.
      val expiresAtMs = intent.getLongExtra("expires_at", 0L) * 1000L
      if (closed || expiresAtMs <= System.currentTimeMillis()) {
        finish()
      } else {
        handler.postDelayed(this, 1000L)
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val meetingId = intent.getIntExtra("meeting_id", 0)
    val expiresAtMs = intent.getLongExtra("expires_at", 0L) * 1000L
    // With no expires_at extra, 0 - now is negative, so the activity closes without building any
    // views.
    if (expiresAtMs - System.currentTimeMillis() <= 0L) {
      finish()
      return
    }

    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setPadding(40, 40, 40, 40)
      setBackgroundColor(Color.rgb(12, 22, 28))
    }
    fun addText(value: String, size: Float) {
      root.addView(TextView(this).apply {
        text = value
        textSize = size
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        setPadding(0, 16, 0, 16)
      })
    }
    addText("Appel de réunion", 18f)
    addText(intent.getStringExtra("caller") ?: "takevit", 28f)
    addText(intent.getStringExtra("title") ?: "Réunion", 22f)

    root.addView(Button(this).apply {
      text = "Répondre"
      setOnClickListener {
        getSystemService(NotificationManager::class.java).cancel(meetingId)
        // The deep link carries the meeting id and answer=1, and CLEAR_TOP drops any activities
        // above an existing MainActivity in the task.
        startActivity(Intent(this@IncomingMeetingActivity, MainActivity::class.java)
          .setAction(Intent.ACTION_VIEW)
          .setData(Uri.parse("com.zenrinor.noty://meeting/$meetingId?answer=1"))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
      }
    })
    root.addView(Button(this).apply {
      text = "Refuser"
      setOnClickListener {
        getSystemService(NotificationManager::class.java).cancel(meetingId)
        finish()
      }
    })
    setContentView(root)
    handler.postDelayed(expire, 1000L)
  }

  override fun onDestroy() {
    // This stops the self-reposting runnable once the activity is gone; if onCreate returned
    // early, nothing was posted and the call does nothing.
    handler.removeCallbacks(expire)
    super.onDestroy()
  }
}
