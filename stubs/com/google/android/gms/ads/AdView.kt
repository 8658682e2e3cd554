// Stand-in for Google Mobile Ads' banner AdView (an ad service that can't run here): a plain
// placeholder reading "Ad", loaded with no network.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

/**
 * This stub is a TextView, while the real AdView is a ViewGroup.
 */
class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    init {
        gravity = Gravity.CENTER
        setBackgroundColor(Color.LTGRAY)
        setTextColor(Color.BLACK)
    }

    fun loadAd(request: AdRequest) {
        text = "Ad"
    }

    fun pause() {}

    fun resume() {}

    fun destroy() {
        text = ""
    }
}
