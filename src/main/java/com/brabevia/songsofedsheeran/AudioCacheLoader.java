package com.brabevia.songsofedsheeran;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new cache map, registers it with
 * {@link AudioCacheService#putMap} and broadcasts LOADED; FILE_NOT_FOUND when the file is missing,
 * ERROR when it can't be read. Each answer carries FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String filename = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.FILENAME");
        String result;
        try {
            // readMap builds and fills a fresh map before putMap runs, so a read that throws
            // registers nothing and leaves any map already held under this filename as it was.
            AudioCacheService.putMap(filename, readMap(this, filename));
            result = "com.brabevia.songsofedsheeran.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException fnfe) {
            result = "com.brabevia.songsofedsheeran.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException ioe) {
            ioe.printStackTrace();
            result = "com.brabevia.songsofedsheeran.AudioCacheLoader.broadcast.ERROR";
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brabevia.songsofedsheeran.extra.FILENAME", filename);
        broadcast.putExtra("com.brabevia.songsofedsheeran.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.brabevia.songsofedsheeran.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        // The loaded map starts with no MapListener, so merge deletions on it go unreported until
        // one is set.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)))) {
            map.read(in);
        }
        return map;
    }
}
