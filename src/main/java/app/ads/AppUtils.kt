package app.ads

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.xfanteam.xuanguanzs.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun sendFeedbackEmail(context: Context) {
    val format = SimpleDateFormat("yyyy/MM/dd-HH:mm:ss", Locale.US)
    // The subject ends with the current local time in the pattern above, and the body is
    // buildDeviceInfo's text, so each report says when and on what device it was sent.
    val intent = buildEmailIntent("feedback@mail.example", "[ Time Master  ][ 1.6.2 ] [ " + format.format(Date()) + "  ]", buildDeviceInfo())
    context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_email)))
}

fun openMarket(context: Context, packageName: String,
               isForeign: Boolean, utmSource: String? = null,
               utmMedium: String? = null, utmCampaign: String? = null) {
    val success = startStoreIntent(context, buildStoreUrl(StoreType.Market, packageName, utmSource, utmMedium, utmCampaign), isForeign)
    if (!success) {
        if (!startStoreIntent(context, buildStoreUrl(StoreType.GooglePlay, packageName, utmSource, utmMedium, utmCampaign), isForeign)) {
            Toast.makeText(context, context.getString(R.string.toast_open_android_market_failed), Toast.LENGTH_LONG).show()
        }
    }
}

/**
 * Returns true when some activity accepted the intent and false when every attempt threw
 * ActivityNotFoundException; other exceptions reach the caller.
 */
private fun startStoreIntent(context: Context, url: String, foreign: Boolean): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    if (context !is Activity) {
        // Starting an activity from a non-Activity context, such as the application context,
        // requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    var packageName: String? = null
    // With foreign set, the intent is pinned to the Play Store app only when it is installed.
    // Otherwise, on a device isHuaweiDevice recognizes, it is pinned to that vendor's market
    // package. In every other case it stays unpinned.
    if (foreign) {
        if (PackageChecker.isInstalled(context, "com.android.vending")) {
            packageName = "com.android.vending"
        }
    } else if (PackageChecker.isHuaweiDevice(context)) {
        packageName = "com.huawei.appmarket"
    }

    if (packageName != null) {
        intent.setPackage(packageName)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            // If the pinned package cannot take the URL, the same URL is retried without a package
            // so any capable app may open it.
            try {
                val inner = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                if (context !is Activity) {
                    inner.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(inner)
                true
            } catch (inner: ActivityNotFoundException) {
                e.printStackTrace()
                false
            }

        }

    } else {
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            false
        }

    }
}

private fun buildStoreUrl(type: StoreType, packageName: String,
                          utmSource: String?, utmMedium: String?,
                          utmCampaign: String?): String {
    return StringBuilder()
            .append(if (type == StoreType.GooglePlay) "https://play.google.com/store/apps/details?id=" else "market://details?id=")
            .append(packageName)
            .append("&referrer=utm_source%3D")
            .append(utmSource.orEmpty())
            .append("%26utm_medium%3D")
            .append(utmMedium.orEmpty())
            .append("%26utm_campaign%3D")
            .append(utmCampaign.orEmpty())
            .toString()
}

private fun buildEmailIntent(address: String, subject: String, text: String?): Intent {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null))
    intent.putExtra(Intent.EXTRA_SUBJECT, subject)
    if (text != null) {
        intent.putExtra(Intent.EXTRA_TEXT, text)
    }
    return intent
}

private fun buildDeviceInfo(): String {
    return "\n\n\n********************" + "\nPlatform: " + Build.VERSION.RELEASE + "@" + Build.MODEL + "\nLanguage: " + Locale.getDefault().language + "_" + Locale.getDefault().country + "\n********************"
}

/**
 * Any exception while getting or setting the Wi-Fi service is logged to Crashlytics and not
 * rethrown, so the caller cannot tell whether Wi-Fi changed; enableWifi works the same way.
 */
fun disableWifi(context: Context) {
    try {
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = false
    } catch (e: Exception) {
        Crashlytics.logException(e)
    }

}

fun enableWifi(context: Context) {
    try {
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = true
    } catch (e: Exception) {
        Crashlytics.logException(e)
    }

}

/**
 * Extension on AdView that keeps a failing loadAd call from reaching the caller; the exception
 * goes only to Crashlytics.
 */
fun AdView.loadSafely(adRequest: AdRequest) {
    try {
        this.loadAd(adRequest)
    } catch (e: Exception) {
        Crashlytics.logException(e)
    }
}
