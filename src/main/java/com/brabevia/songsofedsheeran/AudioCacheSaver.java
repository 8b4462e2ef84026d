package com.brabevia.songsofedsheeran;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map that {@link AudioCacheService} registered under FILENAME to the app's
 * private file of that name, then broadcasts SAVED, or ERROR when there is no map or the write
 * fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        // Runs in the foreground while the file is written. AudioCacheUpdater uses the same
        // notification id, so the two share one notification.
        startForeground(R.id.audio_cache_notification, buildNotification(this));

        String filename = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.FILENAME");
        // With no map registered under this name, nothing is written, any existing file is left
        // alone, and ERROR is sent.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "com.brabevia.songsofedsheeran.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                writeMap(this, filename, map);
                result = "com.brabevia.songsofedsheeran.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // The notification is removed before the result is broadcast.
        stopForeground(true);

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brabevia.songsofedsheeran.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The notification shown while a cache file is written.
     */
    static Notification buildNotification(Context context) {
        // On Android 8.0 and later the notification shows only if a channel with this id has been
        // created.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }
}
