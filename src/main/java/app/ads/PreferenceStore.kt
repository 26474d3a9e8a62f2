/*
 * Wraps one private SharedPreferences file, named by configFileName, behind typed getters and
 * setters. Each call looks the file up again through the application context, and getters return
 * the given default when the key is absent. Each setter opens its own editor, writes one key and
 * commits synchronously on the calling thread, returning whether the write reached storage.
 */
package app.ads

import android.content.Context
import android.content.SharedPreferences

class PreferenceStore(context: Context,
                      private val configFileName: String) {

    /**
     * Keeping only the application context lets the store outlive an Activity passed to the
     * constructor.
     */
    private val appContext: Context = context.applicationContext

    fun getString(key: String, defValue: String?): String? {
        return getPreferences().getString(key, defValue)
    }

    fun putString(key: String, value: String): Boolean {
        return edit().putString(key, value).commit()
    }

    fun getInt(key: String, defValue: Int): Int {
        return getPreferences().getInt(key, defValue)
    }

    fun putInt(key: String, value: Int): Boolean {
        return edit().putInt(key, value).commit()
    }

    fun getLong(key: String, defValue: Long): Long {
        return getPreferences().getLong(key, defValue)
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return getPreferences().getBoolean(key, defValue)
    }

    fun putLong(key: String, value: Long): Boolean {
        return edit().putLong(key, value).commit()
    }

    private fun edit(): SharedPreferences.Editor {
        return getPreferences().edit()
    }

    fun putBoolean(key: String, value: Boolean): Boolean {
        return edit().putBoolean(key, value).commit()
    }

    private fun getPreferences(): SharedPreferences {
        return appContext.getSharedPreferences(configFileName, Context.MODE_PRIVATE)
    }
}
