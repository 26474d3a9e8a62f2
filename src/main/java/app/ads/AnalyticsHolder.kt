/*
 * Holds one process-wide FirebaseAnalytics instance; init must run before getAnalytics, which
 * otherwise throws NullPointerException, and a later init replaces the instance.
 */
package app.ads

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics

object AnalyticsHolder {

    private var analytics: FirebaseAnalytics? = null

    fun init(appContext: Context) {
        analytics = FirebaseAnalytics.getInstance(appContext)
    }

    fun getAnalytics(): FirebaseAnalytics {
        return analytics ?: throw NullPointerException("Call init method first")
    }
}
