package com.brabevia.songsofedsheeran;

/**
 * What the audio cache knows of one URI: its status, whether its file is local, the download's
 * progress and the name of its file in the cache folder.
 */
public class CacheItem {

    /**
     * Constant names are written into cache files. Renaming one makes older files fail to read.
     */
    public enum CacheStatus {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    /**
     * These defaults are also what an untracked URI reports through CacheItem.empty().
     */
    CacheStatus status = CacheStatus.READY;
    boolean local;
    int progress;
    String filename = "";

    /**
     * The item of a URI that the cache does not track.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
