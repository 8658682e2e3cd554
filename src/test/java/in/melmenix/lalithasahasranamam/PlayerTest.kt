/*
 * Robolectric tests drive the Player activity through its buttons, menu, seek bar, back key, audio
 * focus and call-state changes, then check its media player, labels, icons, toasts and dialogs.
 * Every test starts from the fresh activity that launch builds, with a fake 60-second track. The
 * main looper is paused and only runs when a helper idles it, so each action is followed by idling
 * before anything is checked. The rating tests move the shadow clock forward and launch extra
 * activities, which share the test's SharedPreferences. A second class checks Utilities'
 * arithmetic.
 */
package `in`.melmenix.lalithasahasranamam

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.method.ScrollingMovementMethod
import android.widget.Button
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
// Instrumented, the rating library reads the host's clock, which the tests move on.
@Config(instrumentedPackages = ["com.kobakei.ratethisapp"])
class PlayerTest {
    /**
     * The controller drives the activity's lifecycle (pause, stop, recreate), and player is
     * reassigned after a recreate.
     */
    private lateinit var controller: ActivityController<Player>
    private lateinit var player: Player

    /**
     * These resets and shadow hooks must be in place before setup(), which creates the activity,
     * so any media player it makes there already uses them.
     */
    @Before
    fun launch() {
        // A new process in the host: the companion's counters start again.
        Player.startApp = 0
        MyApplication.wasInBackground = false
        // Every data source reports a 60,000 ms track with no preparation delay, so the total
        // label reads 1:00.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // Calls in a state that a device refuses get the device's error, not the host's silence.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.invalidStateBehavior = InvalidStateBehavior.EMULATE }
        controller = Robolectric.buildActivity(Player::class.java).setup()
        player = controller.get()
    }

    /**
     * Runs the main-looper tasks that fall due within the given time and moves the simulated
     * clock, which the fake player's position follows.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun click(id: Int) {
        player.findViewById<android.view.View>(id).performClick()
        idle(0)
    }

    private fun text(id: Int) = player.findViewById<TextView>(id).text.toString()

    /**
     * A released player (null) counts as not playing.
     */
    private fun playing() = player.mp?.isPlaying == true

    /**
     * Throws once the player is released, so it is only called while one exists.
     */
    private fun position() = player.mp!!.currentPosition

    /**
     * Identifies the play button's icon by the resource it was created from.
     */
    private fun playIcon() = shadowOf(player.findViewById<ImageButton>(R.id.btnPlay).drawable).createdFromResId

    /**
     * Returns the listener of the latest focus request; the tests call it directly to fake focus
     * changes.
     */
    private fun focusListener() =
            shadowOf(player.getSystemService(Context.AUDIO_SERVICE) as AudioManager).lastAudioFocusRequest.listener

