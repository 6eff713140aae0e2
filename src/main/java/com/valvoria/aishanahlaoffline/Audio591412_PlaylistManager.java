/*
 * Runs playlist loading, expansion and saving on the service's worker thread and reports each
 * outcome as a local broadcast. Every queued request reaches onHandleIntent, which branches on its
 * action: load reads a file through a PlaylistLoader and checks its age, expand builds a new
 * playlist from four string-array resources plus the loaded playlist's metadata, and save writes
 * the current playlist through a loader that wraps it. The current playlist lives in a static
 * field shared by all instances and callers. Status is kept both in a volatile field and in
 * SharedPreferences, so the static query methods can read it from any context. Cancel requests are
 * handled in onStartCommand on the calling thread, which sets flags that the worker checks after
 * loading or expanding.
 */
package com.valvoria.aishanahlaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio591412_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built from this prefix, and getPrefix exposes it so receivers
     * can match them.
     */
    private static final String PREFIX = "com.valvoria.aishanahlaoffline.Audio591412.PlaylistManager.";
    private static final String PREFS_NAME = "com.valvoria.aishanahlaoffline.Audio591412.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use their own prefix, which differs from PREFIX, so senders and receivers must
     * use these exact strings.
     */
    private static final String EXTRA_PREFIX = "com.valvoria.aishanahlaoffline.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives each service instance. Load and expand replace it, and expand and
     * save read it; expand fails unless a load or setLoadedPlaylist ran first.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on each load, save or expand so that a cancel arriving from the main thread reaches
     * whichever operation is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only to true in the code shown, so after a cancel every later load or expand in the same
     * instance reports as cancelled.
     */
    private volatile boolean cancelled;

    public Audio591412_PlaylistManager() {
        super("Audio591412_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved file of any age; the one-day default
     * applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext,
                Audio591412_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Reads the persisted copy, so callers need no service instance; valueOf throws if the stored
     * string is not a constant name.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME,
                MODE_PRIVATE
        );

        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String statusString = prefs.getString(
                    KEY_STATUS, PlaylistStatus.UNKNOWN.name()
            );
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // initialize broadcast manager
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when no save is underway and it is pending or
        // running. The expander is cancelled only when it is pending or running.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.state == Playlist.PlaylistLoader.State.PENDING ||
                        loader.state == Playlist.PlaylistLoader.State.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.State.PENDING
                || expander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent sendIntent;
        Playlist newPlaylist;

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set before the filename check so isLoading reports true for the whole request.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(
                    EXTRA_FILENAME);

            final long maxAgeMilliSecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

            // Any cancel flag wins over the result, so even a successfully loaded playlist is
            // discarded and reported as an error.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (newPlaylist != null) {
                sendIntent = new Intent();
                sendIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before broadcasting so a receiver that calls getLoadedPlaylist sees the
                // new playlist.
                Audio591412_PlaylistManager.loadedPlaylist = newPlaylist;
                sendIntent.putExtra(EXTRA_FILENAME, filename);
                sendIntent.putExtra(EXTRA_PLAYLIST_ID,
                        newPlaylist.id);
                broadcastManager.sendBroadcast(sendIntent);
            } else {
                sendIntent = new Intent();
                sendIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries whatever status loadPlaylist left: for example, STALE for an old file,
                // NOT_FOUND for a missing file, or still LOADING if the loader failed or was
                // cancelled.
                sendIntent.putExtra(EXTRA_STATUS, status.name());
                sendIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(sendIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Taken as a local copy so a concurrent setLoadedPlaylist cannot change the template
            // partway through.
            Playlist template = loadedPlaylist;
            if (template == null) {
                // did not load the playlist
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = template.id;

            newPlaylist = null;

            // All four ids default to 0 and are passed straight to getStringArray, so callers must
            // supply each one.
            int filesResId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
            // A null filename passes this test when the flag is set, and savePlaylist then rejects
            // it with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, template.id);
            } else if (template != null) {
                // Expand tracks
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(
                            template.id, template.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Metadata comes from the loaded template, while the tracks come only from
                        // the resource arrays.
                        expander.author = template.author;
                        expander.artwork = template.artwork;
                        expander.genre = template.genre;
                        expander.language = template.language;

                        newPlaylist = expander.expand(
                                files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // Cancellation is checked after expand returns, and any built playlist is dropped
            // without an expanded broadcast.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told about the new playlist before the broadcast goes out.
                AudioService.playlistExpanded(newPlaylist);

                if (newPlaylist != null) {
                    sendIntent = new Intent();
                    sendIntent.setAction(
                            BROADCAST_PLAYLIST_EXPANDED);
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the shared playlist means a later SAVE writes the expanded
                    // version.
                    loadedPlaylist = newPlaylist;
                    sendIntent.putExtra(
                            EXTRA_PLAYLIST_ID, newPlaylist.id
                    );
                    broadcastManager.sendBroadcast(sendIntent);
                }

                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // A null loaded playlist or a missing filename makes savePlaylist report ERROR_SAVING.
            savePlaylist(Audio591412_PlaylistManager.loadedPlaylist,
                    intent.getStringExtra(
                            EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel acts at once even while the worker is busy with an
        // earlier request. The cancel intent is still queued by super, and onHandleIntent then
        // does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled or failed, and is fresh
     * enough. Otherwise it returns null with a status describing why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        Playlist result = null;

        try {
            // The current time is taken before loading, so load time does not count toward the
            // age.
            long nowMilliSecs = System.currentTimeMillis();
            loader.load(this, filename);

            if (!loader.isCancelled() &&
                    loader.state !=
                            Playlist.PlaylistLoader.State.FAILED) {
                // Example: with the one-day limit of 86400000, a file saved two hours earlier has
                // an age of 7200000 and is FRESH. One saved two days earlier has an age of
                // 172800000 and is STALE. A timestamp in the future gives a negative age, which
                // counts as STALE unless the max age is 0 or less.
                long ageMillisecs = nowMilliSecs - loader.timestamp;

                // a non-positive max age accepts any saved playlist
                if ((maxAgeMillisecs <= 0L) ||
                        (ageMillisecs >= 0L
                                && ageMillisecs <= maxAgeMillisecs)) {
                    result = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.playlistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch must come before IOException because FileNotFoundException is a subclass
            // of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Rejects a null playlist or an empty or null filename up front. Otherwise it wraps the
     * playlist in a new loader, writes it, and broadcasts either saved or an error.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so getStatus called elsewhere sees the new value as soon as
     * this returns.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                MODE_PRIVATE
        );

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory status and the persisted status in step; every status change goes
     * through here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }

    /**
     * The current status is always included so receivers can tell the cause; the filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(BROADCAST_ERROR);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

        sendIntent.putExtra(
                EXTRA_STATUS, status.name()
        );

        if (filename != null) {
            sendIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(sendIntent);
    }

    /**
     * The filename is always non-empty here, because savePlaylist rejects null and empty names
     * before saving.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(sendIntent);
    }
}
