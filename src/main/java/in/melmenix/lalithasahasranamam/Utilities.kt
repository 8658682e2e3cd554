/*
 * Stateless integer arithmetic that turns milliseconds into timer text and converts between a
 * position and a 0..100 progress value.
 */
package `in`.melmenix.lalithasahasranamam

/**
 * Time text and progress arithmetic for the player's labels and seek bar.
 */
class Utilities {

    /**
     * Milliseconds as timer text: m:ss, or h:mm:ss once there are hours.
     */
    fun milliSecondsToTimer(milliseconds: Long): String {
        // Integer division drops the remainder, so 2,500 ms gives 2 s.
        val totalSeconds = milliseconds / 1000
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        // Minutes are zero-padded only when hours are shown: 187,000 ms gives 3:07, and 3,725,000
        // gives 1:02:05.
        return if (hours > 0) String.format("%d:%02d:%02d", hours, minutes, seconds)
        else String.format("%d:%02d", minutes, seconds)
    }

    /**
     * Share of the track played, 0..100.
     */
    fun getProgressPercentage(currentDuration: Long, totalDuration: Long): Int {
        // Avoids dividing by zero when the length is not yet known.
        if (totalDuration <= 0) return 0
        return (currentDuration * 100 / totalDuration).toInt()
    }

    /**
     * Milliseconds at a progress of 0..100 through a track of totalDuration milliseconds.
     */
    fun progressToTimer(progress: Int, totalDuration: Int): Int {
        // Widening to Long keeps progress times duration from overflowing Int; progress 75 of
        // 60,000 gives 45,000.
        return (progress.toLong() * totalDuration / 100).toInt()
    }
}
