// Stand-in for Google Mobile Ads' InterstitialAd (an ad service that can't run here): its ad is at
// hand as soon as it is loaded, and showing it, as a plain dialog reading "Ad", spends it.
package com.google.android.gms.ads

import android.app.AlertDialog
import android.content.Context

class InterstitialAd(private val context: Context) {
    var adUnitId: String? = null

    var isLoaded: Boolean = false
        private set

    /**
     * Ignores adUnitId, while the real loadAd throws when no ad unit ID is set.
     */
    fun loadAd(request: AdRequest) {
        isLoaded = true
    }

    fun show() {
        isLoaded = false
        AlertDialog.Builder(context).setMessage("Ad").setPositiveButton(android.R.string.ok, null).show()
    }
}
