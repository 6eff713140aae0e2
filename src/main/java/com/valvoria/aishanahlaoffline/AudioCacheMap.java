/*
 * Holds per-uri download state for one cache file and persists it with DataOutputStream, in a
 * fixed field order that read must mirror. Every mutator goes through entry, which creates a
 * missing entry and then trims the oldest entries that are not kept, deleting their files from the
 * AudioCache folder on external storage. Public methods synchronize on the map, and mergeFrom also
 * locks the other map, so updates from the cache services and the player don't interleave.
 */
package com.valvoria.aishanahlaoffline;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by source uri, oldest first. Past its capacity the oldest
 * entry that is not kept is dropped and its file deleted.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * Stands for no map; it is never written to.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Entry count above which trim removes entries; EMPTY uses 0.
     */
    private final int capacity;
    /**
     * Kept in insertion order, not access order, so reading an entry never makes it younger; trim
     * walks it from the oldest entry.
     */
    private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<>();
    public volatile StatusCallback statusCallback;
    public volatile DeleteCallback deleteCallback;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Reads a map saved by write from the app's files folder.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // No trim happens while reading, so a file with more entries than the default capacity
        // keeps them all until the next new entry is added.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // Layout: an int count, then for each entry its uri, file name, cached, keep, status
            // name and position.
            int count = in.readInt();
            for (int index = 0; index < count; index++) {
                CacheItem item = new CacheItem();
                String fromUri = in.readUTF();
                item.filename = in.readUTF();
                item.cached = in.readBoolean();
                item.keep = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.position = in.readInt();
                map.entries.put(fromUri, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + fileName, e);
        }
        return map;
    }

    synchronized void write(Context context, String fileName) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // A null name is stored as "", which read brings back as "" rather than null;
                // getFileName treats both alike.
                out.writeUTF(item.filename != null ? item.filename : "");
                out.writeBoolean(item.cached);
                out.writeBoolean(item.keep);
                out.writeUTF(item.status.name());
                out.writeInt(item.position);
            }
        }
    }

    private CacheItem entry(String fromUri) {
        CacheItem item = entries.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            entries.put(fromUri, item);
            // The new entry's uri is passed in so trim never drops the entry just created, even
            // when every other entry is kept.
            trim(fromUri);
        }
        return item;
    }

    private void trim(String newUri) {
        Iterator<Map.Entry<String, CacheItem>> iterator = entries.entrySet().iterator();
        // Stops once size is back at capacity or the walk runs out. Kept entries are skipped, so
        // the map can stay over capacity. Example: capacity 2 holding A (kept), B and C; adding D
        // removes B, then C, leaving A and D.
        while (entries.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().keep && !entry.getKey().equals(newUri)) {
                // The path is read before the entry is removed, because getPath looks the entry
                // up.
                String path = getPath(entry.getKey());
                iterator.remove();
                File file = new File(path);
                // The file is deleted only when a deleteCallback is set, and the callback hears
                // whether the delete worked.
                if (path.length() > 0 && file.exists() && deleteCallback != null) {
                    deleteCallback.onDeleted(entry.getKey(), path, file.delete());
                }
            }
        }
    }

    /**
     * Tells statusCallback only of a change. A finished download whose file is on storage counts
     * as cached at once, as the cache sync would mark it.
     */
    public synchronized void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = entry(fromUri);
        if (item.status != status) {
            item.status = status;
            // Example: a uri with file name x.mp3 that is set to DOWNLOADED while AudioCache/x.mp3
            // exists becomes cached; if the file is missing, cached stays as it was.
            if (status == CacheItem.Status.DOWNLOADED && new File(getPath(fromUri)).exists()) {
                item.cached = true;
            }
            StatusCallback callback = statusCallback;
            if (callback != null) {
                callback.onStatusChanged(fromUri, status);
            }
        }
    }

    public synchronized void setStatusAt(String fromUri, int position, CacheItem.Status status) {
        entry(fromUri).position = position;
        setStatus(fromUri, status);
    }

    public synchronized void setPosition(String fromUri, int position) {
        entry(fromUri).position = position;
    }

    public synchronized void setKeep(String fromUri, boolean keep) {
        entry(fromUri).keep = keep;
    }

    public synchronized void setCached(String fromUri, boolean cached) {
        entry(fromUri).cached = cached;
    }

    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    public synchronized boolean hasEntry(String fromUri) {
        return entries.containsKey(fromUri);
    }

    /**
     * CacheItem.empty() for a uri without an entry.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = entries.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    /**
     * The file's path in the cache folder, or "" while it has no file name.
     */
    public synchronized String getPath(String fromUri) {
        String fileName = getFileName(fromUri);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A name unique to the uri that keeps its last path segment, for example
     * "1a2b3c_song.mp3" for "http://host/music/song.mp3".
     */
    public String createFileName(String fromUri) {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores.
        // The prefix is the uri's String.hashCode in hex, which has eight digits when the hash is
        // negative.
        String baseName = AudioCacheService.getBaseName(fromUri).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(fromUri.hashCode()) + "_" + baseName;
    }

    public synchronized void setFileName(String fromUri, String fileName) {
        entry(fromUri).filename = fileName;
    }

    public synchronized String getFileName(String fromUri) {
        String fileName = getItem(fromUri).filename;
        return fileName != null ? fileName : "";
    }

    /**
     * Adds the entries of other that this map lacks; its own entries stay as they are.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // The merged CacheItem objects are shared with other, not copied, so later changes through
        // either map show in both.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.entries.entrySet()) {
                if (!entries.containsKey(entry.getKey())) {
                    entries.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Merged entries join at the young end, so trimming after the merge drops this map's own
        // oldest unkept entries first; null protects no entry.
        trim(null);
    }
}
