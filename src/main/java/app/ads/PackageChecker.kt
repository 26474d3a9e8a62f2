/*
 * Answers whether a package is installed and whether the device passes the vendor check in
 * isHuaweiDevice; startStoreIntent uses both to pick which store app to target.
 */
package app.ads

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils

object PackageChecker {

    fun isInstalled(context: Context, packageName: String): Boolean {
        // A missing package manager counts as not installed, and getPackageInfo signals an absent
        // package by throwing NameNotFoundException.
        val packageManager = context.applicationContext.packageManager ?: return false
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    // An EMUI version property or Huawei's system manager app marks a Huawei device
    fun isHuaweiDevice(context: Context) =
            !TextUtils.isEmpty(getSystemProperty("ro.build.version.emui")) ||
                    isInstalled(context, "com.huawei.systemmanager")

    // Reads a hidden system property through reflection
    private fun getSystemProperty(key: String): String? {
        // Any reflection failure yields null, which isHuaweiDevice treats as no property.
        return try {
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java)
            get.invoke(null, key) as String
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
