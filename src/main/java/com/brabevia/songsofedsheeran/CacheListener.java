package com.brabevia.songsofedsheeran;

/**
 * Told of each change in a cached URI's status.
 */
public interface CacheListener {
    /**
     * AudioCacheMap calls this outside its lock, and only when the status actually changes.
     */
    void onStatusChanged(String uri, CacheItem.CacheStatus status);
}
