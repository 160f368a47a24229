/*
 * Registers MeetingPush as the only native module of this React package; it has no views, so the
 * view manager list is empty.
 */
package com.zenrinor.noty

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MeetingPushPackage : ReactPackage {
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> = listOf(MeetingPushModule(context))

    override fun createViewManagers(context: ReactApplicationContext): MutableList<ViewManager<*, *>> = mutableListOf()
}
