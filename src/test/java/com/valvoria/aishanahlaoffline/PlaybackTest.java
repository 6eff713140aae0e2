/*
 * Drives Audio591412 through Host and checks playback: row taps, transport buttons, the seek bar,
 * options and context menus, repeat and shuffle, player errors, sharing, and play requests that
 * name another playlist. The screen's playlist holds three tracks, Track One to Track Three.
 * Helpers follow every click with pump, because a control only starts a service; assertions then
 * see the state after all service work, background tasks and posted messages are done. service is
 * the AudioService instance Host created, so tests can both call it and inspect it.
 */
package com.valvoria.aishanahlaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a new Host with cleared
     * statics.
     */
    private final Host host = new Host();
    private final AudioService service = host.audioService;

    /**
     * When this returns, the track at position is playing; position 0 is Track One.
     */
    private Audio591412 play(int position) {
        Audio591412 activity = host.start().get();
        Screens.row(activity, position).performClick();
        host.pump();
        return activity;
    }

    private void click(Audio591412 activity, int viewId) {
        activity.findViewById(viewId).performClick();
        host.pump();
    }

    /**
     * Lets the current track play to its end (the host makes every track a minute long).
     */
    private void playToEnd() {
        // 61 seconds of main-looper time passes the 60000 ms end of the track; pump then runs the
        // completion and whatever the repeat mode starts next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.pump();
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        final List<String> states = new ArrayList<>();
        Audio591412 activity = host.start().get();
        // Registered after start, so only the states caused by the tap are recorded, not any sent
        // while the screen loaded.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, Screens.filter(AudioService.BROADCAST_STATE_CHANGED));
        Screens.row(activity, 1).performClick();
        host.pump();

        // Preparing, then Playing: with zero preparation delay, both arrive within a single pump.
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals("Track Two", Screens.text(activity, R.id.track_title));
        // A duration of 60000 ms is shown as m:ss, so 1:00, and it also becomes the seek bar's
        // maximum.
        assertEquals("1:00", Screens.text(activity, R.id.time_total));
        assertEquals(60000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(AudioService.State.Playing, service.getPlaylist().state);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void controlsPauseBlinkResumeStepAndStop() {
        Audio591412 activity = play(0);
        click(activity, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // No pump here: half a second on the main looper's clock is enough for the elapsed time to
        // blink off while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(activity, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // With repeat off, next goes from Track One to Track Two and prev comes back.
        click(activity, R.id.next);
        assertEquals("Track Two", service.getNowPlayingText());
        click(activity, R.id.prev);
        assertEquals("Track One", service.getNowPlayingText());

        click(activity, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Stopping shows the play button and resets the elapsed time to 0:00.
        assertEquals("0:00", Screens.text(activity, R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarSeeksAndMovesTheBar() {
        Audio591412 activity = play(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 30000 ms
        // then shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.pump();
        assertEquals(30000, service.getPosition());
        assertEquals(30000, seekBar.getProgress());
        assertEquals("0:30", Screens.text(activity, R.id.time_current));
    }

    @Test
    public void menuStopStopsPlayback() {
        Audio591412 activity = play(0);
        // The options-menu stop item has the same id as the stop button and must stop playback
        // too.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.pump();
        assertTrue(service.isStopped());
    }

    @Test
    public void prevAndNextOnlyMoveTheCursorWhileAnotherPlaylistPlays() {
        Audio591412 activity = host.start().get();
        Playlist other = new Playlist.PlaylistExpander("other", "Other").build();
        // The service now plays from another playlist, so the screen's playlist is not the current
        // one.
        service.setPlaylist(other);
        click(activity, R.id.next);
        // No service is started: next and prev only move the activated row from 0 to 1 and back.
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(Screens.row(activity, 1).isActivated());
        click(activity, R.id.prev);
        assertTrue(Screens.row(activity, 0).isActivated());
        // Playback stays stopped and the other playlist stays current.
        assertTrue(service.isStopped());
        assertEquals(other, service.getPlaylist());
    }

    @Test
    public void contextMenuPlaysPausesRewindsAndStopsThatRow() {
        Audio591412 activity = host.start().get();
        // The play item in row 2's context menu starts that row's track, Track Three.
        Screens.choose(activity, 2, R.string.audio_context_menu_play);
        host.pump();
        assertEquals("Track Three", service.getNowPlayingText());

        Screens.choose(activity, 2, R.string.audio_context_menu_pause);
        host.pump();
        assertTrue(service.isPaused());
        Screens.choose(activity, 2, R.string.audio_context_menu_resume);
        host.pump();
        assertTrue(service.isPlaying());

        // Seeking to 20 s first makes the rewind visible: a position under one second means it
        // went back to the start.
        service.seekTo(20000);
        Screens.choose(activity, 2, R.string.audio_context_menu_rewind);
        host.pump();
        assertTrue(service.getPosition() < 1000);

        Screens.choose(activity, 2, R.string.audio_context_menu_stop);
        host.pump();
        assertTrue(service.isStopped());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        // Row 2 is the last track, so with repeat off its end stops playback.
        Audio591412 activity = play(2);
        playToEnd();
        assertTrue(service.isStopped());

        // The first click on the repeat indicator sets one-track repeat and says so in a toast.
        // The stopped track is then restarted by tapping its row.
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        Screens.row(activity, 2).performClick();
        host.pump();
        playToEnd();
        // Under one-track repeat, the end of Track Three starts Track Three again.
        assertEquals("Track Three", service.getNowPlayingText());

        // A second click sets all-track repeat, so the end of the last track wraps to Track One
        // and playback goes on.
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        playToEnd();
        assertEquals("Track One", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleAndRepeatChoicesAreKeptAndShownInTheMenu() {
        Audio591412 activity = play(0);
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The shuffle choice is stored as the enum name under PLAYLIST_MODE in this preferences
        // file.
        assertEquals("SHUFFLE", activity.getSharedPreferences("com.valvoria.aishanahlaoffline.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));

        Menu menu = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu checks the menu items that match the service's current modes.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // The expected track is the entry after index 0 in shuffleOrder, wrapping around. For
        // example, with order [1,2,0], indexOf(0) is 2, (2+1)%3 is 0, and order.get(0) gives 1.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        int next = order.get((order.indexOf(0) + 1) % order.size());
        playToEnd();
        assertEquals(next, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playerErrorStopsAndShowsTheMessage() {
        // This provider replaces Host's: the track still lasts a minute but fails 1000 ms in, with
        // 1 and 0 passed as the error's what and extra codes.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            info.scheduleErrorAtOffset(1000, 1, 0);
            return info;
        });
        Audio591412 activity = play(1);
        // Two seconds passes the error scheduled at one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        host.pump();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Track Two", Screens.text(activity, R.id.track_title));
    }

    @Test
    public void unplayableItemSendsAnError() {
        Audio591412 activity = host.start().get();
        // The first item now points at a file that doesn't exist, so preparing it fails and the
        // error reaches the title line.
        service.getPlaylist().items.get(0).uri = "missing.wav";
        Screens.row(activity, 0).performClick();
        host.pump();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Track One", Screens.text(activity, R.id.track_title));
    }

    private String sharedText(Audio591412 activity) {
        // getNextStartedActivity removes the intent it returns, so each call reads the newest
        // share.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheRow() {
        Audio591412 activity = host.start().get();
        // With nothing playing, the share names the current row, Track One.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Track One", sharedText(activity));

        Screens.row(activity, 1).performClick();
        host.pump();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Track Two", sharedText(activity));

        // Shared from a row's context menu, the text names that row's track, not the one playing.
        Screens.choose(activity, 2, R.string.audio_context_menu_share);
        assertEquals("Listening to Track Three", sharedText(activity));
    }

    /**
     * What download and play asks of AudioService: play track 2 of this screen's playlist.
     */
    private void playTrackOfSavedPlaylist() {
        // Another playlist is made current, so the play request names a playlist the service
        // doesn't hold.
        service.setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
        // Besides the track index and playlist id, the request carries a PendingIntent for the
        // playlist manager's load intent. Index 2 is the track the tests expect to play once the
        // list is loaded.
        host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio591412/playlist_0")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 1,
                        Audio591412_PlaylistManager.createLoadIntent(host.app, "Audio591412_playlist.json"), 0)));
        host.pump();
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() {
        // start lets the screen load or expand its playlist and save the file that the load intent
        // reads.
        host.start();
        playTrackOfSavedPlaylist();
        assertEquals("Audio591412/playlist_0", service.getPlaylist().id);
        assertEquals("Track Three", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playForAnotherPlaylistPlaysOnceItIsExpanded() {
        host.start();
        // With the saved file deleted, the tests still expect Track Three to be playing once the
        // list has been expanded.
        host.app.getFileStreamPath("Audio591412_playlist.json").delete();
        playTrackOfSavedPlaylist();
        assertEquals("Track Three", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
