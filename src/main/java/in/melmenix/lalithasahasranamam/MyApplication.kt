/*
 * Registers the application as its own activity lifecycle listener, so that every activity's
 * resume and stop write one process-wide flag in the companion object; the other callbacks do
 * nothing.
 */
package `in`.melmenix.lalithasahasranamam

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * The application class: keeps wasInBackground, true once the app's screen has gone to the
 * background and false again when its activity resumes.
 */
class MyApplication : Application(), Application.ActivityLifecycleCallbacks {

    override fun onCreate() {
        super.onCreate()
        // Without this call none of the callbacks below runs, and the flag stays false.
        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        wasInBackground = false
    }

    override fun onActivityStopped(activity: Activity) {
        wasInBackground = true
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        /**
         * Not saved anywhere: it lasts as long as the process, and the tests reset it by hand.
         */
        var wasInBackground: Boolean = false
    }
}