    private fun callState(state: Int) {
        shadowOf(player.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setCallState(state)
        idle(0)
    }

    /**
     * From a stopped or paused state one tap plays, then the given time passes.
     */
    private fun playTo(millis: Long) {
        click(R.id.btnPlay)
        idle(millis)
    }

    @Test
    fun openShowsLyricsAndAskedForFocusAndAds() {
        // The lyrics are two string resources joined by one space.
        assertEquals(player.getString(R.string.telugulyrics) + " " + player.getString(R.string.telugulyrics2),
                text(R.id.txtview))
        assertTrue(player.findViewById<TextView>(R.id.txtview).movementMethod is ScrollingMovementMethod)
        assertSame(player, focusListener())
        // The AdView stub only sets "Ad" in loadAd, so this text shows that a banner request was
        // made.
        assertEquals("Ad", player.findViewById<AdView>(R.id.adView).text.toString())
    }

    @Test
    fun playPausesAndResumes() {
        playTo(2_500)
        assertTrue(playing())
        assertEquals("0:02", text(R.id.songCurrentDurationLabel))
        assertEquals("1:00", text(R.id.songTotalDurationLabel))
        // The bar shows its latest update, so it may lag behind: 2,500 of 60,000 ms gives 4, and a
        // slightly earlier tick gives 3.
        assertTrue(player.findViewById<SeekBar>(R.id.songProgressBar).progress in 3..4)
        assertEquals(android.R.drawable.ic_media_pause, playIcon())

        click(R.id.btnPlay)
        assertFalse(playing())
        // Pausing stores the position in length, and the resume after 5 s of idling continues from
        // exactly there.
        assertEquals(position(), player.length)
        assertEquals(android.R.drawable.ic_media_play, playIcon())

        idle(5_000)
        click(R.id.btnPlay)
        assertTrue(playing())
        assertEquals(player.length, position())

        // Recreated, as on rotation: the old screen lets its player and focus go, the new one plays.
        val old = player
        val oldPlayer = old.mp!!
        player = controller.recreate().get()
        // END means the old activity released its player when it was destroyed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(oldPlayer).state)
        assertSame(old, shadowOf(player.getSystemService(Context.AUDIO_SERVICE) as AudioManager).lastAbandonedAudioFocusListener)
        // No task is left queued, so the old screen's updates have stopped.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
        playTo(1_000)
        assertTrue(playing())
    }

    @Test
    fun forwardAndBackwardSkipFiveSeconds() {
        playTo(10_000)
        val start = position()
        click(R.id.btnForward)
        // One forward tap adds 5,000 ms; two backward taps from start + 5,000 land at start −
        // 5,000.
        assertEquals(start + 5_000, position())
        click(R.id.btnBackward)
        click(R.id.btnBackward)
        assertEquals(start - 5_000, position())
    }

    @Test
    fun skippingStaysInsideTheTrack() {
        playTo(2_000)
        click(R.id.btnPlay)
        click(R.id.btnBackward)
        // From 2,000 a backward tap would reach −3,000, and it is clamped to 0.
        assertEquals(0, position())
        player.mp!!.seekTo(58_000)
        idle(0)
        click(R.id.btnForward)
        // From 58,000 a forward tap is clamped to the 60,000 end.
        assertEquals(60_000, position())
    }

    @Test
    fun releasingTheSeekBarMovesThePlayerAndTheResumePoint() {
        playTo(1_000)
        val bar = player.findViewById<SeekBar>(R.id.songProgressBar)
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        // Only the release of the bar seeks: 50 % of 60,000 gives 30,000, for both the player and
        // the saved resume point.
        bar.progress = 50
        listener.onStopTrackingTouch(bar)
        idle(0)
        assertEquals(30_000, position())
        assertEquals(30_000, player.length)
    }

    @Test
    fun trackEndReleasesThePlayerAndPlayBuildsANewOne() {
        val first = player.mp
        // Playing past the 60,000 ms end completes the track, so the player is nulled and the icon
        // returns to play.
        playTo(61_000)
        assertNull(player.mp)
        assertEquals(android.R.drawable.ic_media_play, playIcon())

        click(R.id.btnPlay)
        assertTrue(player.mp !== first)
        assertTrue(playing())
    }

    /**
     * Plays, picks the menu item, expects a pause and returns the intent the activity started.
     */
    private fun menuPausesAndStarts(id: Int): Intent {
        playTo(1_000)
        shadowOf(player).clickMenuItem(id)
        assertFalse(playing())
        return shadowOf(player).nextStartedActivity
    }

    @Test
    fun ourAppsPausesAndOpensTheStore() {
        val intent = menuPausesAndStarts(R.id.our_apps)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.contains("store/search"))
    }

    @Test
    fun sharePausesAndOpensAChooser() {
        val chooser = menuPausesAndStarts(R.id.share)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the share intent in EXTRA_INTENT.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Download Lalitha Sahasranamam", share.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun lyricsButtonsSwitchTextAndEnglishShowsTheInterstitial() {
        playTo(1_000)
        click(R.id.btnEnglish)
        assertEquals(player.getString(R.string.englishlyrics), text(R.id.txtview))
        assertFalse(playing())
        // The interstitial stub shows its ad as an AlertDialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        click(R.id.btnTelugu)
        assertEquals(player.telLyrics, text(R.id.txtview))
        click(R.id.btnPlay)
        // Switching back to Telugu keeps the saved position, and play resumes from it.
        assertEquals(player.length, position())
        assertTrue(playing())
    }

    @Test
    fun backStopsThenExits() {
        playTo(1_000)
        // The first Back releases the player and only warns with a toast; the second finishes the
        // activity.
        player.onBackPressed()
        assertNull(player.mp)
        assertEquals("Press again to Exit.", ShadowToast.getTextOfLatestToast())
        assertFalse(player.isFinishing)

        player.onBackPressed()
        assertTrue(player.isFinishing)
    }

