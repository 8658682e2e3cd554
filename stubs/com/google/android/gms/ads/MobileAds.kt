// Stand-in for Google Mobile Ads' MobileAds (an ad service that can't run here): there is nothing
// to initialize, so the listener is told at once.
package com.google.android.gms.ads

import android.content.Context

fun interface OnInitializationCompleteListener {
    /**
     * Takes no argument here; the real callback receives an InitializationStatus.
     */
    fun onInitializationComplete()
}

object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete()
    }
}
