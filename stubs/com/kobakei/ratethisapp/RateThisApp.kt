// Stand-in for the RateThisApp library (not served here), written from its callers: it counts
// launches and keeps the install date in SharedPreferences, and asks for a rating once both of the
// configured criteria are met, until the user rates the app or declines.
package com.kobakei.ratethisapp

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri

object RateThisApp {
    private const val PREFS = "RateThisApp"
    private const val KEY_INSTALL_DATE = "install_date"
    private const val KEY_LAUNCH_TIMES = "launch_times"
    private const val KEY_OPT_OUT = "opt_out"
    private const val DAY_MILLIS = 24L * 60 * 60 * 1000

    class Config(val installDays: Int, val launchTimes: Int)

    private var config = Config(7, 10)

    fun init(config: Config) {
        this.config = config
    }

    fun onCreate(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        if (!prefs.contains(KEY_INSTALL_DATE)) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1).apply()
    }

    /**
     * Returns nothing here, while the library's method returns whether it showed the dialog.
     */
    fun showRateDialogIfNeeded(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val days = (System.currentTimeMillis() - prefs.getLong(KEY_INSTALL_DATE, 0)) / DAY_MILLIS
        if (prefs.getBoolean(KEY_OPT_OUT, false) || days < config.installDays ||
                prefs.getInt(KEY_LAUNCH_TIMES, 0) < config.launchTimes) {
            return
        }
        val optOut = { prefs.edit().putBoolean(KEY_OPT_OUT, true).apply() }
        AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, would you mind taking a moment to rate it?")
                .setPositiveButton("Rate now") { _, _ ->
                    optOut()
                    context.startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName)))
                }
                .setNeutralButton("Later", null)
                .setNegativeButton("No, thanks") { _, _ -> optOut() }
                .show()
    }
}
