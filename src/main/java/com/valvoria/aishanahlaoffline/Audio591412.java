/*
 * Shows one audio playlist with transport controls and uses two bound services: AudioService plays
 * the tracks and AudioCacheService tracks download and cache state. The playlist is either built
 * at once from resource arrays or requested from Audio591412_PlaylistManager. That service answers
 * through local broadcasts, and PlaylistManagerReceiver hands each result to syncServicePlaylist
 * and refreshPlaylistView. onStart binds both services and registers three receivers, and onStop
 * saves the playlist, unbinds and unregisters, so the service fields are only live between those
 * calls. Shuffle and repeat modes are stored in shared preferences and copied into the activity's
 * and the service's playlists. A per-track context menu offers a track info dialog, ringtone,
 * notification and alarm setting after permission steps, sharing, downloads and playback, while
 * CacheSyncTask checks the cache map against files on storage in the background.
 */
package com.valvoria.aishanahlaoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Handles clicks on the transport buttons and receives the adapter's track-tap and context-menu
 * callbacks. refreshPlaylistView builds the PlaylistAdapter with this activity as both listeners.
 */
public class Audio591412 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Group id of the "track info" context item. Groups 1 to 4 (ringtone, notification, alarm,
     * share) are written as literals in onCreateTrackContextMenu and onContextItemSelected. Groups
     * 11 to 19 are handled only in onContextItemSelected.
     */
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    /**
     * DAY_IN_MILLISECS is 24 * 60 * 60000 = 86,400,000, which fits in an int. onCreate widens it
     * to long and passes it as the maximum age of the saved playlist file.
     */
    private static final int MINUTE_IN_MILLISECS = 60000;
    private static final int HOUR_IN_MILLISECS = 60 * MINUTE_IN_MILLISECS;
    private static final int DAY_IN_MILLISECS = 24 * HOUR_IN_MILLISECS;
    // permission request values
    private static final int RINGTONE_REQUEST = 1;
    /**
     * The three request values 1 to 3 are stored in pendingRingtoneType and also serve as
     * permission request codes. onRequestPermissionsResult maps each one back to a RingtoneManager
     * type.
     */
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    // activity request values
    private static final int WRITE_SETTINGS_REQUEST = 50;
    // dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the Activity showDialog mechanism. onCreateDialog builds each dialog, and
     * onPrepareDialog fills it or starts its work every time it is shown.
     */
    private static final int DIALOG_METADATA_PROGRESS = 3;

    private static boolean isEnabled = true;
    /**
     * Shared by every instance. isParentReachable queries it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // for toolbar coloring
    private int toolbarColor;
    /**
     * Position of this class within R.array.activity_000_classes, found once in onCreate. It stays
     * -1 when no entry matches. The share actions pass it to ActivityTitles.getTitle as their
     * fallback text.
     */
    int activityIndex = -1;
    private String statusText; // last text shown as track title

    /**
     * Taken from the binder in serviceConnection and set to null only in onDestroy. After onStop
     * or a disconnect it can still point at the service while serviceBound is false.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Becomes true when the cache service connects and false on disconnect or in onStop, so
     * onStart can tell whether to bind again.
     */
    private boolean cacheBound;
    /**
     * Read by CacheSyncTask on its worker thread as well as on the main thread. When it is null,
     * the download and delete menu actions send intents to AudioCacheService instead of calling it
     * directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds at most one background cache sync. startCacheSync starts a new one only after the
     * previous task has finished, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    // dialogs
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState saves it, onCreate restores
     * it, and onPrepareDialog applies it after layout so the dialog keeps its place across
     * rotation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by prepareTrackInfo and saved across recreation.
     * prepareTrackInfo always sets artist, album and year to empty, so onPrepareDialog hides those
     * rows.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown and saved as
     * a Parcelable so a recreated activity restarts the lookup. showTrackInfo, a cancelled
     * progress dialog and onDestroy clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata or Shoutcast loader. The progress dialog's cancel listener and
     * onDestroy cancel it with interruption allowed.
     */
    InfoLoaderTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup returned something other than a ShoutcastInfo. It
     * is written from a loader callback and is volatile so other threads see the new value.
     * isNewHtml uses it to skip a second lookup of the same uri right away.
     */
    volatile String lastFailedHtml;
    /**
     * True when the playlist comes from Audio591412_PlaylistManager (load or expand) rather than
     * straight from resources. onStop saves the playlist only in that case, and onRestart
     * refreshes the ad only in that case.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both a playlist and the service are available. An explicit
     * autoPlayTrack takes priority, and the flag is cleared after the attempt.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, looked up only when needRefreshAction holds. It is null before the
     * menu exists or when the item was removed, so showRefreshAction must check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshAction was called before the menu existed. onCreateOptionsMenu then
     * expands the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it to true for an
     * expandable playlist before any load result can arrive.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. onPrepareDialog fills the dialog only when this is
     * set, and onCreate treats it as work in progress when choosing the playlist's maximum age.
     */
    boolean showingTrackInfo;
    /**
     * The activity's copy of the playlist. onServiceConnected can swap it for the service's own
     * instance when both describe the same playlist, so that both then share one current index and
     * shuffle order.
     */
    private Playlist playlist;
    private CacheStatusListener cacheRequest;
    /**
     * These views are looked up lazily and cached. onStop drops seekBar and trackTitleView, and
     * playTrackAt drops trackTitleView, so they are looked up again afterwards.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // context menu item values
    private int pendingRingtoneType = -1; // used when heard back from write settings permission request
    private int pendingTrackIndex = -1; // used when heard back from write settings permission request

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once with empty text and then reused, so a new message replaces the text of the
     * toast already on screen instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Color.WHITE is 0xffffffff, so the mask gives 0xdfffffff, with an alpha of 0xdf = 223 out of
     * 255. applyToolbarColors replaces both colors as soon as onCreate runs.
     */
    private int primaryColor = Color.WHITE & 0xdfffffff; // slightly translucent white
    private int secondaryColor = Color.WHITE & 0xdfffffff; // slightly translucent white

    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested becomes true as
     * soon as bindService is called. Checking both stops onStart and playTrackAt from binding
     * twice, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // context menu options
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    // blink state of the current time view
    private boolean timeVisible = false;

    /**
     * Created on the thread that builds the activity, so runnables posted here run on the main
     * thread even when a loader callback posts them.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever runs first
     * with both a playlist and a service consumes it: onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder that holds a reference to its service. If that
            // reference yields null, audioService stays null, and the null checks below skip the
            // rest.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Brings the seek bar, the times and the play/pause buttons in line with the service
            // before the playlists are reconciled.
            updatePlaybackUi();
            // if the current playlist is paused, blink the time
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists. A non-empty service playlist that matches this one
            // replaces the activity's copy. A non-matching one is left alone, because another
            // playlist is playing. An empty or absent one is given the activity's playlist.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // After the swap, the activity, the adapter and the service all refer to one
                    // Playlist instance, so index and shuffle changes made on either side are seen
                    // by both.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        // select the correct player
                        audioService.activePlayer = 0;
                        audioService.setResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    // select the correct player
                    audioService.activePlayer = 0;
                    audioService.setResume(false);
                }
                // An explicit track takes priority over autoPlayPending, and both are cleared so
                // refreshPlaylistView does not start playback again. Unlike refreshPlaylistView,
                // this path plays without checking whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Runs even when no playlist is loaded yet. With no stored preference, the resolve
            // methods fall back to the playlist's modes, then to the service's.
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // As with the audio service, the binder's reference may yield null. In that case the
            // cacheMap access below would fail.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // make sure the main cache is loaded
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // With a map already loaded under another name, that cache is saved and unloaded
                // before switching. With a map loaded under an empty name, switchCache gets true.
                // With no map at all, it gets false.
                if (audioCacheService.cacheMap != null) {
                    if (!cacheFilename.equals(audioCacheService.currentFileName)) {
                        if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                            audioCacheService.switchCache(cacheFilename, true);
                        } else {
                            audioCacheService.saveCache(audioCacheService.currentFileName);
                            audioCacheService.unloadCache(audioCacheService.currentFileName);
                            audioCacheService.switchCache(cacheFilename, false);
                        }
                    }
                } else {
                    audioCacheService.switchCache(cacheFilename, false);
                }
            }
            // merge this activity's cache into the main cache
            String activityCacheFilename = "Audio591412_cache.dat";
            if (activityCacheFilename.length() > 0
                    && !AudioCacheService.hasNotFoundMarker(audioCacheService, activityCacheFilename)
                    && !activityCacheFilename.equals(audioCacheService.currentFileName)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.valvoria.aishanahlaoffline.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.valvoria.aishanahlaoffline.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // startCacheSync also needs a playlist. When none is loaded yet, refreshPlaylistView
            // starts the sync later.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the flag so the next onStart binds again. The audioCacheService reference
            // itself is kept.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Each tick flips timeVisible after applying it, so the current-time view alternates between
     * hidden and shown. The first tick after a reset hides it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The value is flipped after it is applied, so with timeVisible false the first
                // tick hides the text and the next one shows it.
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the elapsed time once per call. It posts itself again after 1000 ms
     * only while the service reports playing, so the updates stop on their own once playback stops
     * or pauses.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, so the text shows "0:00"
                    // instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track: the title, then the non-empty album, artist and year in
     * parentheses, then the uri when the item is shareable, all wrapped in R.string.listening_to.
     * For example, title "Song", empty album, artist "B" and empty year give "Song (B)". An item
     * without a title uses only its uri, and a null item or one with no title and no uri formats
     * an empty track.
     */
    private String buildListeningText(AudioItem audioItem) {
        String track = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // append the additional metadata that is not empty
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The first field present opens the list without a comma, and the later fields
                // each add ", value". With album "A" and artist "B" the text becomes "Song (A,
                // B)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // Shareable items get their uri after a space, so the shared text carries a link
                // to the track.
                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                track = title;
            } else {
                // if no title, use the uri
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    track = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, track);
    }

    // ---------- SetRingtoneService ---------- //

    private void setMediaWithPermission(final int type, int trackIndex) {
        // Stores the request first so the permission callbacks know which sound and track to
        // apply. Without WRITE_EXTERNAL_STORAGE, it shows a rationale dialog or requests the
        // permission directly, using the type (1 to 3) as the request code, and returns;
        // onRequestPermissionsResult finishes the job. With the permission, the type is mapped to
        // its RingtoneManager constant and the pending values are cleared. An unknown type sets
        // nothing.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingRingtoneType as it stands
                                        // when OK is clicked. It is the same type value stored on
                                        // entry.
                                        ActivityCompat.requestPermissions(Audio591412.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    // The negative button reaches this default branch, because
                                    // showConfirmDialog passes one listener for both buttons.
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }
        // RINGTONE_REQUEST, NOTIFICATION_REQUEST and ALARM_REQUEST map to TYPE_RINGTONE,
        // TYPE_NOTIFICATION and TYPE_ALARM in the same way as in onRequestPermissionsResult.
        switch (type) {
            case RINGTONE_REQUEST:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_REQUEST:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_REQUEST:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Fills the fields that onPrepareDialog reads. ShoutcastInfo.empty() is compared by identity,
     * so only a loaded info object adds stream details. With a non-empty song title, the title
     * becomes the item title, two line separators and the song title. The Shoutcast text has five
     * lines: online or offline (streamStatus non-zero means online), current and unique listeners,
     * peak, maximum and bitrate.
     */
    private void prepareTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and the pending item at once, so a later cancel or save does not see a
     * finished lookup. The dialog work is posted to the main-thread handler because loader
     * callbacks may call in from elsewhere. showingTrackInfo is set before showDialog because
     * onPrepareDialog fills the views only when it is true.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds a fresh one for the next lookup.
                    removeDialog(DIALOG_METADATA_PROGRESS);
                    prepareTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon tinted with secondaryColor, and SHUFFLE keeps the current
     * drawable tinted with primaryColor. Any other mode resets the icon and tint and returns
     * early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton itemView = findViewById(R.id.indicator_shuffle);
        if (itemView != null) {
            int imageResourceId;
            int imageColor;
            switch (mode) {
                case SEQUENTIAL:
                    imageResourceId = R.drawable.ic_shuffle_black_24dp;
                    itemView.setImageDrawable(getResources().getDrawable(imageResourceId));
                    imageColor = secondaryColor;
                    break;
                case SHUFFLE:
                    imageColor = primaryColor;
                    break;
                default:
                    imageResourceId = R.drawable.ic_shuffle_black_24dp;
                    itemView.setImageDrawable(getResources().getDrawable(imageResourceId));
                    itemView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            itemView.setColorFilter(imageColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the activity's playlist first, reshuffling it for SHUFFLE, and then the service's
     * playlist. The mode is stored under "PLAYLIST_MODE" as the enum name, which readShufflePref
     * turns back with valueOf. commit writes synchronously. The toast appears only for a non-empty
     * message, and the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            // When both playlists have the same size, or the service playlist has no items, the
            // service gets a copy of the activity's shuffle order, so both step through tracks in
            // the same order. For example, orders of 5 and 5 items are shared, while 5 against 4
            // makes the service shuffle on its own.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // share the shuffle order if both playlists have the same number of items
                if (playlist != null && playlist.shuffleOrder != null
                        && (audioServicePlaylist.items == null || audioServicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == audioServicePlaylist.items.size())) {
                    audioServicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                } else {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor. ONE_TRACK shows the repeat-one icon in
     * primaryColor, and ALL_TRACKS shows the plain icon in primaryColor. The tint at the end
     * applies to every case that breaks out of the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView itemView = findViewById(R.id.indicator_repeat);
        if (itemView != null) {
            int imageColor;
            switch (mode) {
                case OFF:
                    itemView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    itemView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    itemView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    itemView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    imageColor = primaryColor;
                    break;
                default:
                    itemView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    itemView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            itemView.setColorFilter(imageColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service before the activity's playlist, then stores it under
     * "REPEAT_MODE" for resolveRepeatMode. When the service already shares this Playlist instance,
     * both calls touch the same object.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The same listener gets both the OK and the Cancel buttons, so it must check for
     * BUTTON_POSITIVE. cancelListener covers dismissal by back press or touch outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog confirmDialog = builder.create();
        confirmDialog.show();
    }

    /**
     * Exactly one of the two buttons stays visible. Pause appears only when playback is running
     * and the service is playing this activity's playlist, so a different list playing leaves Play
     * visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Needs the cache service for the directory, and returns false for a null or empty name.
     * CacheSyncTask calls it from its worker thread.
     */
    private boolean isCachedFilePresent(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCacheDirectory(), filename).exists();
    }

    // true if the html has not already failed to give track info
    private boolean isNewHtml(String html) {
        // A null uri counts as not new, so no lookup is started for it.
        return html != null && !html.equals(lastFailedHtml);
    }

    /**
     * Opens the system "modify system settings" screen for this package when OK is pressed. The
     * answer comes back through onActivityResult with WRITE_SETTINGS_REQUEST, which continues with
     * setMediaWithPermission for the stored type and track. Cancel or back clears the pending
     * values.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeIntent.setData(Uri.parse("package:com.valvoria.aishanahlaoffline"));
                                startActivityForResult(writeIntent, WRITE_SETTINGS_REQUEST);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // hands the new playlist to the AudioService, keeping the current track if possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist,
        // the new one is handed over directly, without remapping the index or copying the state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Callers set the playlist field to newPlaylist before calling, so this usually
                // compares the new playlist with the service's one.
                Playlist current = playlist;
                boolean same = true;
                // The same instance, or matching type, id, name, folder, modes, index, position,
                // items and shuffle order, counts as "same", and the service's track index is then
                // left as it is.
                if (current != servicePlaylist) {
                    // The instanceof test fails only for a null playlist field, which also counts
                    // as different.
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equals(servicePlaylist.type, current.type)
                                || !ObjectUtils.equals(servicePlaylist.id, current.id)
                                || !ObjectUtils.equals(servicePlaylist.name, current.name)
                                || !ObjectUtils.equals(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equals(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equals(servicePlaylist.currentIndex, current.currentIndex)
                                || !ObjectUtils.equals(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equals(servicePlaylist.position, current.position)
                                || !ObjectUtils.equals(servicePlaylist.items, current.items)
                                || !ObjectUtils.equals(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A service that plays a different playlist is not given this one, so loading
                    // this list never interrupts other playback.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept if it still points at the item being
                    // played. Otherwise the item is searched for in the new list, first with
                    // equals and then by uri ignoring case. For example, an item that moved from
                    // index 3 to index 1 and is now a different object is found at 1 by its uri.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int index = 0; index < size; index++) {
                                    if (currentItem.equals(newPlaylist.items.get(index))) {
                                        trackIndex = index;
                                        break;
                                    }
                                }
                            }
                            if (trackIndex == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int index = 0; index < size; index++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                            trackIndex = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that is still -1 or out of range leaves newPlaylist's own current
                    // index alone.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the playback state across, so the new instance reports whether the
                // service is playing or paused.
                newPlaylist.state = audioService.getState();
            }
            // The selected player is reset to 0 every time the playlist is handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.activePlayer = 0;
        }
    }

    /**
     * Ignores null or empty messages, and reuses one Toast created on first use.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Color.WHITE means no swatch color was found. The toolbar theme's text color is then used if
     * the theme attribute is set, and otherwise primaryColor keeps its earlier value.
     * secondaryColor is derived from the primary color and tints the shuffle and repeat
     * indicators, while primaryColor tints the other controls and texts. onCreate calls this with
     * WHITE, and onToolbarSwatchReady calls it with the palette's text color.
     */
    private void applyToolbarColors(int paletteColor) {
        if (paletteColor == Color.WHITE) {
            // no swatch color, use the values defined in the theme
            int themeId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = paletteColor;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId),
                    primaryColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Call the SetRingtoneService
     *
     * @param trackIndex
     * @param ringtoneType values are RingtoneManager.TYPE_RINGTONE, _NOTIFICATION, and _ALARM
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Each check shows a long toast and stops: storage not mounted, no playlist, an invalid
        // index, a live stream, or a ringtone on a device without phone service.
        // getRingtoneTypeName throws for any type other than the three RingtoneManager ones.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only TYPE_RINGTONE is blocked on devices without a phone radio. Notification and alarm
        // sounds are still allowed.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService receives the item, the playlist's folder and the type, and reports
        // back with the RINGTONE_SET or ERROR broadcasts that SetRingtoneReceiver listens for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.valvoria.aishanahlaoffline.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.valvoria.aishanahlaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.valvoria.aishanahlaoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * The view is looked up on first use and cached, and nothing happens if the layout has no such
     * view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the index on the activity's playlist and takes the item from the adapter, so nothing
     * plays without an adapter or with an index it cannot resolve. The service receives the
     * playlist and a play action carrying TRACK_INDEX. When not yet bound, the same intent is used
     * to bind and the UI waits for onServiceConnected. Otherwise the UI is refreshed at once.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // select the correct player
            audioService.activePlayer = 0;
            audioService.setResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valvoria.aishanahlaoffline.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropped so that the next setTrackTitle looks the view up again.
            trackTitleView = null; // refresh to new value
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Looked up on first use and cached. progressRunnable and the blink timer both write to this
     * view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event": "Audio" lower-cased plus the suffix.
     */
    private static String getAnalyticsEvent() {
        String adActivityType = "Audio";
        return adActivityType.toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names for the error toasts. Any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(name);
    }

    /**
     * statusText records the text even when the view is absent, so it can be saved in
     * onSaveInstanceState and compared with R.string.no_track elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Places a template playlist (id, AUTOMATIC type, current modes, owner class) in the manager's
     * shared slot before starting EXPAND, along with the four resource arrays and the file name.
     * SAVE_AFTER_EXPANDING asks the manager to write the result itself. The outcome arrives as
     * PLAYLIST_EXPANDED or ERROR, and both paths hide the refresh indicator that is shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valvoria.aishanahlaoffline.Audio591412.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio591412_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id as the playlist built from resources in onCreate, so both kinds of playlist
        // count as this activity's list.
        expander.id = "Audio591412/playlist_0";
        expander.type = Playlist.Type.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio591412_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.valvoria.aishanahlaoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio591412_track_files);
        intent.putExtra("com.valvoria.aishanahlaoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio591412_track_titles);
        intent.putExtra("com.valvoria.aishanahlaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio591412_track_descriptions);
        intent.putExtra("com.valvoria.aishanahlaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio591412_track_types);
        intent.putExtra("com.valvoria.aishanahlaoffline.PlaylistManager.extra.FILENAME", "Audio591412_playlist.json");
        intent.putExtra("com.valvoria.aishanahlaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * On the first call it creates the adapter; after that it only swaps the playlist in. It also
     * restores the saved scroll position and starts a cache sync. Autoplay runs only when the
     * service exists and is stopped, or is paused on a different playlist, so it never interrupts
     * playback or a paused session of this list. Without a service, both autoplay values are kept
     * for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        startCacheSync();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The explicit track is used up whether or not it played, so it starts at most
                // once per launch.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing to autoplay, the method returns before clearing autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Runs once the cache service is connected and a playlist is shown, unless a sync is still
     * running.
     */
    private void startCacheSync() {
        // A new task is created for each run because an AsyncTask instance can execute only once.
        // The activity field is set before execute, since doInBackground reads it from the worker
        // thread.
        if (audioCacheService != null && playlist != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // stores the shuffle and repeat modes
    private SharedPreferences getPrefs() {
        // A private file shared by the shuffle and repeat preferences, separate from the
        // per-activity preferences that hold the scroll position.
        return getSharedPreferences("com.valvoria.aishanahlaoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * readRepeatPref returns null only when getPrefs gives no preferences. Otherwise it defaults
     * to OFF, so the stored or default preference wins over the playlist's and the service's
     * modes.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode result = readRepeatPref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Follows the same order as resolveRepeatMode, with SEQUENTIAL as the default both in the
     * preference read and in the last fallback.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode result = readShufflePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Turns the stored enum name back into a constant with valueOf, which throws
     * IllegalArgumentException for a name that matches no constant.
     */
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        }
        return result;
    }

    /**
     * Reads "PLAYLIST_MODE", the key written by setShuffleMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }
        return result;
    }

    /**
     * Uses the activity's own preferences, not getPrefs, so each activity keeps its own list
     * position under "listIndex", defaulting to 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int offset = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(offset);
            }
        }
    }

    /**
     * Saves the first fully visible row. RecyclerView.NO_POSITION, returned when no row is fully
     * visible, becomes 0. The playlist's state name and current index are written alongside it, in
     * one commit.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist counts as the same playlist as this one, whether or not
     * audio is playing. Most UI updates and every broadcast handled by AudioServiceReceiver are
     * gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 (M) no special permission is needed, so the result is true. From M on,
     * Settings.System.canWrite decides it.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * A device without a TelephonyManager counts as having phone service. PHONE_TYPE_NONE marks a
     * device with no telephony radio.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Posts the first tick after one interval. The running flag keeps a second call from starting
     * a parallel chain, and resetBlink stops it again.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only storage is refused for ringtones, while
     * CacheSyncTask also accepts MEDIA_MOUNTED_READ_ONLY.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return false;
        }
        return true;
    }

    /**
     * Expands the refresh item's action view. If the menu does not exist yet, the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a later onCreateOptionsMenu does not
     * show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call because onStop drops it. A layout without
        // a seek bar skips the whole update.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // This branch runs only while the service plays this activity's playlist. Otherwise
            // the controls are reset to "no track", blinking stops and the list is redrawn.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or it is the
                    // "no track" text, so newer text delivered by NOW_PLAYING_TEXT_CHANGED is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-per-second progress updates while audio is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call. Only changes made by the user seek, and
                // they seek only while this playlist is the one in the service. Programmatic
                // setProgress calls report fromUser as false and are ignored here.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Passes the playlist through the manager's shared slot and then starts SAVE for
     * "Audio591412_playlist.json". Completion arrives as the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valvoria.aishanahlaoffline.Audio591412.PlaylistManager.action.SAVE", null,
                this, Audio591412_PlaylistManager.class);

        intent.putExtra("com.valvoria.aishanahlaoffline.PlaylistManager.extra.FILENAME", "Audio591412_playlist.json");
        Audio591412_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the timer and forces the time visible, so a pause that ended mid-blink never leaves it
     * hidden. Nothing happens while the time view has not been looked up.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        // play the selected track
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        Audio591412.getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Every item id is the track position, so onContextItemSelected can recover the track from it.
     * Group 6 (track info) is added only when the item exists. Ringtone also needs phone service,
     * and the notification, alarm and share items are added when their flags are set.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591412_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array is used in onCreate to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The result code is ignored because the settings screen does not report one that matters.
     * canWriteSettings checks the permission itself. The pending request continues only when both
     * values are set, and a refusal clears them. Every request code is also passed to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setMediaWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play, pause and stop need the service. Prev and next fall back to
     * moving the local index when the service is not playing this list. Shuffle and repeat step
     * through their modes, which setShuffleMode and setRepeatMode store.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // select the correct player
                    audioService.activePlayer = 0;
                    // Starts the play action with the playlist's current index, or 0 without a
                    // playlist, and resets the player to 0.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.valvoria.aishanahlaoffline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valvoria.aishanahlaoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio591412.getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While this list is the one in the service, the service moves to the previous
                // track. Otherwise only the local index moves back and the list is redrawn to show
                // the new current row, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                // Works like prev, but moves forward, with MANUAL as the reason for the local
                // advance.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle is a two-state toggle based on the resolved mode, so it reads the stored
                // preference rather than the playlist.
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows its own
                // toast.
                switch (resolveRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // find out which context menu item was selected and act on its index
        int index = item.getItemId();
        // The item id carries the track position set by onCreateTrackContextMenu. -1 means the
        // item does not come from a track row, so it goes to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and shows the progress dialog, and onPrepareDialog
        // starts the loader. The item is taken from the playlist without an index check.
        if (groupId == CONTEXT_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(index);
                if (playlistItem != null) {
                    pendingTrackInfoItem = playlistItem;
                    showDialog(DIALOG_METADATA_PROGRESS);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 follow two permission steps. When system settings cannot be written
            // yet, that permission is requested first, and onActivityResult then continues with
            // the storage step in setMediaWithPermission.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(RINGTONE_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST, index);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(NOTIFICATION_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST, index);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(ALARM_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST, index);
                    }
                }
                break;

            // Sharing uses buildListeningText for the selected row. The activity title stands in
            // when that text is empty. The chooser is started only when an intent was built.
            case 4: // share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            String shareText = buildListeningText(playlistItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download and play builds a PendingIntent that later starts AudioService with PLAY,
            // the track index, player 0, the playlist id and manager prefix, the title and a
            // nested PendingIntent that loads the playlist file. The service can therefore start
            // playback after the download has finished, even once this activity is gone.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null && playlistItem.isDownloadable()
                            && !playlistItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(), so a
                        // later request does not replace an earlier one with an equal intent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = playlistItem.title;
                        // instruct the AudioService to play the item on completion
                        Intent startPlaybackIntent = new Intent("com.valvoria.aishanahlaoffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        startPlaybackIntent.putExtra("com.valvoria.aishanahlaoffline.extra.TRACK_INDEX", index);
                        startPlaybackIntent.putExtra("com.valvoria.aishanahlaoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            startPlaybackIntent.putExtra("com.valvoria.aishanahlaoffline.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        startPlaybackIntent.putExtra("com.valvoria.aishanahlaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio591412_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            startPlaybackIntent.putExtra("com.valvoria.aishanahlaoffline.extra.TITLE", title);
                        }
                        // tell AudioService where to find the playlist file
                        Intent loadPlaylistIntent = Audio591412_PlaylistManager.createLoadIntent(this,
                                "Audio591412_playlist.json");
                        // The nested PendingIntent points at the manager's load intent for this
                        // activity's playlist file.
                        startPlaybackIntent.putExtra("com.valvoria.aishanahlaoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                startPlaybackIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, it is called directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY and the PendingIntent starts the
                            // service to do the same work.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(playlistItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.valvoria.aishanahlaoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.valvoria.aishanahlaoffline.extra.FROM_URI",
                                        playlistItem.uri);
                                downloadIntent.putExtra("com.valvoria.aishanahlaoffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.valvoria.aishanahlaoffline.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            Audio591412.getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only works like download and play, without a playback PendingIntent, and
            // AUTOPLAY is false when the service must be started.
            case 12: // download only
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null && playlistItem.isDownloadable()
                            && !playlistItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.valvoria.aishanahlaoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valvoria.aishanahlaoffline.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.valvoria.aishanahlaoffline.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(playlistItem.uri);
                        }
                    }
                }
                break;

            // Cancelling requires the bound cache service and a known uri. The request goes to
            // FileDownloader only while the item is QUEUED or DOWNLOADING, with the current time
            // and the name of the loaded cache file.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        String fromUri = playlistItem.uri;
                        if (audioCacheService.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.Status state = audioCacheService.cacheMap.getStatus(fromUri);
                            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.valvoria.aishanahlaoffline.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.valvoria.aishanahlaoffline.extra.FROM_URI", fromUri);
                                cancelIntent.putExtra("com.valvoria.aishanahlaoffline.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.valvoria.aishanahlaoffline.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFileName);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            // Ids 14 and 15 both start playback of the chosen track.
            case 14:
            case 15: // play
                playTrackAt(index);
                Audio591412.getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the chosen row is the current track of the playlist in
            // the service, so pressing them on any other row does nothing.
            case 16: // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.activePlayer = 0;
                    audioService.setResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.activePlayer = 0;
                    audioService.setResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewinding the track that is playing seeks the service to 0 and clears its stored
            // position. Any other track only has its stored position in the cache reset to 0. The
            // list is redrawn when either happened.
            case 18: // rewind
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.activePlayer = 0;
                        audioService.setResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // Without the service playing this track, the reset is only possible
                        // through the cache service.
                        audioCacheService.setItemPosition(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the item from the cache, directly when bound or through a DELETE intent that
            // starts AudioCacheService.
            case 19: // remove from cache
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.valvoria.aishanahlaoffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valvoria.aishanahlaoffline.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteAudio(playlistItem.uri);
                        }
                    }
                }
                break;

            // Unknown groups go to the superclass. Every handled group returns true.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio591412_activity_title);

        // The control strip is inflated from a ViewStub before any button is looked up, because
        // the buttons live in the music_controls layout. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                // nothing inflated, hide the stub
                stub.setVisibility(View.GONE);
            }
        }

        // Each control gets this activity as its click listener, and a control the layout lacks is
        // skipped. onClick tells the controls apart by view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // ---------- CONFIGURE LIST ---------- //

        recyclerView = findViewById(R.id.recycler);
        // A fixed-size RecyclerView skips re-measuring itself when the adapter content changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // ---------- DETERMINE ACTIVITY NUMBER ---------- //

        if (activityIndex == -1) {
            // The lookup runs only while activityIndex is still -1. A match gives the index of
            // this class in the shared list of activity classes.
            String[] activityClassNamesArray =
                    getResources().getStringArray(
                            R.array.activity_000_classes);
            // find the number of this activity
            String className = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            // Entries in the array are class names relative to the package. For example,
            // "Audio591412" is compared with "com.valvoria.aishanahlaoffline.Audio591412".
            // activityIndex stays -1 if nothing matches.
            for (int index = 0; index < activityClassNamesArray.length; index++) {
                String checkName = packagePrefix + activityClassNamesArray[index];
                if (className.equals(checkName)) {
                    activityIndex = index;
                    break;
                }
            }
        }
        // atWork is true when the info dialog was open or a lookup was running before recreation.
        // The saved playlist is then requested with a maximum age of 0 instead of one day.
        boolean atWork = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            atWork = showingTrackInfo;
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                atWork = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // the autoPlayTrack will be used by refreshPlaylistView
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // Only autoPlayTrack is taken from the intent; the notification flag's value is read
            // but not kept.
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending always starts false here.
        autoPlayPending = false;
        // When the manager is not already loading, an expandable playlist is requested with LOAD,
        // the file name and the maximum age, and the result comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast. A non-expandable playlist is built at once from the four
        // resource arrays and shown.
        if (!Audio591412_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true; // in case playlist can't be loaded before action is created
                // --see onCreateOptionsMenu
                // set a maximum age for the data
                long maxAge = !showingTrackInfo && !atWork ? DAY_IN_MILLISECS : 0L;
                // The request is answered by broadcast, and PlaylistManagerReceiver is registered
                // in onStart.
                Intent loadIntent = new Intent("com.valvoria.aishanahlaoffline.Audio591412.PlaylistManager.action.LOAD",
                        null, this, Audio591412_PlaylistManager.class);
                loadIntent.putExtra("com.valvoria.aishanahlaoffline.PlaylistManager.extra.FILENAME",
                        "Audio591412_playlist.json");
                loadIntent.putExtra("com.valvoria.aishanahlaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Uses the same id, type, modes and owner class as expandPlaylist, with RESOURCES
                // as the source.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio591412/playlist_0";
                expander.source = Playlist.PlaylistExpander.Source.RESOURCES;
                Resources resources = getResources();
                expander.setTracks(resources.getStringArray(R.array.Audio591412_track_files),
                        resources.getStringArray(R.array.Audio591412_track_titles),
                        resources.getStringArray(R.array.Audio591412_track_descriptions),
                        resources.getStringArray(R.array.Audio591412_track_types)
                );
                expander.type = Playlist.Type.AUTOMATIC;
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = resolveRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }

        } else {
            // When a load is already running, a fresh start still reads whether the playlist is
            // expandable, while a recreation keeps the restored flags. A running expansion turns
            // the refresh indicator back on.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio591412_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ---------- IN-APP ADVERTISING ---------- //

        findViewById(R.id.contentAdLayout);
        // Starts loading the in-content ad.
        AdHelper.loadContentAd();

        // get the display rotation for later comparison
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Records the current rotation once.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Starts with the theme colors. onToolbarSwatchReady replaces them once a palette color is
        // known.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState,
     * and both OK and cancel clear showingTrackInfo. The indeterminate progress dialog's cancel
     * listener stops the running loader and removes the dialog, so the next lookup builds a new
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_METADATA_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_METADATA_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is always shown as an action with a share icon, unless sharing is switched
     * off. The refresh item is kept only when needRefreshAction holds, and a refresh requested
     * before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * A delayed ad load repeats the in-content ad request made in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // ---------- IN-APP ADVERTISING ---------- //
        findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd();
    }

    /**
     * Cancels any metadata loader and drops the pending item and the service reference before the
     * superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // Share prefers the text of whatever track the service holds, with its uri added when
        // shareable. Without one, it uses the playlist's current item. When both are empty, it
        // uses the activity title. The shuffle items leave handled false, so they are also passed
        // to the superclass.
        switch (item.getItemId()) {

            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // The repeat items apply only with a loaded playlist. Otherwise they fall through
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // The scroll position is saved first, because the expanded playlist replaces the list
            // and refreshPlaylistView restores from the saved index.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                Audio591412.getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving on every pause means the position survives both recreation and a later refresh.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Runs each time a dialog is shown. For track info, the title is set with a fallback text, and
     * each of the artist, album, year, Shoutcast and description rows (heading, line and text) is
     * shown only when its text is non-empty. For the progress dialog, this is where the lookup
     * starts, so a recreated activity with a restored pending item starts it again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            String value;
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                value = trackInfoTitle;
                            } else {
                                value = getString(R.string.track_has_no_title);
                            }
                            titleView.setText(value);
                        }
                        // artist text is included only if it exists
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }
                        // album text is included only if it exists
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView =
                                trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }
                        // year text is included only if it exists
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView =
                                trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }
                        // Shoutcast text is included only if it exists
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView =
                                trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }
                        // description text is included only if it exists
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView =
                                trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                // The scroll is posted so that it runs after the text has been
                                // laid out and the saved offset can be reached.
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // restore position post-rotation
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_METADATA_PROGRESS:
                // A live stream asks the Shoutcast loader unless its uri failed last time. That
                // case shows the basic info at once, so one failing stream is not queried twice in
                // a row. Other items use AssetMetadataLoader for assets and RemoteMetadataLoader
                // for remote uris. Their listeners ignore the result and show the item's own
                // fields.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // live streams get their info from the Shoutcast server
                        if (isNewHtml(item.uri)) {
                            // Any result that is not a ShoutcastInfo records the uri as failed
                            // before the dialog shows the item with empty stream info.
                            pendingTrackInfoItem = item;
                            ShoutcastInfoLoader shoutcastLoader = new ShoutcastInfoLoader(new InfoLoaderTask.Listener() {
                                @Override
                                public void onLoaded(Object result) {
                                    if (!(result instanceof ShoutcastInfo)) {
                                        lastFailedHtml = item.uri;
                                    }
                                    showTrackInfo(item, result instanceof ShoutcastInfo
                                            ? (ShoutcastInfo) result : ShoutcastInfo.empty());
                                }
                            });
                            trackInfoTask = shoutcastLoader;
                            shoutcastLoader.execute(item.uri);
                            return;
                        }
                        // no info can be acquired from the same html twice in a row
                        showTrackInfo(item, ShoutcastInfo.empty());
                        // This is the repeat of a failed uri, so it shows the item without stream
                        // info.
                        return;
                    }
                    pendingTrackInfoItem = item;
                    InfoLoaderTask.Listener metadataListener = new InfoLoaderTask.Listener() {
                        @Override
                        public void onLoaded(Object result) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataLoader assetLoader = new AssetMetadataLoader(metadataListener);
                        trackInfoTask = assetLoader;
                        try {
                            // After a recreation the playlist may still be loading.
                            String folderName = playlist != null ? playlist.folder : null;
                            // The playlist can still be loading after recreation, so a null folder
                            // is passed then. Opening the asset can throw IOException, and the
                            // basic dialog is then posted instead.
                            assetLoader.execute(getAssets().openFd(item.getAssetPath(folderName)));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Everything that is not a live stream or an asset is fetched remotely by its
                    // uri.
                    RemoteMetadataLoader remoteLoader = new RemoteMetadataLoader(metadataListener);
                    trackInfoTask = remoteLoader;
                    remoteLoader.execute(item.uri);
                    return;
                }
                // With no pending item, the progress dialog is removed in a posted runnable, after
                // the current show call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_METADATA_PROGRESS);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the resolved modes every time the menu opens, so
     * choices made with the toolbar buttons are reflected there.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (resolveRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 apply the pending track only when the first result was granted, and a denial
     * does nothing further. The pending values are cleared after every result, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // pass to the system
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad is refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdHelper.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // set a flag to indicate that these objects are being retained
        retainingInstance = true;
        // Only sets the flag. The retained object itself comes from the superclass.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when a lookup is running, so onCreate can restart it. The
        // scroll offset is read from the live dialog view only while the dialog is open. The key
        // names must match the reads in onCreate.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on each start, so a change made elsewhere takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates AudioService if it is not running. The START
        // action and player type 0 go with the bind intent. bindRequested stops a second bind
        // while the first connection is pending.
        if (!serviceBound && !bindRequested) {
            // bind to AudioService, starting it if necessary
            bindRequested = true;
            Intent intent = new Intent("com.valvoria.aishanahlaoffline.audio.action.START", null, this,
                    AudioService.class);
            // select the correct player
            intent.putExtra("com.valvoria.aishanahlaoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not connected. cacheServiceConnection then
        // loads the main cache and starts the sync.
        if (!cacheBound) {
            bindService(new Intent("com.valvoria.aishanahlaoffline.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // All three receivers use LocalBroadcastManager, so they see only broadcasts sent inside
        // this process. Each is created and registered once per start and unregistered in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvoria.aishanahlaoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.valvoria.aishanahlaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valvoria.aishanahlaoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.valvoria.aishanahlaoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.valvoria.aishanahlaoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvoria.aishanahlaoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valvoria.aishanahlaoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvoria.aishanahlaoffline.Audio591412.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valvoria.aishanahlaoffline.Audio591412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valvoria.aishanahlaoffline.Audio591412.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valvoria.aishanahlaoffline.Audio591412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valvoria.aishanahlaoffline.Audio591412.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Updates the controls from whatever service reference remains. A new binding updates them
        // again when it connects.
        updatePlaybackUi();
    }

    /**
     * The playlist is saved only when it is expandable and no save is already running. A binding is
     * released even while it is still pending or its service disconnected; unbinding resets both
     * flags so the next onStart binds again. Cached views are dropped so they are looked up fresh.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A save already in progress is not started twice.
        if (playlistExpandable && !Audio591412_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelling lets the sync loop stop between items, since it checks isCancelled, and keeps
        // onPostExecute from redrawing the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is done even while the connection is still pending, and resetting both flags
        // makes the next onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onStart always binds the cache service, so its binding is released whether or not it
        // is connected.
        unbindService(cacheServiceConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropped views are looked up fresh after restart, and the refresh indicator is collapsed
        // because the menu may be rebuilt.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // White means no swatch color, so the control strip keeps its background. The text color
        // still goes to applyToolbarColors, where white again selects the theme colors.
        if (bgColor != Color.WHITE) {
            toolbarColor = bgColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        // The layout is chosen through this AndromoActivity hook rather than set directly in
        // onCreate.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvoria.aishanahlaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // the ringtone was set by SetRingtoneService
            } else if ("com.valvoria.aishanahlaoffline.SetRingtoneService.ERROR".equals(action)) {
                // the ringtone could not be set
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For LOADED and EXPANDED, isPlaying is computed before the field is replaced. It is
            // true when the service has no playlist or its playlist matches the old one. The
            // stored modes are then applied to the new playlist, so user choices win over whatever
            // the file held.
            if ("com.valvoria.aishanahlaoffline.Audio591412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // if audio is playing and it is this class's playlist, hand the new playlist to the service
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    isPlaying = currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                // The loaded playlist is passed through the manager's shared slot, not through the
                // intent. A null slot leaves the current list unchanged.
                Playlist loadedPlaylist = Audio591412_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The playlist is synced to the service before the view is refreshed, so the
                    // adapter and the service agree on the current index. It is then saved so the
                    // file records the applied modes.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    savePlaylist();
                    // When this list was the one in the service, the new instance is handed over
                    // once more, even if syncServicePlaylist returned early.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        // select the correct player
                        audioService.activePlayer = 0;
                    }
                    updatePlaybackUi();
                    // A paused session of this playlist blinks its time again after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.valvoria.aishanahlaoffline.Audio591412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // the saved playlist did not exist or could not be loaded -- expand the playlist
                expandPlaylist();

            } else if ("com.valvoria.aishanahlaoffline.Audio591412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // if audio is playing and it is this playlist, hand the new playlist to the service
                boolean isPlaying = false;
                // An expansion is handled like a load, but without saving, because expandPlaylist
                // asked the manager to save after expanding. The refresh indicator is hidden even
                // when the slot was empty.
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    isPlaying = currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist expandedPlaylist = Audio591412_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        // select the correct player
                        audioService.activePlayer = 0;
                    }
                }
                hideRefreshAction();

            } else if ("com.valvoria.aishanahlaoffline.Audio591412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // the playlist was saved
            } else if ("com.valvoria.aishanahlaoffline.Audio591412.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant. valueOf throws for an unknown
                // name. Only ERROR_EXPANDING affects the UI, by hiding the refresh indicator.
                String statusValue = intent.getStringExtra("com.valvoria.aishanahlaoffline.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // unused
        }
    }

    // receives intent broadcasts from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another list's playback does not change these controls.
            if (!Audio591412.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.valvoria.aishanahlaoffline.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name an AudioService.State constant, because valueOf throws
                // for anything else.
                String stateName = intent.getStringExtra("com.valvoria.aishanahlaoffline.extra.STATE");
                intent.getIntExtra("com.valvoria.aishanahlaoffline.extra.PLAYER_TYPE", 0);
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing shows Pause, takes the title from the service and resets progress
                    // to 0:00 before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the progress and the buttons and clears the title, unless it
                    // is the "no track" text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing runs the full update, which also restarts the once-per-second
                    // progress runnable.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused shows Play and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // After every state change the list is redrawn so the rows show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valvoria.aishanahlaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // A position broadcast moves the seek bar and the elapsed time together. It is
                // ignored while the seek bar is not looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.valvoria.aishanahlaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.valvoria.aishanahlaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.valvoria.aishanahlaoffline.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes the "no track" string. Non-empty text that
                // arrives while the service is stopped clears a real title instead, as in the
                // Stopped state.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(
                        getString(R.string.no_track))) {
                    // stopped: clear the track title
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.valvoria.aishanahlaoffline.broadcast.TRACK_CHANGED".equals(action)) {
                // unused
            } else if ("com.valvoria.aishanahlaoffline.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title. A broadcast without a
                // message changes nothing.
                String errorMessage = intent.getStringExtra("com.valvoria.aishanahlaoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Synchronize the cache states of all AudioItems in the playlist with the files on storage
    // and with the current playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. The task keeps this strong reference to the
         * activity until it finishes.
         */
        Audio591412 activity;

        /**
         * Runs on a worker thread and returns whether any cache entry changed, which onPostExecute
         * uses to decide on a redraw. With the service available, it also updates play states.
         * Without it, only files are reconciled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist localPlaylist = activity.playlist;
            boolean updatedCacheMap = false; // true if the cache map was updated
            if (localPlaylist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                boolean mediaMounted;
                // Read-only storage counts as mounted here, because existing cached files can
                // still be checked.
                if (!Environment.MEDIA_MOUNTED.equals(state)
                        && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    mediaMounted = false;
                } else {
                    mediaMounted = true;
                }
                boolean downloadAllowed = DownloadPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioItem;
                    // The active item is the service's current item only when the service plays
                    // this playlist. Otherwise a placeholder item is compared, and no row counts
                    // as active.
                    if (isCurrentPlaylist) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }
                    int numItems = activity.playlist.size();
                    for (int index = 0; index < numItems && !isCancelled(); index++) {
                        AudioItem localAudioItem = activity.playlist.getItem(index);
                        if (localAudioItem != null) {
                            String fromUri = localAudioItem.uri;
                            boolean isActiveItem;
                            // Uris are compared after normalizeUri and ignoring case, so two
                            // spellings of one address match.
                            if (audioItem != null && localAudioItem.uri != null && audioItem.uri != null) {
                                isActiveItem = AudioItem.normalizeUri(localAudioItem.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(audioItem.uri));
                            } else {
                                isActiveItem = false;
                            }
                            // Items the cache knows about are reconciled with storage. A cached
                            // entry whose file is absent loses its cached flag. A DOWNLOADED entry
                            // becomes cached when its file exists and goes back to NONE when it
                            // does not.
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                if (item.cached) {
                                    if (!(mediaMounted && activity.isCachedFilePresent(item.filename))) {
                                        activity.audioCacheService.setCached(fromUri, false);
                                        updatedCacheMap = true;
                                    }
                                } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                    if (mediaMounted && activity.isCachedFilePresent(item.filename)) {
                                        activity.audioCacheService.setCached(fromUri, true);
                                    } else {
                                        // downloaded file is missing
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    updatedCacheMap = true;
                                }
                                CacheItem.Status cacheState = item.status;
                                // QUEUED items restart their download when the policy allows and
                                // the item is downloadable. Stale PLAYING or STREAMING entries
                                // that are no longer the active track are set to STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.Status.QUEUED) {
                                    if (localAudioItem.isDownloadable() && !localAudioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(localAudioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.Status.PLAYING
                                        || cacheState == CacheItem.Status.STREAMING)
                                        && (!isCurrentPlaylist || !isActiveItem)) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STOPPED);
                                    updatedCacheMap = true;
                                }
                            }
                            // The active item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state it is left as
                            // it is. For example, while track 2 streams, track 2 becomes STREAMING
                            // and a stale PLAYING on track 1 becomes STOPPED.
                            if (isCurrentPlaylist && isActiveItem) {
                                CacheItem.Status activeState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activeState = CacheItem.Status.STREAMING;
                                    } else {
                                        activeState = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activeState = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(fromUri, activeState);
                                updatedCacheMap = true;
                            }
                        }
                    }
                } else {
                    // no AudioService object
                    int numItems = activity.playlist.size();
                    // Without the service, only the file checks run. Entries that match their
                    // files are skipped, so updatedCacheMap stays false for them.
                    for (int index = 0; index < numItems && !isCancelled(); index++) {
                        AudioItem localAudioItem = activity.playlist.getItem(index);
                        if (localAudioItem != null) {
                            String fromUri = localAudioItem.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                if (item.cached) {
                                    if (mediaMounted && activity.isCachedFilePresent(item.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(fromUri, false);
                                } else {
                                    if (item.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mediaMounted && activity.isCachedFilePresent(item.filename)) {
                                        activity.audioCacheService.setCached(fromUri, true);
                                    } else {
                                        // downloaded file is missing
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                }
                                updatedCacheMap = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for the raw AsyncTask's result type.
            return updatedCacheMap;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object updatedCacheObject) {
            Boolean updatedCacheMap = (Boolean) updatedCacheObject;
            // Runs on the main thread. The list is redrawn only when the sync was not cancelled,
            // something changed, and the list view still exists.
            if (!isCancelled() && updatedCacheMap && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
