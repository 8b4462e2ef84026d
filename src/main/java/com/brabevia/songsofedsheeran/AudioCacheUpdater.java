package com.brabevia.songsofedsheeran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.brabevia.songsofedsheeran.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the map of
 * AUDIO_CACHE_FILENAME gets KEY as local and DOWNLOADED under PATH's file name and is written back,
 * then SAVED is broadcast with the request's extras; ERROR with KEY when that fails.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent.
        if (intent == null
                || !"com.brabevia.songsofedsheeran.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));

        String cacheFilename = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.KEY");
        String path = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.PATH");

        Intent broadcast;
        try {
            // The registered in-memory map is preferred, so its holder and listener see the
            // change. Otherwise the file is read. A missing file throws FileNotFoundException,
            // which is reported as ERROR.
            AudioCacheMap map = AudioCacheService.getMap(cacheFilename);
            if (map == null)
                map = AudioCacheLoader.readMap(this, cacheFilename);

            // The status is set last, so a status listener on a registered map finds the item
            // already local and named.
            map.setFlag(key, true);
            // Only the name is stored. getPath rebuilds the path under getDirectory, so
            // ".../audio/abc.mp3" is stored as "abc.mp3" and resolves only if PATH lies in that
            // folder.
            map.setFilename(key, new File(path).getName());
            map.setStatus(key, CacheStatus.DOWNLOADED);
            AudioCacheSaver.writeMap(this, cacheFilename, map);

            broadcast = new Intent("com.brabevia.songsofedsheeran.AudioCacheUpdater.broadcast.SAVED");
            // SAVED carries every extra of the request. ERROR carries only KEY.
            broadcast.putExtras(intent.getExtras());
        } catch (IOException ioe) {
            ioe.printStackTrace();
            broadcast = new Intent("com.brabevia.songsofedsheeran.AudioCacheUpdater.broadcast.ERROR");
            broadcast.putExtra("com.brabevia.songsofedsheeran.extra.KEY", key);
        }

        stopForeground(true);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
