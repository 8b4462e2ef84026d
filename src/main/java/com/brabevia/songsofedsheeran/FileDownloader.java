package com.brabevia.songsofedsheeran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into a temporary file beside TO_PATH, renamed to TO_PATH when complete.
 * Broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED, each carrying the
 * request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * Set on the main thread when the service is destroyed; read by the transfer loop.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Seen by the transfer loop after its next read. The transfer then ends as CANCELLED.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String fromUri = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.FROM_URI");
        File destFile = new File(intent.getStringExtra("com.brabevia.songsofedsheeran.extra.TO_PATH"));
        // Without OVERWRITE, an existing destination counts as downloaded, and no connection is
        // made.
        if (!intent.getBooleanExtra("com.brabevia.songsofedsheeran.extra.OVERWRITE", false) && destFile.exists()) {
            broadcast(intent, "DOWNLOADED");
            return;
        }

        broadcast(intent, "DOWNLOADING");

        // "song.mp3" downloads to "song.mp3.part" in the same folder. The final rename therefore
        // stays within one folder, and the destination never holds a partial download.
        File tempFile = new File(destFile.getParentFile(), destFile.getName() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            // getResponseCode sends the request. Any status outside 200 to 299 is reported as
            // ERROR with its code and message.
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }

            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.brabevia.songsofedsheeran.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters are stripped and the comparison ignores case: "Audio/MPEG; charset=x"
                // matches "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        broadcastError(intent, "Unacceptable MIME type " + mimeType);
                        return;
                    }
                }
            }

            // This is -1 when the server sends no length, and receivers then get a TOTAL_BYTES of
            // -1.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so the chunk just read is not written. PROGRESS is
                    // sent once per chunk of up to 8192 bytes.
                    if (cancelled)
                        break;
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    Intent progress = withExtras(intent, "PROGRESS");
                    progress.putExtra("com.brabevia.songsofedsheeran.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.brabevia.songsofedsheeran.extra.TOTAL_BYTES", totalBytes);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            // On cancel the partial file is removed and the destination is left untouched.
            if (cancelled) {
                tempFile.delete();
                broadcast(intent, "CANCELLED");
                return;
            }

            // If the rename fails, for example because the destination exists, the destination is
            // deleted and the rename is tried once more. If that also fails, the IOException path
            // removes the partial file.
            if (!tempFile.renameTo(destFile) && !(destFile.delete() && tempFile.renameTo(destFile)))
                throw new IOException("Unable to move " + tempFile + " to " + destFile);

            broadcast(intent, "DOWNLOADED");
        } catch (IOException ioe) {
            tempFile.delete();
            broadcastError(intent, ioe.toString());
        } finally {
            // Runs on the early returns as well, so the connection is always released once opened.
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent withExtras(Intent request, String name) {
        Intent broadcast = new Intent("com.brabevia.songsofedsheeran.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast copies the request's extras, so receivers can match it by FROM_URI or
        // TO_PATH.
        broadcast.putExtras(request.getExtras());
        return broadcast;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(withExtras(request, name));
    }

    private void broadcastError(Intent request, String errorMessage) {
        Intent error = withExtras(request, "ERROR");
        error.putExtra("com.brabevia.songsofedsheeran.extra.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
