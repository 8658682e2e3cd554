/*
 * Plays one bundled raw audio track on a single screen, alongside lyrics text, seek controls,
 * banner and interstitial ads and a rating prompt. onCreate wires the views, requests audio focus,
 * registers a call-state listener and builds an unloaded MediaPlayer. The first Play press then
 * loads the track through playSong, which starts a Handler task that refreshes the labels and seek
 * bar every 100 ms. Pauses from the menu, the interstitial, focus loss, calls and seek-bar drags
 * save the position in length, and the resume paths read it back. Completion, Back and onDestroy
 * release the player, and every path that nulls mp removes the update task first, because that
 * task dereferences mp without a check.
 */
package `in`.melmenix.lalithasahasranamam

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.method.ScrollingMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.kobakei.ratethisapp.RateThisApp

import java.io.IOException

/**
 * The activity is its own completion, audio-focus and seek-bar listener, so createMediaPlayer,
 * requestAudioFocus and setOnSeekBarChangeListener all register this same object.
 */
class Player : AppCompatActivity(), MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener, SeekBar.OnSeekBarChangeListener {
    var mp: MediaPlayer? = null
    /**
     * Created with no looper argument during construction, so posted tasks run on the main thread
     * and may touch views.
     */
    private val mHandler = Handler()
    private var songProgressBar: SeekBar? = null
    private var songCurrentDurationLabel: TextView? = null
    private var songTotalDurationLabel: TextView? = null
    /**
     * Both seek steps are milliseconds, the unit MediaPlayer positions use.
     */
    private val seekForwardTime = 5000
    private val seekBackwardTime = 5000
    private var btnPlay: ImageButton? = null
    private var btnForward: ImageButton? = null
    private var btnBackward: ImageButton? = null
    /**
     * Last saved playback position in milliseconds, written on each pause path and on seek-bar
     * release, and read by the lostFocus branch of Play and by resumeFrom.
     */
    var length: Int = 0
    private var utils: Utilities? = null
    var backButtonCount: Int = 0
    private var currentSongIndex: Int = 0
    /**
     * Set to 1 when the menu or the interstitial pauses playback; while it is 1, Play resumes with
     * start and seekTo(length) instead of the first-press path.
     */
    var lostFocus: Int = 0
    var startOfApp: Int = 0
    /**
     * Marks that the call listener itself paused playback, so call end only resumes audio it
     * stopped.
     */
    private var onGoingCall = false
    internal var mgr: TelephonyManager? = null
    private var mAudioManager: AudioManager? = null
    private var mAdView: AdView? = null
    /**
     * Kept in a field so teluguLyricsClick can restore the joined text after the English lyrics
     * replace it.
     */
    var telLyrics: String = ""
    private var interstitial: InterstitialAd? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val textView: TextView = this.findViewById(R.id.txtview)
        telLyrics = getString(R.string.telugulyrics) + " " + getString(R.string.telugulyrics2)
        textView.text = telLyrics
        // Lets the TextView scroll its long text by itself without a surrounding ScrollView.
        textView.movementMethod = ScrollingMovementMethod()

        mAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Focus is requested once, before any playback; later changes arrive at
        // onAudioFocusChange, and onDestroy abandons it.
        mAudioManager!!.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN)

        // onCreate records this launch and init sets the thresholds that showRateDialogIfNeeded
        // checks on the first Back press.
        RateThisApp.onCreate(this)
        RateThisApp.init(RateThisApp.Config(10, 5))

        // The completion callback is empty; banner and interstitial requests are made right after
        // without waiting for it.
        MobileAds.initialize(this) { }

        loadBanner()
        createInterstitialAd()

        // Views are looked up before createMediaPlayer because it dereferences songProgressBar.
        btnPlay = this.findViewById<ImageButton>(R.id.btnPlay)
        btnForward = this.findViewById<ImageButton>(R.id.btnForward)
        btnBackward = this.findViewById<ImageButton>(R.id.btnBackward)
        songProgressBar = this.findViewById<SeekBar>(R.id.songProgressBar)
        songCurrentDurationLabel = this.findViewById<TextView>(R.id.songCurrentDurationLabel)
        songTotalDurationLabel = this.findViewById<TextView>(R.id.songTotalDurationLabel)

        createMediaPlayer()

        mgr = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        // phoneStateListenerNew is a property initialized at construction, so it already exists
        // here; it is unregistered with LISTEN_NONE in onDestroy and on the second Back press.
        mgr!!.listen(phoneStateListenerNew, PhoneStateListener.LISTEN_CALL_STATE)

        btnPlay!!.setOnClickListener {
            if (mp != null) {
                // Pausing saves the position so a later resume can seek back to it.
                if (mp!!.isPlaying) {
                    mp!!.pause()
                    btnPlay!!.setImageResource(android.R.drawable.ic_media_play)
                    length = mp!!.getCurrentPosition()
                } else {
                    if (lostFocus == 1) {
                        if (mp != null) {
                            btnPlay!!.setImageResource(android.R.drawable.ic_media_pause)
                            mp!!.start()
                            // Playback starts first and then jumps to the saved position.
                            mp!!.seekTo(length)
                        }
                    } else {
                        mp!!.start()

                        // startApp lives in the companion object, so it is shared by every Player
                        // instance; createMediaPlayer sets it back to 0 for each new player, whose
                        // first press loads and prepares the raw track through playSong.
                        if (startApp == 0) {
                            playSong()
                        }

                        btnPlay!!.setImageResource(android.R.drawable.ic_media_pause)
                        // After the first press startApp is 1, so later presses only call start;
                        // createMediaPlayer puts it back to 0.
                        startApp++
                    }
                }

            } else {
                // mp is null after completion or a back press; createMediaPlayer builds a fresh
                // player and sets startApp to 0, so playSong loads the track.
                createMediaPlayer()
                if (startApp == 0) {
                    playSong()
                }
            }
        }

        btnForward!!.setOnClickListener {
            if (mp != null) {
                // Example: at 58000 ms of a 60000 ms track, 58000 + 5000 exceeds the duration, so
                // the player seeks to 60000.
                val currentPosition = mp!!.getCurrentPosition()
                // check if seekForward time is lesser than song duration
                if (currentPosition + seekForwardTime <= mp!!.getDuration()) {
                    // forward song
                    mp!!.seekTo(currentPosition + seekForwardTime)
                } else {
                    // forward to end position
                    mp!!.seekTo(mp!!.getDuration())
                }
            }
        }

        btnBackward!!.setOnClickListener {
            if (mp != null) {
                // Example: at 3000 ms, 3000 − 5000 is negative, so the player seeks to 0.
                val currentPosition = mp!!.getCurrentPosition()
                // check if seekBackward time is greater than 0 sec
                if (currentPosition - seekBackwardTime >= 0) {
                    // backward song
                    mp!!.seekTo(currentPosition - seekBackwardTime)
                } else {
                    // backward to starting position
                    mp!!.seekTo(0)
                }
            }
        }

    }

    fun createMediaPlayer() {
        // Called only from onCreate and from the Play branch where mp is null, so it never
        // replaces a live player.
        mp = MediaPlayer()
        // The new player holds no track yet, so the next Play press must load it.
        startApp = 0
        utils = Utilities()
        // The listener is set again on each call, which is harmless because the seek bar keeps a
        // single listener.
        songProgressBar!!.setOnSeekBarChangeListener(this)
        mp!!.setOnCompletionListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.activity_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Both menu items pause first and set lostFocus, so on return the next Play press resumes
        // at length.
        if (item.itemId == R.id.our_apps) {
            if (mp != null) {
                btnPlay!!.setImageResource(android.R.drawable.ic_media_play)
                mp!!.pause()
                length = mp!!.currentPosition
                lostFocus = 1
            }

            val launchIntent = Intent(Intent.ACTION_VIEW)
            launchIntent.data = Uri.parse("https://play.google.com/store/search?q=pub%3A%20Sample%20Studio&hl=en")
            startActivity(launchIntent)
        }
        if (item.itemId == R.id.share) {
            if (mp != null) {
                btnPlay!!.setImageResource(android.R.drawable.ic_media_play)
                mp!!.pause()
                length = mp!!.currentPosition
                lostFocus = 1
            }

            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_SUBJECT, "Download Lalitha Sahasranamam")
            share.putExtra(Intent.EXTRA_TEXT, "\n Lalitha Sahasranamam ! You can download this at https://play.google.com/store/apps/details?id=in.melmenix.lalithasahasranamam ")
            // The chooser lists every app that accepts plain-text sends.
            startActivity(Intent.createChooser(share, "Share via"))
        }
        // Returns true for every item, matched or not.
        return true
    }


    /**
     * Function to play a song
     */
    fun playSong() {
        // Play song
        try {
            // Nothing happens while the track plays, so resume and the null branch of resumeFrom
            // cannot restart running audio.
            if (!mp!!.isPlaying) {
                // reset returns the player to its idle state, the only state in which
                // setDataSource is allowed.
                mp!!.reset()

                // On a null descriptor it returns with the player reset and the controls
                // unchanged.
                val afd = resources.openRawResourceFd(R.raw.lalitha) ?: return
                // Offset and length are passed because the raw resource is a slice of the package
                // file, not a file of its own.
                mp!!.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                // The descriptor is closed at once; the player no longer needs it after
                // setDataSource returns.
                afd.close()

                // prepare is synchronous, so the main thread waits while the track is opened.
                mp!!.prepare()
                mp!!.start()

                btnPlay!!.visibility = View.VISIBLE
                btnForward!!.visibility = View.VISIBLE
                btnBackward!!.visibility = View.VISIBLE
                songProgressBar!!.visibility = View.VISIBLE
                songCurrentDurationLabel!!.visibility = View.VISIBLE
                songTotalDurationLabel!!.visibility = View.VISIBLE

                // Changing Button Image to pause image
                btnPlay!!.setImageResource(android.R.drawable.ic_media_pause)

                // set Progress bar values
                songProgressBar!!.setProgress(0)
                // The bar runs 0 to 100, so the update task writes a relative position, not
                // milliseconds.
                songProgressBar!!.setMax(100)

                // Updating progress bar
                updateProgressBar()
            }
        } catch (e: IllegalArgumentException) {
            // All three failures are printed and swallowed; controls keep their earlier state and
            // no update task starts.
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Update timer on seekbar
     */
    fun updateProgressBar() {
        // Only the first run is scheduled here; the task then reschedules itself.
        mHandler.postDelayed(mUpdateTimeTask, 100)
    }

    /**
     * Runnable that refreshes the timer labels and progress bar
     */
    private val mUpdateTimeTask = object : Runnable {
        // Each run reposts itself after 100 ms, so the chain runs until removeCallbacks stops it,
        // and it needs a non-null mp every time.
        override fun run() {
            val totalDuration = mp!!.duration.toLong()
            val currentDuration = mp!!.currentPosition.toLong()

            // Displaying Total Duration time
            songTotalDurationLabel!!.text = utils!!.milliSecondsToTimer(totalDuration)
            // Displaying time completed playing
            songCurrentDurationLabel!!.text = utils!!.milliSecondsToTimer(currentDuration)

            // Updating progress bar
            val progress = utils!!.getProgressPercentage(currentDuration, totalDuration)
            songProgressBar!!.setProgress(progress)

            // Running this again after 100 milliseconds
            mHandler.postDelayed(this, 100)
        }
    }

    /**
     * Left empty: dragging does not seek, and the jump happens only on release in
     * onStopTrackingTouch.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromTouch: Boolean) {
    }

    /**
     * When user starts moving the progress handler
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // remove message Handler from updating progress bar
        mHandler.removeCallbacks(mUpdateTimeTask)
    }

    /**
     * When user stops moving the progress handler
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // Removed again before reposting, so only one update chain exists after the drag.
        mHandler.removeCallbacks(mUpdateTimeTask)
        if (mp != null) {
            val totalDuration = mp!!.duration
            // The result goes to seekTo and into length, so it is used as a millisecond position.
            val currentPosition = utils!!.progressToTimer(seekBar.progress, totalDuration)

            // forward or backward to certain seconds
            mp!!.seekTo(currentPosition)

            // Saving the dropped position means a later resume after a pause or call starts from
            // the dragged spot.
            length = currentPosition
            // update timer progress again
            updateProgressBar()
        }
    }

    /**
     * On Song Playing completed
     */
    override fun onCompletion(player: MediaPlayer) {
        // The player is released rather than rewound, so the next Play press rebuilds it through
        // createMediaPlayer.
        if (mp != null) {
            // remove message Handler from updating progress bar
            mHandler.removeCallbacks(mUpdateTimeTask)
            mp!!.stop()
            mp!!.release()
            mp = null

            btnPlay!!.setImageResource(android.R.drawable.ic_media_play)
            startOfApp = 0
        }


    }

    private fun loadBanner() {
        // Create an ad request.
        mAdView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        // The banner request is made once, at creation; onPause, onResume and onDestroy forward
        // lifecycle changes to the view.
        mAdView!!.loadAd(adRequest)
    }


    /**
     * Creates the interstitial ad and starts loading it.
     */
    fun createInterstitialAd() {
        // Create the InterstitialAd and set the adUnitId.
        interstitial = InterstitialAd(this)
        // The unit ID comes from the companion object and is set before loadAd.
        interstitial!!.adUnitId = INT_AD_UNIT_ID

        // Create ad request
        val adRequest = AdRequest.Builder().build()

        // Begin loading your interstitial
        interstitial!!.loadAd(adRequest)
    }

    /**
     * Shows the interstitial only when loading has finished; otherwise the call does nothing.
     */
    fun displayInterstitial() {
        // If Ads are loaded, show Interstitial else show nothing.
        if (interstitial!!.isLoaded) {
            interstitial!!.show()
        }
    }



    /** Called before the activity is destroyed  */
    override fun onDestroy() {
        // Destroy an AdView.
        if (mAdView != null) {
            mAdView!!.destroy()
        }
        // The player, its progress task, audio focus and the call listener would outlive the screen.
        mHandler.removeCallbacks(mUpdateTimeTask)
        // Released after the update task is removed so the task cannot read a null mp.
        if (mp != null) {
            mp!!.release()
            mp = null
        }
        mAudioManager!!.abandonAudioFocus(this)
        // Unregistering stops call events from reaching this activity after it is gone.
        mgr!!.listen(phoneStateListenerNew, PhoneStateListener.LISTEN_NONE)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The first press sets backButtonCount to 1, and the shown code never lowers it, so every
        // later press takes this exit branch.
        if (backButtonCount >= 1) {

            if (mp != null) {
                // The player is released here only while it plays; the first Back press already
                // releases it in the usual flow.
                if (mp!!.isPlaying) {
                    mHandler.removeCallbacks(mUpdateTimeTask)
                    mp!!.stop()
                    mp!!.release()
                    mp = null
                }
            }

            mgr = this.getSystemService(TELEPHONY_SERVICE) as TelephonyManager
            mgr!!.listen(phoneStateListenerNew, PhoneStateListener.LISTEN_NONE)
            finish()
        } else {
            if (mp != null) {
                // remove message Handler from updating progress bar
                mHandler.removeCallbacks(mUpdateTimeTask)
                mp!!.stop()
                mp!!.release()
                mp = null

                btnPlay!!.setImageResource(android.R.drawable.ic_media_play)
                startOfApp = 0
            }
            // The first press stops audio, warns the user and may show the rating dialog, without
            // closing the screen.
            Toast.makeText(this, "Press again to Exit.", Toast.LENGTH_SHORT).show()
            this.backButtonCount++
            RateThisApp.showRateDialogIfNeeded(this)

        }
    }


    /** Called when leaving the activity  */
    override fun onPause() {
        if (mAdView != null) {
            mAdView!!.pause()
        }
        super.onPause()
    }


    /** Called when returning to the activity  */
    override fun onResume() {
        super.onResume()
        if (mAdView != null) {
            mAdView!!.resume()
        }
    }


    /**
     * Starts the song again if it is not playing
     */
    fun resume() {
        // Goes through playSong, which reloads and starts from the beginning, not from length.
        playSong()
    }

    fun resumeFrom(length: Int) {
        if (mp != null) {
            // The length parameter shadows the field of the same name, and callers pass that
            // field.
            mp!!.start()
            mp!!.seekTo(length)
        } else {
            playSong()
        }
        btnPlay!!.setImageResource(android.R.drawable.ic_media_pause)
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            // Volume goes back to 0.8 here, the only branch that undoes the 0.1 set on ducking;
            // playback resumes only when MyApplication.wasInBackground is true.
            AudioManager.AUDIOFOCUS_GAIN -> if (mp != null) {
                // resume playback
                mp!!.setVolume(0.8f, 0.8f)
                if (MyApplication.wasInBackground) {
                    resumeFrom(length)
                    btnPlay!!.setImageResource(android.R.drawable.ic_media_pause)
                }
            }

            // Permanent loss pauses even if the track is already paused, and still saves the
            // position.
            AudioManager.AUDIOFOCUS_LOSS -> {
                // Lost focus for an unbounded amount of time: pause playback
                if (mp != null) {
                    mp!!.pause()
                    length = mp!!.getCurrentPosition()
                    btnPlay!!.setImageResource(android.R.drawable.ic_media_play)
                }
            }

            // Transient loss pauses only active playback, so a track the user paused stays as it
            // was.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> if (mp != null) {
                if (mp!!.isPlaying) {
                    mp!!.pause()
                    length = mp!!.getCurrentPosition()
                    btnPlay!!.setImageResource(android.R.drawable.ic_media_play)
                }
            }

            // Ducking only lowers the volume and keeps playing.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> if (mp != null) {
                if (mp!!.isPlaying) mp!!.setVolume(0.1f, 0.1f)
            }
        }
    }

    private val phoneStateListenerNew = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            when (state) {
                TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK -> {
                    // Example: the user paused, then a call rings; this returns early, onGoingCall
                    // stays false, and call end resumes nothing.
                    if (mp == null || !mp!!.isPlaying)
                        return

                    // Set only when this listener pauses, which gates the resume on
                    // CALL_STATE_IDLE.
                    onGoingCall = true
                    mp!!.pause()
                    length = mp!!.getCurrentPosition()
                    btnPlay!!.setImageResource(android.R.drawable.ic_media_play)
                }
                TelephonyManager.CALL_STATE_IDLE -> {
                    // Repeated idle events, or idle without an earlier pause here, leave playback
                    // as it is.
                    if (!onGoingCall)
                        return

                    onGoingCall = false
                    // On call end, playback resumes only while MyApplication.wasInBackground is
                    // false and Back has not released the player during the call.
                    if (mp != null && !MyApplication.wasInBackground) {
                        btnPlay!!.setImageResource(android.R.drawable.ic_media_pause)
                        resumeFrom(length)
                    }
                }
            }
        }
    }

    fun teluguLyricsClick(view: View) {
        // The view is looked up on each click, and the Telugu text comes from the telLyrics field,
        // not the resources.
        val textView: TextView = this.findViewById(R.id.txtview)
        textView.text = telLyrics
        textView.setTextSize(20f);
        textView.setTypeface(null, Typeface.BOLD);
    }

    fun englishLyricsClick(view: View) {
        val textView: TextView = this.findViewById(R.id.txtview)
        // English text is read straight from resources each time.
        textView.setText(R.string.englishlyrics)
        textView.setTextSize(20f);
        textView.setTypeface(null, Typeface.BOLD);
        // Playback is paused and lostFocus set only when an ad is ready, so Play later resumes at
        // length after the ad closes.
        if (interstitial!!.isLoaded) {
            if (mp != null) {
                btnPlay!!.setImageResource(android.R.drawable.ic_media_play)
                mp!!.pause()
                length = mp!!.getCurrentPosition()
                lostFocus = 1
            }
            interstitial!!.show()
        }

    }

    companion object {
        var startApp: Int = 0
        var interstitialCnt:Int = 0

        /**
         * This app's banner ad unit ID.
         */
        private val AD_UNIT_ID = "ca-app-pub-0000000000000000/1111111111"

        /**
         * Read by createInterstitialAd when each interstitial is built.
         */
        private var INT_AD_UNIT_ID = "ca-app-pub-0000000000000000/2222222222"
    }
}