    @Test
    fun audioFocusPausesDucksAndResumesFromTheBackground() {
        playTo(1_000)
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        // Ducking sets the volume to 0.1, and full loss pauses.
        assertEquals(0.1f, shadowOf(player.mp).leftVolume)
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertFalse(playing())

        controller.pause().stop()
        // Stopping the activity sets the background flag through MyApplication's callbacks before
        // focus returns.
        assertTrue(MyApplication.wasInBackground)
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(0.8f, shadowOf(player.mp).leftVolume)
        assertTrue(playing())

        player.onBackPressed()
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        // After Back has released the player, regaining focus does not build a new one.
        assertNull(player.mp)
    }

    @Test
    fun callPausesAndItsEndResumes() {
        playTo(1_000)
        callState(TelephonyManager.CALL_STATE_RINGING)
        assertFalse(playing())
        callState(TelephonyManager.CALL_STATE_IDLE)
        // The call's end resumes from the position saved at the pause.
        assertTrue(playing())
        assertEquals(player.length, position())

        // Stopped by Back during a call: its end and the next call leave the released player alone.
        callState(TelephonyManager.CALL_STATE_OFFHOOK)
        player.onBackPressed()
        callState(TelephonyManager.CALL_STATE_IDLE)
        callState(TelephonyManager.CALL_STATE_RINGING)
        assertNull(player.mp)
    }

    @Test
    fun focusAndCallChangesLeaveAPausedPlayerPaused() {
        playTo(1_000)
        click(R.id.btnPlay)
        // Taken before ducking, so the check shows that a paused player's volume is left as it
        // was.
        val volume = shadowOf(player.mp).leftVolume
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertEquals(volume, shadowOf(player.mp).leftVolume)
        callState(TelephonyManager.CALL_STATE_OFFHOOK)
        callState(TelephonyManager.CALL_STATE_IDLE)
        assertFalse(playing())
    }

    /**
     * Every extra activity counts as another launch, since within one test they share the same
     * preferences.
     */
    private fun launchAgain() = Robolectric.buildActivity(Player::class.java).setup().get()

    @Test
    fun rateDialogAfterTenDaysAndFiveLaunchesOpensTheStore() {
        // With launch's own activity this makes five launches, and 9 days is still short of the
        // ten the test name requires.
        repeat(4) { launchAgain() }
        ShadowSystemClock.advanceBy(Duration.ofDays(9))
        player.onBackPressed()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // The tenth day and a sixth launch meet both criteria, so Back now shows the dialog.
        ShadowSystemClock.advanceBy(Duration.ofDays(1))
        val later = launchAgain()
        later.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        val intent = shadowOf(later).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The stub builds the store URL from the package name, so the URL ends with it.
        assertTrue(intent.dataString!!.endsWith(player.packageName))
    }

    @Test
    fun rateDialogWaitsForFiveLaunchesAndNotAgainAfterAnAnswer() {
        // Ten days have passed, but one launch is short of five.
        ShadowSystemClock.advanceBy(Duration.ofDays(10))
        player.onBackPressed()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // With launch's activity these make five launches.
        repeat(3) { launchAgain() }
        launchAgain().onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The shadow keeps the last dialog until reset, so the null below means no new dialog was
        // shown.
        ShadowAlertDialog.reset()
        launchAgain().onBackPressed()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}

/**
 * Plain JUnit without Robolectric, because Utilities uses no Android classes.
 */
class UtilitiesTest {
    private val utils = Utilities()

    @Test
    fun timerTextWithAndWithoutHours() {
        // 187,000 ms is 187 s, which is 3:07; 3,725,000 ms is 1 h 2 min 5 s.
        assertEquals("3:07", utils.milliSecondsToTimer(187_000))
        assertEquals("1:02:05", utils.milliSecondsToTimer(3_725_000))
    }

    @Test
    fun percentagesBothWays() {
        assertEquals(25, utils.getProgressPercentage(15_000, 60_000))
        // A zero total takes the guard instead of dividing.
        assertEquals(0, utils.getProgressPercentage(0, 0))
        // 75 % of 60,000 is 45,000.
        assertEquals(45_000, utils.progressToTimer(75, 60_000))
    }
}
