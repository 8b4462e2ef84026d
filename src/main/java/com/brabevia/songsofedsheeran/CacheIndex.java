package com.brabevia.songsofedsheeran;

/**
 * Looks up and sets the cache items of audio URIs.
 */
public interface CacheIndex {
    /**
     * AudioCacheMap returns a default item for an untracked URI, not null.
     */
    CacheItem getCacheItem(String uri);

    boolean isTracked(String uri);

    boolean isLocal(String uri);

    void setFlag(String uri, boolean local);

    void setProgress(String uri, int percent);

    void setStatus(String uri, CacheItem.CacheStatus status);

    String getPath(String uri);
}
