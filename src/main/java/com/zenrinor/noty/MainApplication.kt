package com.zenrinor.noty

import android.app.Application
import android.util.Log
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage

/**
 * Hands React Native its main package and this app's native modules, and restores the FirebaseApp
 * from the saved settings at start, so a push that wakes the app can be received.
 */
class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> =
      listOf(MainReactPackage(), InpersonRecorderPackage(), MeetingPushPackage())

    override fun getJSMainModuleName(): String = "index"

    override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG

    override val isNewArchEnabled: Boolean = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED
  }

  override fun onCreate() {
    super.onCreate()
    // A config that register rejected stays saved: the app still starts, without pushes.
    try {
      initializeFirebase(this)
    } catch (error: Exception) {
      Log.w("NotyMeetingPush", "Configuration Firebase invalide", error)
    }
  }
}
