/*
 * A started and bound service that owns one MediaPlayer at a time. onStartCommand turns the PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT actions into player calls. playTrack builds a new player for each
 * track and prepares it asynchronously, and onPrepared, onCompletion and onError carry on from
 * there. Every state change is mirrored into the held Playlist and broadcast. Playlists arrive
 * from a worker thread through the static playlistLoaded and playlistExpanded calls, which post to
 * the main thread, and a PLAY for an unloaded playlist waits for that.
 */
package com.valvoria.aishanahlaoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: bundled tracks from the assets, others from their file in the
 * download cache or else from their uri. Its state and position go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from setDataSource to onPrepared; Stopped is also the state before any track
     * has loaded.
     */
    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "com.valvoria.aishanahlaoffline.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * broadcast() adds the DEFAULT category to every one of these, so receivers filtering on it
     * match.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * The running service, for the playlist manager's static calls.
     */
    private static volatile AudioService instance;

    /**
     * The player chosen by the client; this service has one.
     */
    public int activePlayer;
    private Handler handler;
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    /**
     * Null whenever no track is loaded; a new player is made for each track and released before
     * the next.
     */
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    /**
     * When set, the next prepared track starts at the playlist's stored position.
     */
    private boolean resume;
    /**
     * A PLAY for a playlist this service doesn't hold, waiting for that playlist to load.
     */
    private Intent waitingPlayIntent;
    /**
     * The download cache, bound while this service runs.
     */
    private AudioCacheService audioCacheService;
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder's reference yields the cache service itself, so calls to it are direct.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheService = null;
        }
    };
    /**
     * The current track's file in the download cache, or "" while it plays from elsewhere.
     */
    private String cachedPath = "";

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Published here so the static playlist calls can reach this instance; onDestroy clears
        // it.
        instance = this;
        // BIND_AUTO_CREATE starts the cache service if needed. The connection fills
        // audioCacheService later, so it may still be null for the first track.
        bindService(new Intent("com.valvoria.aishanahlaoffline.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        unbindService(cacheServiceConnection);
        releasePlayer();
        // Cleared only if no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action is ignored. START_NOT_STICKY means the system won't
        // recreate the service with a null intent after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                player.pause();
                if (playlist != null) {
                    // The position is kept in the playlist so a later resume can start from there.
                    playlist.position = player.getCurrentPosition();
                }
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // At the first track, previous starts that track again.
            if (playlist != null) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When next reports no track, nothing changes and the current track keeps playing.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY for another playlist that says how to load it sends its load intent and waits. A
     * PLAY for the paused track resumes it; any other starts the track at TRACK_INDEX, or the
     * current track without one.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Only a request that names a playlist and gives a way to load it will wait; without a
        // load intent it plays from whatever playlist is held.
        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            waitingPlayIntent = intent;
            try {
                // The loaded playlist comes back through playlistLoaded or playlistExpanded, and
                // playlistReady then runs the saved intent.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                waitingPlayIntent = null;
                fail(getString(R.string.error_unable_to_play, playlistId));
            }
            return;
        }
        // -1 means no TRACK_INDEX was given. With a playlist held it becomes the current index;
        // otherwise playTrack gets -1 and reports an error naming track 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (playlist != null && index < 0) {
            index = playlist.getCurrentIndex();
        }
        // Only a paused player whose loaded item equals the requested one is restarted in place;
        // anything else rebuilds the player from the start of the track.
        if (state == State.Paused && playlist != null
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        // The old player goes first, so a failure below leaves no player behind.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            // index + 1 is the track number the user sees, so index 2 reads as 3.
            fail(getString(R.string.error_unable_to_play, String.valueOf(index + 1)));
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Looked up once per track; both the data source and isStreaming go by this value.
        cachedPath = item.isAsset() ? "" : getCachedPath(item.uri);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(item.getAssetPath(playlist.folder));
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    // MediaPlayer no longer needs the descriptor once setDataSource returns, so it
                    // is closed at once.
                    descriptor.close();
                }
            } else {
                player.setDataSource(cachedPath.length() > 0 ? cachedPath : item.uri);
            }
            // Clients hear of the new track before preparing starts, so their display changes
            // while it buffers.
            setState(State.Preparing);
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                    .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
            broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.error_unable_to_play, getNowPlayingText()));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A resume seeks to the saved position only if it is past 0. resume is then cleared, so
        // only the first prepared track seeks.
        if (resume && playlist.position > 0) {
            mediaPlayer.seekTo(playlist.position);
        }
        resume = false;
        mediaPlayer.start();
        setState(State.Playing);
    }

    /**
     * The playlist's repeat and shuffle modes choose what follows; without a next track playback
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Passing TRACK_FINISHED lets the playlist tell an automatic advance apart from a user's
        // NEXT.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_FINISHED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(getString(R.string.error_unable_to_play, getNowPlayingText()));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and start the next track.
        return true;
    }

    /**
     * Stops first, so the message is what the client shows last.
     */
    private void fail(String message) {
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /**
     * Ends the service with stopSelf; bound clients still keep it alive until they unbind.
     */
    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // Mirrored so the held playlist always carries the current state; setPlaylist does the
        // same for a new playlist.
        if (playlist != null) {
            playlist.state = newState;
        }
        // The player type rides along with each state broadcast.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, activePlayer));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    static void playlistLoaded(Playlist loaded) {
        post(loaded, false);
    }

    static void playlistExpanded(Playlist expanded) {
        post(expanded, true);
    }

    /**
     * The manager calls from its worker thread; the playlist is taken on the main thread.
     */
    private static void post(final Playlist newPlaylist, final boolean expanded) {
        // Read once, so an onDestroy that clears the field can't turn it null between the check
        // and the use.
        final AudioService service = instance;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistReady(newPlaylist, expanded);
                }
            });
        }
    }

    /**
     * Runs a PLAY that waits for this playlist. An expanded copy of the playlist this service
     * holds replaces it while no track is loaded.
     */
    private void playlistReady(Playlist newPlaylist, boolean expanded) {
        // A waiting PLAY wins: its playlist replaces the held one even mid-track, and the request
        // runs again. It now matches playlist.id, so it doesn't wait a second time.
        if (waitingPlayIntent != null
                && ObjectUtils.equals(newPlaylist.id, waitingPlayIntent.getStringExtra(EXTRA_PLAYLIST_ID))) {
            Intent intent = waitingPlayIntent;
            waitingPlayIntent = null;
            setPlaylist(newPlaylist);
            play(intent);
        } else if (expanded && newPlaylist.isSamePlaylist(playlist) && !hasTrack()) {
            setPlaylist(newPlaylist);
        }
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (newPlaylist != null) {
            // The new playlist takes over the service's state, so the two agree at once.
            newPlaylist.state = state;
        }
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public boolean hasTrack() {
        // Preparing doesn't count, since position and duration can't be asked of an unprepared
        // player.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    /**
     * -1 without a track.
     */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * -1 without a track.
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while playing a track from its uri rather than from the app's assets or the download
     * cache.
     */
    public boolean isStreaming() {
        // An asset or a cached file plays locally; only a non-asset item with no cache path
        // streams, and only while Playing.
        return isPlaying() && currentItem != null && !currentItem.isAsset() && cachedPath.length() == 0;
    }

    /**
     * The uri's file when the download cache holds it and it is still on storage, else "".
     */
    private String getCachedPath(String uri) {
        // Copied because the connection can set the field to null at any time. Before the bind
        // completes it is null, and every non-asset track plays from its uri.
        AudioCacheService cache = audioCacheService;
        if (cache != null && cache.isItemCached(uri)) {
            String path = cache.getItemPath(uri);
            // An entry marked cached is used only if its file is still on storage; otherwise the
            // track plays from its uri.
            if (path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return "";
    }

    /**
     * The title of the loaded track, its uri when it has none, or "".
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        // Only a loaded track is seeked and announced, but the position is stored in the playlist
        // either way, so a later resume starts there.
        if (hasTrack()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
        if (playlist != null) {
            playlist.position = position;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these report OFF and SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * These getters let clients build intents without using the constants directly.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
