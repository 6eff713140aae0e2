/*
 * Robolectric tests driving the audio cache through the playlist screen, the cache service and
 * direct service intents, against a loopback HttpServer. Each test starts the server with four
 * paths: a full song, a song that stalls after 10000 bytes until slowRelease opens, an HTML page
 * and a 404. It writes a playlist of their uris, starts the screen through Host, then picks
 * context menu entries and pumps the host so queued work runs. Local broadcasts of chosen actions
 * are recorded as short names, with any error message appended, and compared in order with
 * expected lists.
 */
package com.valvoria.aishanahlaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String EXTRA = "com.valvoria.aishanahlaoffline.extra.";
    /**
     * Only the length of this body, 100000 bytes, is checked against downloaded files.
     */
    private static final byte[] SONG = new byte[100000];
    private final Host host = new Host();
    /**
     * The cache service belongs to the host created with the test, so tests read its state
     * directly.
     */
    private final AudioCacheService cache = host.cacheService;
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Counts fetches of song.mp3, to prove that a cached or already pending uri is not downloaded
     * again.
     */
    private final AtomicInteger songRequests = new AtomicInteger();
    /**
     * slowStarted opens once slow.mp3 has sent its first 10000 bytes; slowRelease lets it send the
     * rest.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, which uri reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", exchange -> {
            songRequests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 10000);
                out.flush();
                slowStarted.countDown();
                // Blocks only the server's handler thread; after 10 seconds without a release the
                // rest is sent anyway, as await's result is ignored.
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(SONG, 10000, SONG.length - 10000);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.createContext("/page.mp3", exchange -> {
            byte[] page = "<html></html>".getBytes();
            // A 200 answer with an HTML content type, which the cache must refuse with "Not an
            // audio file: text/html".
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.createContext("/missing.mp3", exchange -> {
            // A length of -1 means the 404 has no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // A cached thread pool lets slow.mp3 hold one thread while other paths are still answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stopServer() {
        // Released first so a handler still waiting on slow.mp3 can finish before the server
        // stops.
        slowRelease.countDown();
        server.stop(0);
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    private void record(String... actions) {
        for (String action : actions) {
            // One receiver per action; each stays registered for the rest of the test, so every
            // later broadcast of that action is added to the list.
            LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The package prefix is removed, so an AudioCache.broadcast.ERROR with message
                    // "X" is stored as "AudioCache.broadcast.ERROR X"; a null or empty message
                    // adds nothing.
                    String name = intent.getAction().replace("com.valvoria.aishanahlaoffline.", "");
                    String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                    broadcasts.add(name + (message != null && message.length() > 0 ? " " + message : ""));
                }
            }, Screens.filter("com.valvoria.aishanahlaoffline." + action));
        }
    }

    private ActivityController<Audio591412> startWith(String... paths) throws Exception {
        String[] uris = new String[paths.length];
        for (int index = 0; index < paths.length; index++) {
            uris[index] = uri(paths[index]);
        }
        // The playlist is saved under REMOTE before the screen starts, so the screen opens on
        // these rows in this order.
        Screens.savePlaylist(host.app, "REMOTE", uris);
        return host.start();
    }

    private void choose(ActivityController<Audio591412> controller, int row, int entry) {
        Screens.choose(controller.get(), row, entry);
        // Unlike Screens.choose alone, this pumps the host before returning; tests that must step
        // the work themselves call Screens.choose directly.
        host.pump();
    }

    /**
     * What a stop and start of the screen does: the cache service is bound again and the
     * playlist's cache states are synced with storage.
     */
    private void restart(ActivityController<Audio591412> controller) {
        controller.pause().stop().restart().resume();
        host.pump();
    }

    @Test
    public void downloadFetchesTheFileKeepsItAndSavesTheCache() throws Exception {
        ActivityController<Audio591412> controller = startWith("song.mp3");
        record("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.SAVED");
        choose(controller, 0, R.string.audio_context_menu_download);
        // PROGRESS is expected exactly twice for the 100000-byte song, between DOWNLOADING and
        // DOWNLOADED, and the cache save comes last.
        assertEquals(List.of("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.SAVED"),
                broadcasts);
        String song = uri("song.mp3");
        assertEquals(SONG.length, new File(cache.getItemPath(song)).length());
        // A download chosen from the menu is marked keep, both in memory and in audio_cache.dat
        // read back from storage.
        assertTrue(cache.getItem(song).keep);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(song).status);
        assertTrue(AudioCacheMap.read(host.app, "audio_cache.dat").getItem(song).keep);
    }

    @Test
    public void downloadActionWorksWithoutBinding() {
        // Started with no screen and no binding, only the action and the FROM_URI extra.
        host.app.startService(new Intent("com.valvoria.aishanahlaoffline.AudioCache.action.DOWNLOAD", null,
                host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri("song.mp3")));
        host.pump();
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri("song.mp3")).status);
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        ActivityController<Audio591412> controller = startWith("missing.mp3", "song.mp3");
        choose(controller, 1, R.string.audio_context_menu_download_and_play);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri("song.mp3")).status);
        assertTrue(host.audioService.isPlaying());
        assertFalse(host.audioService.isStreaming());
        assertEquals("Saved 2", host.audioService.getNowPlayingText());
        MediaPlayer player = ReflectionHelpers.getField(host.audioService, "player");
        // The player's data source must be the cached file's path rather than the http uri,
        // showing that the downloaded copy is what plays.
        assertEquals(DataSource.toDataSource(cache.getItemPath(uri("song.mp3"))), shadowOf(player).getDataSource());
    }

    @Test
    public void cancelEndsARunningDownload() throws Exception {
        ActivityController<Audio591412> controller = startWith("slow.mp3");
        // Chosen without pumping, so the test can deliver the main looper's work itself while the
        // server holds the body.
        Screens.choose(controller.get(), 0, R.string.audio_context_menu_download);
        host.deliverStarted();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // Keeps delivering until the cache reports DOWNLOADING, which need not yet hold when
        // slowStarted opens.
        while (cache.getItem(uri("slow.mp3")).status != CacheItem.Status.DOWNLOADING) {
            host.deliverStarted();
        }
        Screens.choose(controller.get(), 0, R.string.audio_context_menu_cancel_download);
        host.deliverStarted();
        // The server is released only after the cancel has been delivered, so the cancel lands
        // mid-download; the partial file must then be gone.
        slowRelease.countDown();
        host.pump();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri("slow.mp3")).status);
        assertFalse(new File(cache.getItemPath(uri("slow.mp3"))).exists());
    }

    @Test
    public void refusedAnswersEndInAnErrorAndAPendingUriIsFetchedOnce() throws Exception {
        ActivityController<Audio591412> controller = startWith("page.mp3", "missing.mp3", "song.mp3");
        record("AudioCache.broadcast.ERROR");
        // page.mp3 fails on its content type and missing.mp3 on its HTTP status; both broadcast
        // ERROR with their own message.
        choose(controller, 0, R.string.audio_context_menu_download);
        choose(controller, 1, R.string.audio_context_menu_download);
        assertEquals(List.of("AudioCache.broadcast.ERROR Not an audio file: text/html",
                "AudioCache.broadcast.ERROR Download failed: HTTP 404 Not Found"), broadcasts);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(uri("page.mp3")).status);

        // Both choices happen before any pump, so the second finds the uri already pending and
        // only one request reaches the server.
        Screens.choose(controller.get(), 2, R.string.audio_context_menu_download);
        Screens.choose(controller.get(), 2, R.string.audio_context_menu_download);
        host.pump();
        assertEquals(1, songRequests.get());
    }

    @Test
    public void aDownloadedFileIsNotFetchedAgainAndCanBeRemovedInTheSameVisit() throws Exception {
        ActivityController<Audio591412> controller = startWith("song.mp3");
        choose(controller, 0, R.string.audio_context_menu_download);
        String song = uri("song.mp3");
        assertTrue(cache.isItemCached(song));
        String path = cache.getItemPath(song);

        record("AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED");
        // A second download of a cached uri broadcasts ALREADY_IN_CACHE and makes no new request.
        choose(controller, 0, R.string.audio_context_menu_download);
        assertEquals(1, songRequests.get());
        // Removal deletes the file, clears keep and leaves the item READY, so a later tap on the
        // row streams it.
        choose(controller, 0, R.string.audio_context_menu_remove_from_cache);
        assertEquals(List.of("AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED"), broadcasts);
        assertFalse(new File(path).exists());
        assertFalse(cache.getItem(song).keep);
        assertEquals(CacheItem.Status.READY, cache.getItem(song).status);

        Screens.row(controller.get(), 0).performClick();
        host.pump();
        assertTrue(host.audioService.isStreaming());
    }

    @Test
    public void rewindOfARowNotPlayingResetsItsStoredPosition() throws Exception {
        ActivityController<Audio591412> controller = startWith("song.mp3");
        // The position is stored without playing, so rewind acts on a row that is not the current
        // track.
        cache.setItemPosition(uri("song.mp3"), 5000);
        choose(controller, 0, R.string.audio_context_menu_rewind);
        assertEquals(0, cache.getItem(uri("song.mp3")).position);
    }

    @Test
    public void onConnectTheCacheIsLoadedAndTheSideCacheMergedOnce() throws Exception {
        // A side cache file named after the activity and the main audio_cache.dat each hold one
        // entry; after start both entries are in the cache, the side file is deleted and
        // audio_cache.dat is the current file.
        AudioCacheMap side = new AudioCacheMap(10, null);
        side.setStatus("http://side/a.mp3", CacheItem.Status.READY);
        side.write(host.app, "Audio591412_cache.dat");
        AudioCacheMap main = new AudioCacheMap(10, null);
        main.setStatus("http://main/b.mp3", CacheItem.Status.READY);
        main.write(host.app, "audio_cache.dat");
        host.start();
        assertEquals("audio_cache.dat", cache.currentFileName);
        assertTrue(cache.hasItem("http://side/a.mp3"));
        assertTrue(cache.hasItem("http://main/b.mp3"));
        assertFalse(host.app.getFileStreamPath("Audio591412_cache.dat").exists());

        // A second host finds no side file and loads only audio_cache.dat, so LOADED is the one
        // broadcast and no merge repeats.
        Host second = new Host();
        record("AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        second.start();
        assertEquals(List.of("AudioCacheLoader.broadcast.LOADED"), broadcasts);
    }

    @Test
    public void syncSetsCachedOrNoneByStorageAndMirrorsThePlayingItem() throws Exception {
        String kept = uri("song.mp3");
        String lost = uri("lost.mp3");
        AudioCacheMap saved = new AudioCacheMap(10, null);
        // Both entries are recorded as DOWNLOADED, but only kept.mp3 exists in the cache
        // directory.
        saved.setFileName(kept, "kept.mp3");
        saved.setStatus(kept, CacheItem.Status.DOWNLOADED);
        saved.setFileName(lost, "lost.mp3");
        saved.setStatus(lost, CacheItem.Status.DOWNLOADED);
        saved.write(host.app, "audio_cache.dat");
        // The file appears after the download was recorded, so only the sync marks it cached.
        File directory = new File(cache.getCacheDirectory());
        directory.mkdirs();
        new File(directory, "kept.mp3").createNewFile();

        ActivityController<Audio591412> controller = startWith("song.mp3", "lost.mp3");
        restart(controller);
        assertTrue(cache.isItemCached(kept));
        // An entry whose file is missing is reset to NONE by the sync.
        assertEquals(CacheItem.Status.NONE, cache.getItem(lost).status);

        // Tapping the lost row streams it; after another restart its status is STREAMING,
        // following the playing item rather than storage.
        Screens.row(controller.get(), 1).performClick();
        host.pump();
        restart(controller);
        assertEquals(CacheItem.Status.STREAMING, cache.getItem(lost).status);
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereAndStillPlays() throws Exception {
        startWith("song.mp3");
        Intent play = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        // A FileDownloader start aimed at another file path and at other_cache.dat; the entry must
        // be recorded only there, and the PendingIntent must still start playback.
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", uri("song.mp3"))
                .putExtra(EXTRA + "TO_PATH", new File(cache.getCacheDirectory(), "other.mp3").getPath())
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other_cache.dat")
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(host.app, 7, play, 0)));
        // Made before the pump runs the download, so the folder of the target path exists.
        new File(cache.getCacheDirectory()).mkdirs();
        host.pump();
        CacheItem item = AudioCacheMap.read(host.app, "other_cache.dat").getItem(uri("song.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals("other.mp3", item.filename);
        // The bound service's own map gains no entry from this download.
        assertFalse(cache.hasItem(uri("song.mp3")));
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void onlyAStartedDownloadCountsTowardsTheSaveWhenDownloadsEnd() throws Exception {
        ActivityController<Audio591412> controller = startWith("song.mp3", "slow.mp3");
        choose(controller, 0, R.string.audio_context_menu_download);
        record("AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCacheSaver.broadcast.SAVED");
        // The repeated download of the cached song is answered with ALREADY_IN_CACHE and is not
        // counted towards the save, so SAVED must not appear yet.
        choose(controller, 0, R.string.audio_context_menu_download);
        assertEquals(List.of("AudioCache.broadcast.ALREADY_IN_CACHE"), broadcasts);
        // Released before the slow download starts, so the server sends its whole body at once and
        // the download ends within the pump.
        slowRelease.countDown();
        choose(controller, 1, R.string.audio_context_menu_download);
        // SAVED appears once, after the slow download ends, and the saved file records it as
        // DOWNLOADED.
        assertEquals(List.of("AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCacheSaver.broadcast.SAVED"), broadcasts);
        assertEquals(CacheItem.Status.DOWNLOADED,
                AudioCacheMap.read(host.app, "audio_cache.dat").getStatus(uri("slow.mp3")));
    }

    @Test
    public void aChangeMadeWhileASaveIsInFlightIsSavedByTheNextSave() throws Exception {
        host.start();
        record("AudioCacheSaver.broadcast.SAVED");
        // A save is started, then a change follows 2 ms later before any pump; the later
        // ONLY_IF_CHANGED save must still write it, giving two SAVED broadcasts.
        cache.saveCache("audio_cache.dat");
        Thread.sleep(2);
        cache.setItemStatus(uri("song.mp3"), CacheItem.Status.READY);
        host.pump();
        host.app.startService(new Intent("com.valvoria.aishanahlaoffline.AudioCache.action.SAVE_CACHE", null,
                host.app, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.pump();
        assertEquals(List.of("AudioCacheSaver.broadcast.SAVED", "AudioCacheSaver.broadcast.SAVED"), broadcasts);
    }

    @Test
    public void loaderAndSaverReportTheirErrors() throws Exception {
        record("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.ERROR",
                "AudioCacheSaver.broadcast.ERROR");
        host.start();
        try (OutputStream out = host.app.openFileOutput("broken.dat", Context.MODE_PRIVATE)) {
            // Five bytes that do not form a readable cache file, so the loader must report ERROR.
            out.write(new byte[]{0, 0, 0, 1, 0});
        }
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "broken.dat"));
        host.app.startService(new Intent(host.app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "unknown.dat"));
        host.pump();
        // The two FILE_NOT_FOUND broadcasts come from host.start finding no cache files; then the
        // broken file gives the loader's ERROR and saving unknown.dat gives the saver's ERROR.
        assertEquals(List.of("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "AudioCacheLoader.broadcast.ERROR", "AudioCacheSaver.broadcast.ERROR"), broadcasts);
    }

    @Test
    public void mergeFromAddsOnlyTheEntriesThisMapLacks() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("a", CacheItem.Status.ERROR);
        other.setStatus("b", CacheItem.Status.QUEUED);
        // An entry present in both maps keeps this map's status; only b, which this map lacks, is
        // copied.
        map.mergeFrom(other);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("a"));
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("b"));
    }
}
