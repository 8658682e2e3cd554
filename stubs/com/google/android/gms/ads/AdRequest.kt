// Stand-in for Google Mobile Ads' AdRequest (an ad service that can't run here): a request with
// nothing in it.
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
