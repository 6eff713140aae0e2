/*
 * Tests the track-info entry of the row menu. Choosing it shows a progress dialog first, and the
 * dialog with the track's details follows once the host is pumped. Before each test a loopback
 * HttpServer is started on a free port; it serves statusPage at /7.html and counts the requests.
 * Live-stream tracks point at that server, so their Shoutcast status comes from it. The other
 * tests cover bundled and remote tracks, a status page that cannot be read, cancelling, recreation
 * and the parser itself.
 */
package com.valvoria.aishanahlaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    /**
     * Lets a test prove that a stream whose status could not be read is not asked for again.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads it while a test may replace it. The
     * fields parse, as traced at the bottom, to 3 current, status 1, 10 peak, 100 maximum, 2
     * unique and 128 kbps. The comma in "Morning, Show" survives, so the seventh field takes the
     * rest of the line.
     */
    private volatile String statusPage =
            "<html><head></head><body>3,1,10,100,2,128,Morning, Show</body></html>";
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back with
        // getAddress().getPort(). A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] page = statusPage.getBytes(StandardCharsets.ISO_8859_1);
            // The fixed length sent first must equal the bytes written. Closing the body ends the
            // exchange.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Saves a one-track playlist before the start, so that track is row 0.
     */
    private ActivityController<Audio591412> startWith(String type, String uri) throws Exception {
        Screens.savePlaylist(host.app, type, uri);
        return host.start();
    }

    /**
     * Asks for the row's track info and returns the dialog that shows once it is fetched.
     */
    private Dialog trackInfo(Audio591412 activity, int row) {
        Screens.choose(activity, row, R.string.audio_context_menu_track_info);
        host.pump();
        // Called after pump, so the latest dialog is the result and not the progress dialog.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aBundledTrackShowsItsTitleAndDescriptionEvenWhenItsFileCantBeOpened() {
        Audio591412 activity = host.start().get();
        Screens.choose(activity, 0, R.string.audio_context_menu_track_info);
        // Before the pump, only the progress dialog is showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track One", text(dialog, R.id.title_text));
        assertEquals("The first bundled track", text(dialog, R.id.description_text));
        // A bundled track hides the artist, album, year and Shoutcast fields.
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_heading}) {
            assertFalse(shown(dialog, id));
        }

        // Robolectric prepares a managed dialog only when it is created, so a new screen asks.
        activity = host.start().get();
        // Points row 1 at a file that does not exist; its title must still show.
        host.audioService.getPlaylist().getItem(1).uri = "missing.wav";
        dialog = trackInfo(activity, 1);
        assertEquals("Track Two", text(dialog, R.id.title_text));
    }

    @Test
    public void aRemoteTrackShowsItsInfo() throws Exception {
        Dialog dialog = trackInfo(startWith("REMOTE", "http://127.0.0.1:9/remote.mp3").get(), 0);
        assertTrue(dialog.isShowing());
        // The title comes from the saved playlist, as written by Screens.savePlaylist.
        assertEquals("Saved 1", text(dialog, R.id.title_text));
    }

    @Test
    public void aLiveStreamShowsItsShoutcastStatus() throws Exception {
        // The stream uses the local server's host and port, and the server serves only /7.html.
        // The status shown below can therefore only come from there.
        Dialog dialog = trackInfo(startWith("LIVE_STREAM",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/stream").get(), 0);
        // Uses the platform separator so that the expected text matches on any system.
        String lineSeparator = System.getProperty("line.separator");
        assertEquals("Saved 1" + lineSeparator + lineSeparator + "Morning, Show", text(dialog, R.id.title_text));
        // "Online" comes from status 1, "3 (2 unique)" from the current and unique counts, and
        // "128 kbps" from the bitrate.
        assertEquals(String.join(lineSeparator, "Online", "Listeners: 3 (2 unique)", "Peak listeners: 10",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatusShowsNoStreamDataAndIsNotAskedAgain() throws Exception {
        // This page has no comma fields, so parse gives null, as the last test shows.
        statusPage = "<html><body>Not a status</body></html>";
        Audio591412 activity = startWith("LIVE_STREAM",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/stream").get();
        Dialog dialog = trackInfo(activity, 0);
        assertEquals("Saved 1", text(dialog, R.id.title_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));
        dialog.dismiss();
        dialog = trackInfo(activity, 0);
        assertTrue(dialog.isShowing());
        // Asking twice caused only one request, so the failed status is remembered.
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void cancellingTheProgressCancelsTheFetch() {
        Audio591412 activity = host.start().get();
        Screens.choose(activity, 0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // After the pump, the progress dialog is still the latest, so no result dialog followed.
        // trackInfoTask is cleared.
        host.pump();
        assertFalse(progress.isShowing());
        assertNull(activity.trackInfoTask);
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    /**
     * Android shows the managed dialogs again after recreation, calling onCreateDialog and
     * onPrepareDialog; Robolectric keeps no managed dialogs, so this does that part.
     */
    private Dialog recreate(ActivityController<Audio591412> controller, int dialogId) {
        // Recreates the activity and then shows the dialog by hand, as Android would after a
        // recreation.
        controller.recreate();
        controller.get().showDialog(dialogId);
        host.pump();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aFetchAndAShowingDialogComeBackAfterRecreation() {
        // Online the playlist is loaded again after the fetch comes back.
        ActivityController<Audio591412> online = host.start();
        Screens.choose(online.get(), 2, R.string.audio_context_menu_track_info);
        assertEquals("Track Three", text(recreate(online, 3), R.id.title_text));

        // Offline the playlist is rebuilt in onCreate, before the dialogs come back.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        ActivityController<Audio591412> controller = host.start();
        Screens.choose(controller.get(), 2, R.string.audio_context_menu_track_info);
        Dialog dialog = recreate(controller, 3);
        assertTrue(dialog.isShowing());
        assertEquals("Track Three", text(dialog, R.id.title_text));

        dialog = recreate(controller, 2);
        // Showing dialog 2 again sets showingTrackInfo, and the details show the third bundled
        // track.
        assertTrue(controller.get().showingTrackInfo);
        assertEquals("Track Three", text(dialog, R.id.title_text));
        assertEquals("The third bundled track", text(dialog, R.id.description_text));
    }

    @Test
    public void theStatusLineIsParsedAndAnythingElseFails() {
        ShoutcastInfo info = ShoutcastInfoLoader.parse(statusPage);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(10, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Morning, Show", info.getSongTitle());
        assertNull(ShoutcastInfoLoader.parse("<body>3,1,10</body>"));
        // A status with fewer than seven fields gives null, and so does a first field that is not
        // a number.
        assertNull(ShoutcastInfoLoader.parse("<body>a,1,10,100,2,128,Song</body>"));
    }
}
