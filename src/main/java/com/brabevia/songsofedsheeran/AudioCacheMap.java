package com.brabevia.songsofedsheeran;

import com.brabevia.songsofedsheeran.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A cache map: each tracked audio URI with its {@link CacheItem}. Written to and read from a Data
 * stream by {@link AudioCacheSaver}, {@link AudioCacheLoader} and {@link AudioCacheUpdater}.
 */
public class AudioCacheMap implements CacheIndex {

    public interface MapListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheListener statusListener;
    MapListener mapListener;

    /**
     * LinkedHashMap keeps first-tracked order. write emits items in that order, and read on an
     * empty map rebuilds the same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * Callers must hold this map's lock. Every caller here is synchronized or runs inside a
     * synchronized block.
     */
    private CacheItem track(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        // An untracked URI gets a fresh default item, never null. Changes to that item are not
        // stored in the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isLocal(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.local;
    }

    @Override
    public synchronized void setFlag(String uri, boolean local) {
        track(uri).local = local;
    }

    @Override
    public synchronized void setProgress(String uri, int percent) {
        track(uri).progress = percent;
    }

    /**
     * Tracks an untracked URI; the status listener is told of each change.
     */
    @Override
    public void setStatus(String uri, CacheStatus status) {
        // Only the check and the update run under the lock. The listener is called after the lock
        // is released, so a listener that calls back into this map does not run while holding it.
        synchronized (this) {
            CacheItem item = items.get(uri);
            // Setting the status a URI already has is a no-op and fires no callback.
            if (item != null && item.status == status)
                return;
            track(uri).status = status;
        }
        // The field is read once, so the null check and the call use the same listener.
        CacheListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    synchronized void setFilename(String uri, String filename) {
        track(uri).filename = filename;
    }

    /**
     * The folder the audio files go to: "audio" in the app's cache folder, at which Android points
     * java.io.tmpdir.
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * Names the download of a URI: the same name for the same URI, keeping its extension.
     */
    String createFilename(String uri) {
        // The query and the fragment are cut off before the extension is taken, but the name
        // hashes the whole URI. For example, ".../a/song.mp3?x=1" and ".../a/song.mp3?x=2" both
        // end in ".mp3" but get different name-based (MD5) UUIDs.
        String path = uri;
        int end = path.indexOf('?');
        if (end >= 0)
            path = path.substring(0, end);
        end = path.indexOf('#');
        if (end >= 0)
            path = path.substring(0, end);
        // Only the last path segment is searched for a dot. ".../v1.2/track" therefore gets no
        // extension.
        String lastSegment = path.substring(path.lastIndexOf('/') + 1);
        int dot = lastSegment.lastIndexOf('.');
        String extension = dot >= 0 ? lastSegment.substring(dot) : "";
        return UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)) + extension;
    }

    @Override
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        // An empty string, not null, means there is no file: the URI is untracked or has no
        // filename.
        if (item == null || item.filename == null || item.filename.length() == 0)
            return "";
        return new File(getDirectory(), item.filename).getPath();
    }

    /**
     * Adds the other map's items that this one lacks. Where both track a URI the local copy is
     * kept, and a dropped local file whose path differs from the kept one is deleted.
     */
    void merge(AudioCacheMap other) {
        // The other map's items are snapshotted under its own lock, which is released before this
        // map's lock is taken. The two locks are never held together, even when two maps merge
        // into each other.
        final List<Map.Entry<String, CacheItem>> otherItems;
        synchronized (other) {
            otherItems = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : otherItems) {
            final String uri = entry.getKey();
            // Stored items are copies, so the two maps never share a CacheItem.
            final CacheItem otherItem = copy(entry.getValue());
            final String droppedPath;
            final CacheItem dropped;
            synchronized (this) {
                CacheItem mine = items.get(uri);
                if (mine == null) {
                    items.put(uri, otherItem);
                    continue;
                }
                // The other item replaces this one only when it is local and this one is not. In
                // every other case this map's item is kept and the other item is the one dropped.
                if (!mine.local && otherItem.local) {
                    items.put(uri, otherItem);
                    dropped = mine;
                } else {
                    dropped = otherItem;
                }
                droppedPath = dropped.filename == null || dropped.filename.length() == 0
                        ? "" : new File(getDirectory(), dropped.filename).getPath();
            }
            // Deletion runs outside the lock. It is skipped when the kept item names the same
            // file, so a file both maps share is never removed.
            if (dropped.local && droppedPath.length() > 0 && !droppedPath.equals(getPath(uri))) {
                File file = new File(droppedPath);
                if (file.exists()) {
                    // The listener hears of every delete attempt on an existing file, with deleted
                    // false when it fails. A missing file causes no callback.
                    boolean deleted = file.delete();
                    MapListener listener = mapListener;
                    if (listener != null)
                        listener.onFileDeleted(uri, droppedPath, deleted);
                }
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.status = item.status;
        copy.local = item.local;
        copy.progress = item.progress;
        copy.filename = item.filename;
        return copy;
    }

    /**
     * Layout: item count, then for each item its URI, status name, local flag, progress and
     * filename, with null written as "". read must follow the same order.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.local);
            out.writeInt(item.progress);
            out.writeUTF(item.filename == null ? "" : item.filename);
        }
    }

    synchronized void read(DataInputStream in) throws IOException {
        // A negative count is rejected before any item is touched.
        final int count = in.readInt();
        if (count < 0)
            throw new IOException("Bad item count " + count);
        for (int i = 0; i < count; i++) {
            // Items are merged into what the map already holds. A URI already tracked, or repeated
            // in the stream, takes the last values read.
            CacheItem item = track(in.readUTF());
            try {
                // An unknown status name, for example after a CacheStatus constant is renamed, is
                // turned into an IOException so callers' IOException handling covers it.
                item.status = CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.local = in.readBoolean();
            item.progress = in.readInt();
            item.filename = in.readUTF();
        }
    }
}
