package com.zenrinor.noty

import android.os.Looper
import com.facebook.react.bridge.Promise
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/** The bridge's part: the Promise that React Native hands a module method, recording its answer. */
class TestPromise {
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile private var answered = false

    val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
        if (method.name == "resolve") value = args[0] else code = args[0] as? String
        answered = true
        null
    } as Promise

    /** Waits for the answer, running the main looper meanwhile, as the app's main thread would. */
    fun await(): TestPromise {
        repeat(2000) {
            if (answered) return this
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        throw AssertionError("no answer")
    }
}
