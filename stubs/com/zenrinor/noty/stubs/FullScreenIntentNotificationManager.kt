/*
 * STAND-IN for a device on which the user granted USE_FULL_SCREEN_INTENT: a Robolectric shadow of
 * NotificationManager that answers canUseFullScreenIntent() (API 34+), which Robolectric 4.18.1
 * does not implement. Everything else is Robolectric's own ShadowNotificationManager.
 */
package com.zenrinor.noty.stubs

import android.app.NotificationManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager

@Implements(NotificationManager::class)
class FullScreenIntentNotificationManager : ShadowNotificationManager() {
    @Implementation(minSdk = 34)
    fun canUseFullScreenIntent(): Boolean = true
}
