/*
 * Keeps an in-memory map of cached audio files, keyed by source URI and tied to a named cache
 * file. It coordinates separate services that download files, load a map from storage, save it,
 * and record downloads into cache files that are not currently open. Requests arrive as start
 * intents or as direct calls through the binder. Each worker reports back through local
 * broadcasts, which the nested receivers turn into status changes on the map and into this
 * service's own AudioCache broadcasts. A static registry shares maps by file name. Running
 * downloads are counted to hold a foreground notification, and when that count drains the map is
 * saved if it changed since the last completed save.
 */
package com.valvoria.aishanahlaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }
    /**
     * Static, so it outlives any one service instance: a map stays reachable by cache file name
     * through getCache after this service drops its own reference. It is created on the first
     * registration and never reset here.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Every receiver registers on this manager, and every announcement goes out through it, so
     * both stay within this process. It is set in onCreate before any receiver is registered.
     */
    LocalBroadcastManager cacheBroadcaster;
    /**
     * Source URIs of downloads that were started or reported as downloading and still await a
     * terminal event. It is created lazily and set back to null whenever it empties, so every
     * reader checks for null first.
     */
    private Set<String> pendingKeys;
    /**
     * Number of downloads holding the foreground notification. startForegroundNotification raises
     * it, each terminal event that counts as primary lowers it, and it is clamped at zero. When it
     * reaches zero the map is saved if it changed, and the notification is removed.
     */
    private int activeDownloads;
    /**
     * Name of the cache file the in-memory map belongs to, or empty when there is none. It is the
     * fallback name for save and load requests, and it is stamped on each download so later events
     * can be matched back to it.
     */
    String currentFileName = "";
    /**
     * When the SAVED broadcast arrives, lastSaveTime takes saveStartTime, the time that save was
     * started. Changes made while a save is in flight therefore still count as unsaved.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Time of the last status change, load or merge. hasPendingChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * A cache file to load once the save in flight ends. Every saver outcome loads it and clears
     * it, and loadCache clears it when it starts loading that same name itself.
     */
    private String pendingFileName = "";
    /**
     * Optional extra receiver of status changes, called after the STATUS_CHANGE broadcast whenever
     * it is non-null.
     */
    private StatusCallback listener;
    /**
     * Name whose save is in flight, or empty. While it is set, startSaver drops a second save of
     * the same name, and saver broadcasts for any other name are ignored.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name whose load is in flight, or empty. loadCache skips a repeated request for it, and
     * outcomes from the loader are matched against it.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so the download start and later progress
     * updates edit one shared notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Sent to the downloader as the Accept header value for every download.
     */
    private static final String MIME_TYPE_AUDIO = "audio/*";
    private static final String AUDIO_CACHE_PREFIX = "AudioCacheService";
    /**
     * Prefix of the SharedPreferences boolean keys that mark a cache file as not found. For
     * example, the file name a.cache gives the key notfound_a.cache.
     */
    private static final String AUDIO_CACHE_NOTFOUND_PREFIX = "notfound_";
    @Override
    public void onCreate() {
        super.onCreate();
        // The receivers below register on this manager, so they only see broadcasts sent within
        // this process.
        this.cacheBroadcaster = LocalBroadcastManager
                .getInstance(AudioCacheService.this);
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id must match the one given to
        // the builder in getNotificationBuilder, because on O and later a notification posted to
        // an unknown channel is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(
                            R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, no badge, no lights, no vibration and hidden on the lock screen keep
            // the download progress notification quiet.
            channel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already builds a map at construction. Here a fresh map replaces a
        // null one or one equal to the EMPTY constant.
        if ((cacheMap == null) ||
                (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), cacheCallback);
        }
        // The status callback can't be given in the field initializer: statusListener is declared
        // after cacheMap, so it is still null when that initializer runs. It is attached here
        // instead.
        cacheMap.statusCallback = statusListener;
        // Each null check keeps a receiver from being registered twice. onDestroy unregisters and
        // nulls each receiver, which restores the state these checks expect.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valvoria.aishanahlaoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.valvoria.aishanahlaoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.valvoria.aishanahlaoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.valvoria.aishanahlaoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.valvoria.aishanahlaoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                cacheBroadcaster.registerReceiver(downloaderReceiver,
                        filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valvoria.aishanahlaoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.valvoria.aishanahlaoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.valvoria.aishanahlaoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                cacheBroadcaster.registerReceiver(saverReceiver,
                        filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valvoria.aishanahlaoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.valvoria.aishanahlaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.valvoria.aishanahlaoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.valvoria.aishanahlaoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                cacheBroadcaster.registerReceiver(loaderReceiver,
                        filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valvoria.aishanahlaoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.valvoria.aishanahlaoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.valvoria.aishanahlaoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                cacheBroadcaster.registerReceiver(updaterReceiver,
                        filter);
            }
        }
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so no worker broadcast reaches this
        // instance while it is being torn down.
        if (downloaderReceiver != null) {
            cacheBroadcaster.unregisterReceiver(
                    downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            cacheBroadcaster.unregisterReceiver(
                    saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here lets the saveIfChanged call below start a save even if
            // a save of the same name was still marked as in flight.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            cacheBroadcaster.unregisterReceiver(
                    loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            cacheBroadcaster.unregisterReceiver(
                    updaterReceiver);
            updaterReceiver = null;
        }
        // startSaver registers the map under its file name, so the map stays reachable through
        // getCache after cacheMap is set to null below.
        saveIfChanged();
        if (cacheMap != null) {
            // The registered map can outlive this instance, so its callbacks are detached to stop
            // it from calling into a destroyed service.
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags,
            int startId) {
        // Dispatches on the action, which callers must always set. START and SET_ITEM do nothing
        // beyond making sure the service is running.
        String action = intent.getAction();
        if (action.equals(
                "com.valvoria.aishanahlaoffline.AudioCache.action.START"))  {
        } else if (action.equals(
                "com.valvoria.aishanahlaoffline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra(
                    "com.valvoria.aishanahlaoffline.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache file. If that is empty
            // too, the name stays null or empty and startSaver ignores the request.
            if ((fileName == null) || (fileName.length() == 0)) {
                if (!(currentFileName == null) &&
                        (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
            }
            // Without ONLY_IF_CHANGED the map is saved unconditionally. With it, the map is saved
            // only when a change happened after the last completed save started.
            if (!intent.getBooleanExtra(
                    "com.valvoria.aishanahlaoffline.extra.ONLY_IF_CHANGED", false)) {
                saveCache(fileName);
            } else if (hasPendingChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals(
                "com.valvoria.aishanahlaoffline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra(
                    "com.valvoria.aishanahlaoffline.extra.FILENAME");
            // Same fallback as for saving. loadCache ignores a name that is still null or empty.
            if (((fileName == null) ||
                    (fileName.length() == 0)) &&
                    ((currentFileName != null) &&
                    (currentFileName.length() > 0))) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals(
                "com.valvoria.aishanahlaoffline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals(
                "com.valvoria.aishanahlaoffline.AudioCache.action.DOWNLOAD")) {
            // FROM_URI is the source URI and also the key of the entry in the map.
            String key = intent.getStringExtra(
                    "com.valvoria.aishanahlaoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.valvoria.aishanahlaoffline.extra.OVERWRITE",
                    false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.valvoria.aishanahlaoffline.extra.AUTOPLAY",
                    false);
            // The extra must be a PendingIntent or absent, because it is read as one.
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.valvoria.aishanahlaoffline.extra.AUTOPLAY_INTENT");
            // The boolean result is not used here; the outcome reaches clients through broadcasts.
            downloadAudio(key, overwrite, autoplay,
                    autoplayIntent);
        } else if (action.equals(
                "com.valvoria.aishanahlaoffline.AudioCache.action.DELETE")) {
            // Only entries marked cached are affected, and the results come back as DELETED or
            // ERROR broadcasts.
            deleteAudio(intent.getStringExtra(
                    "com.valvoria.aishanahlaoffline.extra.FROM_URI"));
        }
        // With START_NOT_STICKY the system does not recreate a killed service just to deliver a
        // null intent, so onStartCommand is not handed one.
        return START_NOT_STICKY;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built from this instance. Bound clients use it to
        // call the public methods directly.
        return new ServiceBinder<>(AudioCacheService.this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }
    /**
     * Each call counts one more download. startForeground with the same id only replaces the
     * notification, so the counter, not the notification, tracks how many downloads are
     * outstanding.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification,
                notification);
    }
    /**
     * Receives the outcome of file deletions made by a map: success becomes a DELETED broadcast,
     * and failure becomes an ERROR broadcast naming the path. It must stay declared before
     * cacheMap, because field initializers run in textual order and cacheMap's initializer reads
     * it.
     */
    private AudioCacheMap.DeleteCallback cacheCallback =
            new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String fromUri,
                String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri,
                        getString(R.string.unable_to_delete_file,
                        toPath));
            }
        }
    };
    /**
     * switchCache, mergeAndDelete and onCreate replace this map, and unloadCache and onDestroy set
     * it to null. The public accessors therefore check it before use.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), cacheCallback);
    /**
     * A change in any map wired to this listener updates lastChangeTime, so a later saveIfChanged
     * writes the map. The change is then announced as a STATUS_CHANGE broadcast and passed to
     * listener when one is set.
     */
    private StatusCallback statusListener =
            new StatusCallback() {
        @Override
        public final void onStatusChanged(String fromUri,
                CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(status, fromUri);
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };
    /**
     * A null or empty name is ignored, and a null cache removes the entry for the name instead of
     * storing it. For example, registerCache("a.cache", null) drops the map registered for
     * a.cache.
     */
    public static void registerCache(final String fileName,
            AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String,
                        AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(fileName, cache);
                } else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }
    /**
     * Reads the marker written by markNotFound. fileName must not be null; an empty name returns
     * false without touching preferences.
     */
    static boolean hasNotFoundMarker(final Context context,
            String fileName) {
        boolean result = false;
        int len = fileName.length();
        if (len > 0) {
            SharedPreferences preferences = context.getSharedPreferences(
                    AUDIO_CACHE_PREFIX, Context.MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean(AUDIO_CACHE_NOTFOUND_PREFIX +
                        fileName, false);
            }
        }
        return result;
    }
    /**
     * Starts the saver as a foreground service and passes it only the file name. The map itself is
     * reachable through the static registry, where it is placed just before. A second request for
     * a name already being saved is dropped until a saver outcome clears savingFileName.
     */
    private void startSaver(final String fileName,
            final AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if ((cache != null) && (!fileName.equals(savingFileName))) {
                Intent intent = new Intent(this,
                        AudioCacheSaver.class);
                registerCache(fileName, cache);
                intent.putExtra(
                        "com.valvoria.aishanahlaoffline.extra.FILENAME",
                        fileName);
                savingFileName = fileName;
                saveStartTime = System.currentTimeMillis();
                // On Android O and later, startForegroundService lets a service be started from
                // the background, and the started service must then call startForeground itself
                // within the system's time limit.
                ContextCompat.startForegroundService(this,
                        intent);
            }
        }
    }
    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(fileName);
            }
        }
        return null;
    }
    /**
     * Writes a true flag under the key built from the notfound_ prefix. apply() stores it in the
     * background without blocking the caller.
     */
    private static void markNotFound(final Context context,
            String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences(
                    AUDIO_CACHE_PREFIX, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor =
                        preferences.edit();
                if (editor != null) {
                    String key = AUDIO_CACHE_NOTFOUND_PREFIX +
                            fileName;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Used when the loader reports a file loaded for merging. It takes the map registered under
     * fileName, merges the current map into it through mergeFrom, and adopts it as the current map
     * under currentFileName. The stored file for fileName is then deleted, marked not found and
     * dropped from the registry. It returns false, changing nothing, when fileName is empty,
     * equals the current file, or has no registered map.
     */
    private boolean mergeAndDelete(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (!fileName.equals(currentFileName)) {
                AudioCacheMap mergeCache =
                        getCache(fileName);
                if (mergeCache != null) {
                    if (mergeCache != null) {
                        // The adopted map must report deletions and status changes to this
                        // service, like a map this service created.
                        mergeCache.deleteCallback =
                                cacheCallback;
                        mergeCache.statusCallback =
                                statusListener;
                        // Merging a map into itself is skipped.
                        if (mergeCache != cacheMap) {
                            if (cacheMap != null) {
                                mergeCache.mergeFrom(
                                        cacheMap);
                            }
                        }
                        cacheMap = mergeCache;
                        // The merged map is registered under the current name, not under fileName,
                        // because it now stands for the current cache file.
                        registerCache(currentFileName,
                                cacheMap);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The result of the deletion is ignored by the empty callback.
                    File file = getFileStreamPath(fileName);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        FileDeleter deleter = new FileDeleter(
                                new FileDeleter.Callback() {
                            @Override
                            public final void onResult(boolean deleted) {
                            }
                        });
                        deleter.execute(path);
                    }
                    // The marker is set whether or not a file existed, so hasNotFoundMarker
                    // returns true for this name from now on.
                    markNotFound(AudioCacheService.this,
                            fileName);
                    if ((fileName != null) &&
                            (fileName.length() > 0)) {
                        if (cacheRegistry != null) {
                            cacheRegistry.remove(fileName);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Starts a save of the current map only if a change came after the last completed save began.
     * startSaver also ignores an empty current name.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }
    /**
     * Tells listeners that no download was started because the file is already stored at toPath.
     */
    private void broadcastAlreadyCached(String fromUri,
            String toPath) {
        Intent intent = new Intent();
        intent.setAction(
                "com.valvoria.aishanahlaoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.valvoria.aishanahlaoffline.extra.FROM_URI", fromUri);
        intent.putExtra(
                "com.valvoria.aishanahlaoffline.extra.TO_PATH", toPath);
        cacheBroadcaster.sendBroadcast(intent);
    }
    /**
     * Example: a change at 2000 ms after a save that started at 1500 ms gives 2000 > 1500, so a
     * save is pending. Equal times count as saved.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * The channel id matches the channel created in onCreate. The notification is ongoing, so the
     * user can't dismiss it while downloads run, and alert-once keeps progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(
                            getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(
                            android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Keeps the text after the last forward slash, or after the last backslash only when there is
     * no slash. For example, /data/a/song.mp3 gives song.mp3, C:\a\b.mp3 gives b.mp3, and a/b\c
     * gives b\c. null gives an empty string.
     */
    static String getBaseName(String path) {
        if (path == null) {
            return "";
        }
        int idx = path.lastIndexOf('/');
        if (idx < 0) {
            idx = path.lastIndexOf('\\');
        }
        if (idx >= 0) {
            path = path.substring(idx + 1);
        }
        return path;
    }
    /**
     * ArraySet ignores a key already present, so a URI added both at start and at DOWNLOADING is
     * held only once.
     */
    private void addPendingKey(String key) {
        if (pendingKeys == null) {
            pendingKeys = new ArraySet<String>();
        }
        pendingKeys.add(key);
    }
    /**
     * status must not be null, because receivers get its enum name in the STATUS extra.
     */
    final void broadcastStatusChange(
            CacheItem.Status status, String fromUri) {
        Intent intent = new Intent();
        intent.setAction(
                "com.valvoria.aishanahlaoffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.valvoria.aishanahlaoffline.extra.STATUS",
                status.name());
        intent.putExtra(
                "com.valvoria.aishanahlaoffline.extra.FILE", fromUri);
        cacheBroadcaster.sendBroadcast(intent);
    }
    /**
     * Saves the current map under the given name, which need not be currentFileName.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }
    /**
     * Each of these setters does nothing while no map is loaded.
     */
    public final void setItemPosition(String fromUri,
            int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(fromUri, position);
        }
    }
    public final void setItemStatusAt(String fromUri,
            int position, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatusAt(fromUri, position, status);
        }
    }
    public final void setItemStatus(String fromUri,
            CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }
    /**
     * Sent for downloads finished in the current map, and also after the updater records a
     * download into another cache file.
     */
    final void broadcastDownloaded(String fromUri,
            String toPath) {
        Intent intent = new Intent();
        intent.setAction(
                "com.valvoria.aishanahlaoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.valvoria.aishanahlaoffline.extra.FROM_URI", fromUri);
        intent.putExtra(
                "com.valvoria.aishanahlaoffline.extra.TO_PATH", toPath);
        cacheBroadcaster.sendBroadcast(intent);
    }
    /**
     * Makes fileName current. If a map is registered under that name, it is adopted and wired to
     * this service, and with merge it first takes in the map being left. Otherwise a fresh empty
     * map is registered and the loader is started for the name.
     */
    final void switchCache(String fileName, boolean merge) {
        AudioCacheMap mergeCache = getCache(fileName);
        if (mergeCache == null) {
            cacheMap = new AudioCacheMap(
                    getDefaultCapacity(), cacheCallback);
            cacheMap.statusCallback = statusListener;
            registerCache(fileName, cacheMap);
            // The loader's LOADED reply for the current name comes back into switchCache with
            // merge on, which adopts whatever map is registered by then.
            loadCache(fileName);
        } else {
            mergeCache.deleteCallback = cacheCallback;
            mergeCache.statusCallback = statusListener;
            // Without merge, the map being left is simply no longer used here.
            if (merge) {
                if ((cacheMap != null) &&
                        (mergeCache != cacheMap)) {
                    mergeCache.mergeFrom(cacheMap);
                }
            }
            cacheMap = mergeCache;
        }
        // Set last, after any loader start, in both branches.
        currentFileName = fileName;
    }
    /**
     * Returns true when the URI is already pending, already stored, or a download was started. It
     * returns false when no map is loaded, the URI is empty, or caching is disabled.
     */
    public final boolean downloadAudio(String fromUri,
            boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent) {
        // A URI already awaiting its download is not started twice, and the caller still gets
        // true.
        if (isPending(fromUri)) {
            return true;
        }
        if ((cacheMap != null) && (fromUri != null) &&
                (fromUri.length() > 0)) {
            // overwrite only decides whether this shortcut is tried: an entry marked cached whose
            // file still exists is reported as already cached instead of being downloaded again. A
            // cached entry whose file has gone falls through to a fresh download.
            if (!overwrite) {
                if (cacheMap.isCached(fromUri)) {
                    String path = cacheMap.getPath(fromUri);
                    if ((new File(path)).exists()) {
                        cacheMap.setStatus(fromUri,
                                CacheItem.Status.READY);
                        broadcastAlreadyCached(fromUri, path);
                        return true;
                    }
                }
            }
            // With caching disabled nothing is queued and the method returns false.
            if (CacheSettings.isEnabled()) {
                cacheMap.setStatus(fromUri,
                        CacheItem.Status.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();
                // The target directory is created just above. A file name is chosen for the URI
                // and stored on its entry before getPath is read below for TO_PATH.
                String fileName = cacheMap.createFileName(fromUri);
                cacheMap.setFileName(fromUri, fileName);
                Intent intent = new Intent(
                        this, FileDownloader.class);
                intent.putExtra(
                        "com.valvoria.aishanahlaoffline.extra.FROM_URI",
                        fromUri);
                intent.putExtra(
                        "com.valvoria.aishanahlaoffline.extra.TO_PATH",
                        cacheMap.getPath(fromUri));
                intent.putExtra(
                        "com.valvoria.aishanahlaoffline.extra.ACCEPT_HEADER",
                        MIME_TYPE_AUDIO);
                intent.putExtra(
                        "com.valvoria.aishanahlaoffline.extra.AUTOPLAY",
                        autoplay);
                // Tags the download with the current cache file name. On each event the receiver
                // compares it with currentFileName to decide whether the download belongs to the
                // map now in memory or must be passed to the updater.
                intent.putExtra(
                        "com.valvoria.aishanahlaoffline.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                intent.putExtra(
                        "com.valvoria.aishanahlaoffline.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(
                            "com.valvoria.aishanahlaoffline.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }
                // The downloader is always told not to overwrite. The overwrite argument only
                // affects the shortcut above.
                intent.putExtra(
                        "com.valvoria.aishanahlaoffline.extra.OVERWRITE",
                        false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.valvoria.aishanahlaoffline.extra.UNACCEPTABLE_MIME_TYPES",
                        mimeTypes);
                // Counted only here, where a download starts, so that each count meets the
                // terminal event that releases it.
                Notification notification = getNotificationBuilder()
                        .setContentText("").build();
                // The notification and the counter go up before the downloader is started. The URI
                // becomes pending right after, so a repeated request for it returns early.
                startForegroundNotification(notification);
                startService(intent);
                addPendingKey(fromUri);
                return true;
            }
        }
        return false;
    }
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }
    /**
     * Starts the loader for a non-empty name unless that same name is already loading. The loader
     * answers through AudioCacheLoaderReceiver.
     */
    final void loadCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this,
                        AudioCacheLoader.class);
                intent.putExtra(
                        "com.valvoria.aishanahlaoffline.extra.FILENAME",
                        fileName);
                loadingFileName = fileName;
                startService(intent);
                // If the deferred name is the one now loading, the deferral is dropped so a saver
                // outcome does not load it a second time.
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }
    final void broadcastDeleted(String fromUri,
            String toPath) {
        Intent intent = new Intent();
        intent.setAction(
                "com.valvoria.aishanahlaoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.valvoria.aishanahlaoffline.extra.FROM_URI", fromUri);
        intent.putExtra(
                "com.valvoria.aishanahlaoffline.extra.TO_PATH", toPath);
        cacheBroadcaster.sendBroadcast(intent);
    }
    public final void setItemKeep(String fromUri,
            boolean keep) {
        if (cacheMap != null) {
            cacheMap.setKeep(fromUri, keep);
        }
    }
    /**
     * cached tells that the item's file was found on storage, unlike keep, which pins it.
     */
    public final void setCached(String fromUri,
            boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, cached);
        }
    }
    /**
     * Drops the current map when fileName is the current file. The registry keeps it for the
     * saver that may have just been started.
     */
    final void unloadCache(String fileName) {
        if ((fileName != null) && fileName.equals(currentFileName)) {
            cacheMap = null;
            currentFileName = "";
        }
    }
    /**
     * Generic error with an empty FILE extra, used when there is no message or when the failure
     * belongs to a cache file rather than to a URI.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(
                "com.valvoria.aishanahlaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.valvoria.aishanahlaoffline.extra.FILE", "");
        cacheBroadcaster.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String fromUri,
            String message) {
        Intent intent = new Intent();
        intent.setAction(
                "com.valvoria.aishanahlaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.valvoria.aishanahlaoffline.extra.ERROR_MESSAGE",
                message);
        intent.putExtra(
                "com.valvoria.aishanahlaoffline.extra.FILE", fromUri);
        cacheBroadcaster.sendBroadcast(intent);
    }
    /**
     * Safe to call with a null URI or before any key was added; both give false.
     */
    final boolean isPending(String fromUri) {
        if (pendingKeys != null) {
            if ((fromUri != null) &&
                    pendingKeys.contains(fromUri)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Download with the cached-file shortcut allowed and no autoplay.
     */
    public final boolean download(String fromUri) {
        return downloadAudio(fromUri, false, false, null);
    }
    /**
     * Deletes the stored file of a cached entry. It returns true for any cached entry, even when
     * its path is empty and nothing is done, and false when no map is loaded, the URI is empty,
     * caching is disabled or the entry isn't cached.
     */
    public final boolean deleteAudio(final String fromUri) {
        if (cacheMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                if (CacheSettings.isEnabled()) {
                    if ((cacheMap != null) &&
                            cacheMap.isCached(fromUri)) {
                        final String path =
                                cacheMap.getPath(fromUri);
                        if ((path != null) &&
                                (path.length() > 0)) {
                            // A missing file needs no deletion: the entry is unpinned and set to
                            // READY, and no DELETED broadcast is sent.
                            if ((new File(path)).exists()) {
                                FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                                    @Override
                                    public final void onResult(boolean deleted) {
                                        // On success the entry is unpinned and reset to READY, the
                                        // same state as an entry whose file was never there.
                                        if (deleted) {
                                            cacheMap.setKeep(fromUri, false);
                                            cacheMap.setStatus(fromUri,
                                                    CacheItem.Status.READY);
                                            broadcastDeleted(fromUri, path);
                                        } else {
                                            broadcastErrorMessage(fromUri,
                                                    getString(R.string.unable_to_delete_file,
                                                    path));
                                        }
                                    }
                                });
                                deleter.execute(path);
                            } else {
                                cacheMap.setKeep(fromUri, false);
                                cacheMap.setStatus(fromUri,
                                        CacheItem.Status.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Returns CacheItem.empty() while no map is loaded, so callers always get an item.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }
    public final boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(fromUri);
        }
        return false;
    }
    public final boolean isItemCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }
    public final String getItemPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }
    public final String getItemFileName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fromUri);
        }
        return "";
    }
    /**
     * Announces that the given cache file was loaded or merged into the current map.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(
                "com.valvoria.aishanahlaoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.valvoria.aishanahlaoffline.extra.FILENAME",
                fileName);
        cacheBroadcaster.sendBroadcast(intent);
    }
    /**
     * Announces that a save or load of the given cache file was cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(
                "com.valvoria.aishanahlaoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.valvoria.aishanahlaoffline.extra.FILENAME",
                fileName);
        cacheBroadcaster.sendBroadcast(intent);
    }
    /**
     * Turns the downloader's events into entry status changes, notification progress and
     * AudioCache broadcasts. An event for another cache file still updates the current map when
     * the URI has an entry there. A finished download tagged with another cache file is also
     * passed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean current = false;
            String fileName = intent.getStringExtra(
                    "com.valvoria.aishanahlaoffline.extra.AUDIO_CACHE_FILENAME");
            // current is true when the download was started while the same cache file was current.
            if ((fileName != null) && fileName.equals(currentFileName)) {
                current = true;
            }
            if ("com.valvoria.aishanahlaoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.valvoria.aishanahlaoffline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Events for another cache file are still applied when the URI also has an
                    // entry in the current map.
                    if (current || cacheMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra(
                                "com.valvoria.aishanahlaoffline.extra.TO_PATH");
                        cacheMap.setStatus(fromUri,
                                CacheItem.Status.DOWNLOADING);
                        // A download seen here becomes pending even if it was started elsewhere,
                        // so a later request for it returns early.
                        addPendingKey(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(
                                "com.valvoria.aishanahlaoffline.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(
                                "com.valvoria.aishanahlaoffline.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra(
                                "com.valvoria.aishanahlaoffline.extra.TO_PATH", toPath);
                        cacheBroadcaster.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.valvoria.aishanahlaoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean primary = false;
                String fromUri = intent.getStringExtra(
                        "com.valvoria.aishanahlaoffline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || cacheMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra(
                                "com.valvoria.aishanahlaoffline.extra.TO_PATH");
                        // The finished item is marked keep and set to DOWNLOADED before clients
                        // hear of it.
                        cacheMap.setKeep(fromUri, true);
                        cacheMap.setStatus(fromUri,
                                CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra(
                                "com.valvoria.aishanahlaoffline.extra.AUTOPLAY",
                                false)) {
                            // A cancelled PendingIntent is ignored, and the download still
                            // completes normally.
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.valvoria.aishanahlaoffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cancelledException) {
                                }
                            }
                        }
                        // Only downloads for the current file, or ones still pending, release the
                        // counter. isPending must be read before the key is removed just below.
                        if (current || isPending(fromUri)) {
                            primary = true;
                        }
                        if (pendingKeys != null) {
                            pendingKeys.remove(fromUri);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (primary) {
                            --activeDownloads;
                            // Clamping stops surplus terminal events from driving the counter
                            // negative. For example, with 1 active download and two terminal
                            // events, it goes to 0, then to -1, which is reset to 0.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // Passing true also removes the notification as the service leaves
                                // the foreground.
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the download was tagged with another cache file, even when the
                    // URI was also handled above.
                    if (!current) {
                        // The download belongs to another cache file: let the updater record it there
                        String operation = "com.valvoria.aishanahlaoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
                        String toPath = intent.getStringExtra("com.valvoria.aishanahlaoffline.extra.TO_PATH");
                        String key = intent.getStringExtra("com.valvoria.aishanahlaoffline.extra.FROM_URI");
                        if ((fileName != null) && !fileName.isEmpty()) {
                            if ((key != null) && !key.isEmpty()) {
                                if ((toPath != null) && !toPath.isEmpty()) {
                                    // An explicit intent for the updater with the SET_DOWNLOADED
                                    // action. All extras from the downloader are copied first,
                                    // then the file name, key and path are set under the updater's
                                    // own extra names.
                                    Intent updateIntent = new Intent(operation,
                                            null, getApplicationContext(),
                                            AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updateIntent.putExtras(intent.getExtras());
                                    }
                                    updateIntent.putExtra(
                                            "com.valvoria.aishanahlaoffline.extra.AUDIO_CACHE_FILENAME",
                                            fileName);
                                    updateIntent.putExtra(
                                            "com.valvoria.aishanahlaoffline.extra.KEY",
                                            key);
                                    updateIntent.putExtra(
                                            "com.valvoria.aishanahlaoffline.extra.PATH",
                                            toPath);
                                    // Started as a foreground service, as the saver is. Its
                                    // outcome returns through AudioCacheUpdaterReceiver.
                                    ContextCompat.startForegroundService(AudioCacheService.this,
                                            updateIntent);
                                }
                            }
                        }
                    }
                }
            }
            if ("com.valvoria.aishanahlaoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.valvoria.aishanahlaoffline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || cacheMap.hasEntry(fromUri)) {
                        // Byte counts default to 0 when absent. For example, 524288 of 1048576
                        // bytes draws a half-full bar, with the file's base name as the text.
                        long progress = intent.getLongExtra(
                                "com.valvoria.aishanahlaoffline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra(
                                "com.valvoria.aishanahlaoffline.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(
                                "com.valvoria.aishanahlaoffline.extra.TO_PATH");
                        String baseName = "";
                        if (toPath != null) {
                            baseName = getBaseName(toPath);
                        }
                        NotificationCompat.Builder builder =
                                getNotificationBuilder()
                                .setContentText(baseName)
                                .setProgress((int) total,
                                (int) progress, false);
                        Notification notification = builder.build();
                        // Posting with the foreground notification's id updates that same
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }
            }
            // Same release steps as DOWNLOADED, but no broadcast is sent here beyond what the
            // status change produces.
            if ("com.valvoria.aishanahlaoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.valvoria.aishanahlaoffline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || cacheMap.hasEntry(fromUri)) {
                        cacheMap.setStatus(fromUri,
                                CacheItem.Status.CANCELLED);
                        if (current || isPending(fromUri)) {
                            if (pendingKeys != null) {
                                pendingKeys.remove(fromUri);
                                if (pendingKeys.isEmpty()) {
                                    pendingKeys = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.valvoria.aishanahlaoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.valvoria.aishanahlaoffline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || cacheMap.hasEntry(fromUri)) {
                        cacheMap.setStatus(fromUri,
                                CacheItem.Status.ERROR);
                        String message = intent.getStringExtra(
                                "com.valvoria.aishanahlaoffline.extra.ERROR_MESSAGE");
                        // The downloader's message is passed on when present; otherwise a generic
                        // ERROR with an empty FILE is sent.
                        if ((message != null) && (message.length() > 0)) {
                            broadcastErrorMessage(fromUri, message);
                        } else {
                            broadcastError();
                        }
                        if (current || isPending(fromUri)) {
                            if (pendingKeys != null) {
                                pendingKeys.remove(fromUri);
                                if (pendingKeys.isEmpty()) {
                                    pendingKeys = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Matches saver outcomes against savingFileName. Every outcome clears it so the next save of
     * that name can start, and then loads a deferred cache file if one was queued.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvoria.aishanahlaoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.valvoria.aishanahlaoffline.extra.FILENAME");
                if ((fileName != null) && fileName.equals(
                        savingFileName)) {
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(
                            "com.valvoria.aishanahlaoffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(
                            "com.valvoria.aishanahlaoffline.extra.FILENAME", fileName);
                    cacheBroadcaster.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if ((pendingFileName != null) &&
                            (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
            // pending and the next saveIfChanged tries again.
            if ("com.valvoria.aishanahlaoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.valvoria.aishanahlaoffline.extra.FILENAME");
                if ((fileName != null) && fileName.equals(
                        savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((pendingFileName != null) &&
                            (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.valvoria.aishanahlaoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.valvoria.aishanahlaoffline.extra.FILENAME");
                if ((fileName != null) && fileName.equals(
                        savingFileName)) {
                    // A failed save also leaves lastSaveTime unchanged, and it is reported with
                    // the generic ERROR broadcast.
                    broadcastError();
                    savingFileName = "";
                    if ((pendingFileName != null) &&
                            (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * MERGE_AND_DELETE marks loads whose file is folded into the current cache and then removed.
     * Other loads are applied only when their file is still current, so a load overtaken by a
     * switch to another file is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvoria.aishanahlaoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.valvoria.aishanahlaoffline.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (intent.getBooleanExtra(
                            "com.valvoria.aishanahlaoffline.extra.MERGE_AND_DELETE",
                            false)) {
                        // lastChangeTime is bumped so the merged map counts as unsaved and the
                        // next saveIfChanged writes it. loadingFileName is left as it is in this
                        // branch.
                        if (mergeAndDelete(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Adopts the map now registered for this name, which takes in the
                        // in-memory map through mergeFrom.
                        switchCache(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // A load counts as a change, so the adopted map is written by the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            if ("com.valvoria.aishanahlaoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.valvoria.aishanahlaoffline.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            if ("com.valvoria.aishanahlaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.valvoria.aishanahlaoffline.extra.FILENAME");
                if (intent.getBooleanExtra(
                        "com.valvoria.aishanahlaoffline.extra.MERGE_AND_DELETE",
                        false)) {
                    // A merge source that does not exist is marked, so hasNotFoundMarker reports
                    // it later. No error is broadcast for it.
                    markNotFound(AudioCacheService.this,
                            fileName);
                } else {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.valvoria.aishanahlaoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.valvoria.aishanahlaoffline.extra.FILENAME");
                // Errors on merge loads are dropped silently; only the non-merge load being
                // awaited is reported.
                boolean merge = intent.getBooleanExtra(
                        "com.valvoria.aishanahlaoffline.extra.MERGE_AND_DELETE",
                        false);
                if (!merge) {
                    if((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles outcomes for downloads recorded into another cache file. A terminal event releases
     * the counter only if its key is still pending, so a key already released by the downloader
     * receiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvoria.aishanahlaoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(
                        "com.valvoria.aishanahlaoffline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra(
                            "com.valvoria.aishanahlaoffline.extra.PATH");
                    if (intent.getBooleanExtra(
                            "com.valvoria.aishanahlaoffline.extra.AUTOPLAY",
                            false)) {
                        // Autoplay fires here only when the updater's reply carries AUTOPLAY and a
                        // PendingIntent.
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.valvoria.aishanahlaoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cancelledException) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Not pending: the counter was already released, so only the DOWNLOADED
                        // broadcast is sent.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.valvoria.aishanahlaoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(
                        "com.valvoria.aishanahlaoffline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }

                        // Cancellation only releases the counter; nothing is broadcast for it.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.valvoria.aishanahlaoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(
                        "com.valvoria.aishanahlaoffline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }

                        // An updater error likewise only releases the counter, and it is not
                        // broadcast.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
