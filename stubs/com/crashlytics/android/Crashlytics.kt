// Stand-in for the Crashlytics crash reporter, which no registry serves: a reported exception is
// written to the device log instead of being sent anywhere.
package com.crashlytics.android

import android.util.Log

class Crashlytics {
    companion object {
        @JvmStatic
        fun logException(throwable: Throwable) {
            Log.e("Crashlytics", "Reported exception", throwable)
        }
    }
}
