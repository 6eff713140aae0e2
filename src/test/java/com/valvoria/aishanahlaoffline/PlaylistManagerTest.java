/*
 * Checks how the playlist manager loads, expands, saves, refreshes and cancels the playlist of
 * Audio591412, by watching its local broadcasts and the screen. record turns each broadcast into
 * the last part of its action plus its STATUS extra, so expected lists read like
 * "PLAYLIST_NOT_LOADED STALE". savePlaylist writes a real saved file and then rewrites its
 * timestamp to give it an age. The screen's own load takes a file up to a day old: DAY - 60000 is
 * loaded, DAY + 60000 is stale.
 */
package com.valvoria.aishanahlaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's action and broadcast names; without its trailing dot it is also the
     * name of the preferences file used below.
     */
    private static final String PREFIX = "com.valvoria.aishanahlaoffline.Audio591412.PlaylistManager.";
    private static final String FILENAME = "Audio591412_playlist.json";
    private static final long DAY = 86400000L;
    private final Host host = new Host();
    private final List<String> broadcasts = new ArrayList<>();

    /**
     * Registers one receiver per name. PREFIX and "broadcast." are cut from the action, so PREFIX
     * + "broadcast.PLAYLIST_LOADED" without a status is recorded as "PLAYLIST_LOADED".
     */
    private void record(String... names) {
        for (String name : names) {
            LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String status = intent.getStringExtra("com.valvoria.aishanahlaoffline.PlaylistManager.extra.STATUS");
                    broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
                }
            }, Screens.filter(PREFIX + "broadcast." + name));
        }
    }

    /**
     * Saves a playlist of two remote tracks, cursor on the second, as if saved ageMillisecs ago.
     */
    private void savePlaylist(long ageMillisecs) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio591412/playlist_0", null);
        // Saved as ALL_TRACKS so a test can tell whether loading kept this mode or applied the
        // preferred one.
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = expander.expand(new String[]{"http://127.0.0.1:9/a.mp3", "http://127.0.0.1:9/b.mp3"},
                new String[]{"Saved A", "Saved B"}, new String[]{"", ""}, new String[]{"REMOTE", "REMOTE"}).build();
        playlist.setCurrentIndex(1);
        new Playlist.PlaylistLoader(playlist).save(host.app, FILENAME);
        File file = host.app.getFileStreamPath(FILENAME);
        // The saved JSON is read back and its timestamp is set to now minus ageMillisecs, so an
        // age of 0 means saved just now.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - ageMillisecs);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Playlist readSavedPlaylist() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, FILENAME);
        return new Playlist(loader, host.app);
    }

    private static MenuItem refreshItem(Audio591412 activity) {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    }

    private static final List<String> RESOURCE_TITLES = Arrays.asList("Track One", "Track Two", "Track Three");

    @Test
    public void aFreshSavedPlaylistIsShownWithItsItemsAndCursorButThePreferredModes() throws Exception {
        // One minute short of a day old, so still fresh.
        savePlaylist(DAY - 60000);
        record("PLAYLIST_LOADED");
        Audio591412 activity = host.start().get();
        // Only the loaded broadcast among those recorded.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts);
        assertEquals(Arrays.asList("Saved A", "Saved B"), Screens.rows(activity));
        // The saved cursor on index 1 shows as the activated row.
        assertTrue(Screens.row(activity, 1).isActivated());
        // The saved ALL_TRACKS is replaced by OFF, the preferred mode.
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getPlaylist().repeatMode);
    }

    @Test
    public void aStaleOrMissingPlaylistIsExpandedFromTheResourcesAndSaved() throws Exception {
        // One minute past a day old, so stale.
        savePlaylist(DAY + 60000);
        record("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        Audio591412 activity = host.start().get();
        // Only the first three broadcasts are fixed; later ones of the same kinds may follow.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                broadcasts.subList(0, 3));
        assertEquals(RESOURCE_TITLES, Screens.rows(activity));
        assertFalse(refreshItem(activity).isActionViewExpanded());
        // The expanded list was saved, so the file now holds the resource titles.
        assertEquals("Track Three", readSavedPlaylist().getItem(2).title);

        // Second round with no file at all: the status is NOT_FOUND and the list is expanded and
        // saved again, three items long.
        host.app.getFileStreamPath(FILENAME).delete();
        broadcasts.clear();
        host.start();
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", broadcasts.get(0));
        assertEquals(3, readSavedPlaylist().size());
    }

    @Test
    public void aMaxAgeOfZeroTakesAFileOfAnyAge() throws Exception {
        // Thirty days would be stale for the screen's own load; the intent from createLoadIntent
        // still takes the file.
        savePlaylist(30 * DAY);
        host.app.startService(Audio591412_PlaylistManager.createLoadIntent(host.app, FILENAME));
        host.pump();
        // Saved B is the item under the saved cursor.
        assertEquals("Saved B", Audio591412_PlaylistManager.getLoadedPlaylist().getCurrentItem().title);
    }

    @Test
    public void refreshShowsProgressAndExpandsAgain() {
        Audio591412 activity = host.start().get();
        Screens.row(activity, 2).performClick();
        host.pump();
        // Right after the click, before pump, the progress view is already expanded and the EXPAND
        // action is queued.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem(activity).isActionViewExpanded());
        assertEquals(PREFIX + "action.EXPAND", shadowOf(host.app).peekNextStartedService().getAction());
        host.pump();
        assertFalse(refreshItem(activity).isActionViewExpanded());
        assertEquals(RESOURCE_TITLES, Screens.rows(activity));
        // After the refresh the screen's stored listIndex is back to 0, yet the service keeps
        // playing Track Three.
        assertEquals(0, activity.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
        assertEquals("Track Three", host.audioService.getNowPlayingText());
    }

    @Test
    public void stopSavesThePlaylist() throws Exception {
        ActivityController<Audio591412> controller = host.start();
        // Next moves the cursor from 0 to 1, and the save on stop is expected to store index 1.
        controller.get().findViewById(R.id.next).performClick();
        record("PLAYLIST_SAVED");
        // Stopping the activity sends the save, which pump then runs.
        controller.pause().stop();
        host.pump();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts);
        assertEquals(1, readSavedPlaylist().getCurrentIndex());
    }

    @Test
    public void anUnreadableFileIsAnErrorAndTheListIsExpanded() throws Exception {
        try (FileOutputStream out = host.app.openFileOutput(FILENAME, Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes(StandardCharsets.UTF_8));
        }
        record("PLAYLIST_NOT_LOADED");
        Audio591412 activity = host.start().get();
        // A file that isn't JSON is reported as ERROR_LOADING, and the list comes from the
        // resources instead.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts);
        assertEquals(RESOURCE_TITLES, Screens.rows(activity));
    }

    @Test
    public void cancelEndsALoadAndARefreshAndHidesTheProgress() throws Exception {
        // A file saved just now, so the load would succeed if it ran.
        savePlaylist(0);
        Audio591412 activity = host.start().get();
        record("ERROR");
        // The load, the refresh and the cancel are all queued before pump, so the cancel arrives
        // while the other two are pending.
        host.app.startService(Audio591412_PlaylistManager.createLoadIntent(host.app, FILENAME));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio591412_PlaylistManager.class));
        host.pump();
        // Recording started after start, so only these three appear: the cancelled load, the
        // cancelled expansion, then an expansion error.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING", "ERROR ERROR_EXPANDING"),
                broadcasts);
        assertFalse(refreshItem(activity).isActionViewExpanded());
    }

    @Test
    public void aFailedExpansionHidesTheProgress() {
        Audio591412 activity = host.start().get();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Clearing the loaded playlist before pump makes the queued expansion end with
        // ERROR_EXPANDING.
        Audio591412_PlaylistManager.setLoadedPlaylist(null);
        record("ERROR");
        host.pump();
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), broadcasts);
        assertFalse(refreshItem(activity).isActionViewExpanded());
    }

    @Test
    public void theStoredStatusKeepsANewActivityFromLoadingOrSavingAgain() {
        // A stored STATUS of EXPANDING, as if a job were still running when the activity starts.
        host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE).edit()
                .putString("STATUS", "EXPANDING").commit();
        ActivityController<Audio591412> controller = host.start();
        // With that status, progress shows at once, no playlist is loaded, and stopping the
        // activity starts no service.
        assertTrue(refreshItem(controller.get()).isActionViewExpanded());
        assertNull(Audio591412_PlaylistManager.getLoadedPlaylist());
        controller.pause().stop();
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void offlineTheListIsBuiltFromTheResourcesWithoutRefresh() {
        // With no active network, the screen builds its list from the resources, has no refresh
        // item and saves no file.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Audio591412 activity = host.start().get();
        assertEquals(RESOURCE_TITLES, Screens.rows(activity));
        assertNull(refreshItem(activity));
        assertFalse(host.app.getFileStreamPath(FILENAME).exists());
    }
}
