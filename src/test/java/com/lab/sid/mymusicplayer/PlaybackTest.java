/*
 * Tests playback from the user's side. setUp seeds songs A, B and C with ids 1 to 3, binds the one
 * MusicService and resumes MainActivity. Each test then presses buttons or sends system events and
 * lets the main looper run. That way the service's work, and the broadcasts it sends back, land
 * before the test reads the title, the "n/3" counter and the play button's "||" or ">". Time
 * passes only through idle, which moves Robolectric's clock and, with it, the emulated MediaPlayer
 * position.
 */
package com.lab.sid.mymusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import java.time.Duration;

/**
 * MainActivity's controls drive the bound MusicService, which drives MediaPlayer and reports back
 * by broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private MusicService service;
    /**
     * Kept so tests can pause, resume, stop and destroy the activity later.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        service = Device.songs("A", "B", "C");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // idle(0) runs only what is already due, such as the service's broadcast back to the
        // activity.
        idle(0);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void seek(int ms) {
        // Seeks the service directly, not through the buttons, to set a known position.
        service.seekTo(ms);
        idle(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertShows(String title, String number, String button) {
        assertEquals(title, text(R.id.songTitleTv));
        assertEquals(number, text(R.id.songNumberTv));
        assertEquals(button, text(R.id.playPauseButton));
    }

    @Test
    public void tappingASongPlaysIt() {
        ListView list = activity.findViewById(R.id.songListView);
        shadowOf(list).performItemClick(1);
        idle(0);

        assertTrue(service.isPlaying());
        assertShows("B", "2/3", "||");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.songNowPlayingTv).getVisibility());
    }

    @Test
    public void aSongThatCannotBeOpenedLeavesTheOthersPlayable() {
        // Id 2 is B, the second row inserted in setUp.
        Uri b = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2);
        // From now on, opening B's data source throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Device.app(), b), new IOException());
        shadowOf((ListView) activity.findViewById(R.id.songListView)).performItemClick(1);
        idle(0);
        assertFalse(service.isPlaying());

        // Next plays C, so the failed open still left the current index at B.
        click(R.id.nextButton);
        assertTrue(service.isPlaying());
        assertShows("C", "3/3", "||");
    }

    @Test
    public void playPauseStartsTheFirstSongThenPausesAndResumes() {
        // With no song chosen yet, play starts the first one.
        click(R.id.playPauseButton);
        assertTrue(service.isPlaying());
        assertShows("A", "1/3", "||");

        click(R.id.playPauseButton);
        assertFalse(service.isPlaying());
        assertEquals(">", text(R.id.playPauseButton));

        click(R.id.playPauseButton);
        assertTrue(service.isPlaying());
        assertEquals("||", text(R.id.playPauseButton));
    }

    @Test
    public void nextAndPreviousWrapAtBothEnds() {
        // From the first song, previous wraps to the last one and starts it, even though nothing
        // was playing.
        click(R.id.previousButton);
        assertTrue(service.isPlaying());
        assertShows("C", "3/3", "||");

        // From the last song, next wraps to the first.
        click(R.id.nextButton);
        assertShows("A", "1/3", "||");
    }

    @Test
    public void forwardAndBackwardSeekFiveSecondsWithinTheTrack() {
        click(R.id.playPauseButton);
        // Play and then pause, so the position stays fixed while the test seeks and steps.
        click(R.id.playPauseButton);
        seek(10000);

        // Forward adds 5000 ms, so 10000 becomes 15000.
        click(R.id.forwardButton);
        assertEquals(15000, service.getCurrentPosition());
        click(R.id.backwardButton);
        assertEquals(10000, service.getCurrentPosition());

        // At 58000 ms, five more seconds would pass the 60000 ms end, so forward leaves the
        // position where it is.
        seek(Device.DURATION - 2000);
        click(R.id.forwardButton);
        assertEquals(Device.DURATION - 2000, service.getCurrentPosition());
        // At 3000 ms, five seconds back would go below zero, so backward does nothing.
        seek(3000);
        click(R.id.backwardButton);
        assertEquals(3000, service.getCurrentPosition());
    }

    @Test
    public void progressTicksMoveTheSeekBarAndReleasingItSeeks() {
        click(R.id.playPauseButton);
        // Two seconds of playing gives the once-a-second progress ticks time to run.
        idle(2000);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The seek bar's maximum is the track's full 60000 ms.
        assertEquals(Device.DURATION, seekBar.getMax());
        // The last tick, a second after the one before.
        assertTrue(seekBar.getProgress() > 1000 && seekBar.getProgress() <= 2000);
        // The start label shows the ticked position, here between 1 and 2 seconds; the end label
        // shows 60000 ms as "1:00".
        assertEquals("0:01", text(R.id.itialTimeInSeekBar));
        assertEquals("1:00", text(R.id.endiTimeInSeekBar));

        seekBar.setProgress(30000);
        // setProgress alone does not seek. Releasing the bar is what asks the service to move.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle(0);
        assertEquals(30000, service.getCurrentPosition());
        // The start label follows the seek straight away, without waiting for the next tick.
        assertEquals("0:30", text(R.id.itialTimeInSeekBar));
    }

    @Test
    public void trackEndPlaysTheNextSong() {
        click(R.id.playPauseButton);
        // The wait runs 500 ms past the 60-second track, so completion has fired and the next song
        // has started.
        idle(Device.DURATION + 500);

        assertTrue(service.isPlaying());
        assertShows("B", "2/3", "||");
    }

    @Test
    public void headsetUnplugPauses() {
        click(R.id.playPauseButton);
        // state 1 means a plug-in, which must leave playback alone.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle(0);
        assertTrue(service.isPlaying());

        // state 0 means an unplug, which pauses playback.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle(0);
        assertFalse(service.isPlaying());
        assertEquals(">", text(R.id.playPauseButton));

        // The unplug is not reported again when the next song starts on its own.
        click(R.id.playPauseButton);
        idle(Device.DURATION + 500);
        assertShows("B", "2/3", "||");
    }

    @Test
    public void callsPauseAPlayingSongAndIdleResumesOnlyThat() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        click(R.id.playPauseButton);
        // The shadow tells its listeners of the new call state at once, so no idle is needed
        // before the check.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(service.isPlaying());
        // Returning to idle resumes playback, because the call was what paused it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(service.isPlaying());

        click(R.id.playPauseButton);
        // This time the user paused first, so the end of the call leaves playback paused.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(service.isPlaying());
    }

    @Test
    public void leavingWhilePlayingGoesForegroundAndClosingWhileStoppedStopsTheService() {
        click(R.id.playPauseButton);
        // Leaving while playing moves the service to the foreground, with the song title as the
        // notification text.
        controller.pause();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("A", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        controller.resume();
        // Pauses playback, so the activity closes while nothing is playing.
        click(R.id.playPauseButton);
        controller.pause().stop().destroy();
        // Closing while stopped asks the system to stop MusicService.
        Intent stopped = shadowOf(Device.app()).getNextStoppedService();
        assertEquals(MusicService.class.getName(), stopped.getComponent().getClassName());
        // Robolectric only records the stop request, so onDestroy is called by hand.
        service.onDestroy();
        // The private player's END state shows that onDestroy released it.
        MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
