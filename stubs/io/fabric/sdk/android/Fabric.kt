// Stand-in for Fabric's kit loader, which no registry serves: the Crashlytics stand-in it is given
// needs no start, so nothing is loaded.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    fun with(context: Context, vararg kits: Any) {
    }
}
