package com.brabevia.songsofedsheeran;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist: an id, a name and its tracks, each track one entry of files, titles, descriptions
 * and trackTypes. Loaded and saved by {@link PlaylistLoader}, grown by {@link PlaylistExpander}.
 */
public class Playlist {

    final String id;
    final String name;
    /**
     * The four arrays run in parallel: index i of each describes track i. write needs titles,
     * descriptions and trackTypes to be at least as long as files.
     */
    final String[] files;
    final String[] titles;
    final String[] descriptions;
    final String[] trackTypes;

    private Playlist(String id, String name, String[] files, String[] titles,
                     String[] descriptions, String[] trackTypes) {
        this.id = id;
        this.name = name;
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
    }

    /**
     * Takes what the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // The loader's arrays are taken as they are, not copied.
        this(loader.id, loader.name, loader.files, loader.titles, loader.descriptions,
                loader.trackTypes);
    }

    /**
     * Reads a playlist from, or writes one to, the app's private storage.
     */
    static class PlaylistLoader {

        enum LoadState {LOADING, SAVING, CANCELLED, FAILED, COMPLETE}

        /**
         * Volatile because PlaylistManager sets CANCELLED on the main thread while the worker
         * thread reads it.
         */
        volatile LoadState state;

        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        long timestamp;

        private String id;
        private String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.id = playlist.id;
            this.name = playlist.name;
            this.files = playlist.files;
            this.titles = playlist.titles;
            this.descriptions = playlist.descriptions;
            this.trackTypes = playlist.trackTypes;
        }

        /**
         * Reads the file; stops early once the state is CANCELLED.
         */
        void load(Context context, String filename) throws IOException {
            // A cancelled loader keeps CANCELLED. No later step in load overwrites it.
            if (!isCancelled())
                state = LoadState.LOADING;
            // Layout: timestamp (long), id, name, track count (int), then for each track its file,
            // title, description and track type. This must match write.
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                id = in.readUTF();
                name = in.readUTF();
                final int count = in.readInt();
                // A negative count is rejected before any array is allocated.
                if (count < 0)
                    throw new IOException("Bad track count " + count + " in " + filename);
                files = new String[count];
                titles = new String[count];
                descriptions = new String[count];
                trackTypes = new String[count];
                for (int i = 0; i < count; i++) {
                    // A cancelled read returns without an exception and leaves the arrays
                    // part-filled with nulls. The state stays CANCELLED.
                    if (isCancelled())
                        return;
                    files[i] = in.readUTF();
                    titles[i] = in.readUTF();
                    descriptions[i] = in.readUTF();
                    trackTypes[i] = in.readUTF();
                }
            } catch (IOException ioe) {
                // The state becomes FAILED unless the load was cancelled, and the exception is
                // rethrown in either case.
                if (!isCancelled())
                    state = LoadState.FAILED;
                throw ioe;
            }
            if (!isCancelled())
                state = LoadState.COMPLETE;
        }

        /**
         * Writes the current time as the timestamp, then the id, the name and every track.
         */
        void write(DataOutputStream out) throws IOException {
            // The timestamp is the time of writing, and is also kept in this loader. The age check
            // in PlaylistManager measures from it.
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            out.writeUTF(id);
            out.writeUTF(name);
            out.writeInt(files.length);
            for (int i = 0; i < files.length; i++) {
                out.writeUTF(files[i]);
                out.writeUTF(titles[i]);
                out.writeUTF(descriptions[i]);
                out.writeUTF(trackTypes[i]);
            }
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }
    }

    /**
     * Adds the tracks of string-array resources to a playlist's tracks.
     */
    static class PlaylistExpander {

        enum ExpandState {PENDING, EXPANDING, CANCELLED, COMPLETE}

        /**
         * An expander starts as PENDING, so onDestroy can cancel one that exists but has not
         * started expanding.
         */
        volatile ExpandState state = ExpandState.PENDING;

        /**
         * The tracks the playlist already holds; set before {@link #expand}.
         */
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;

        private final String id;
        private final String name;
        /**
         * Once false it stays false, and build then returns null.
         */
        private boolean equalLengths = true;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds each given track whose file the playlist does not already hold.
         */
        PlaylistExpander expand(String[] newFiles, String[] newTitles, String[] newDescriptions,
                                String[] newTrackTypes) {
            // An expander cancelled before it starts returns unchanged, with its state still
            // CANCELLED.
            if (isCancelled())
                return this;
            state = ExpandState.EXPANDING;
            // A length mismatch leaves the existing tracks untouched and makes build return null.
            // For example, 10 files with 9 titles.
            if (newFiles.length != newTitles.length || newFiles.length != newDescriptions.length
                    || newFiles.length != newTrackTypes.length) {
                equalLengths = false;
                return this;
            }
            // The tracks are copied into new lists, so the arrays of the playlist being expanded
            // are never changed.
            final List<String> allFiles = asList(files);
            final List<String> allTitles = asList(titles);
            final List<String> allDescriptions = asList(descriptions);
            final List<String> allTrackTypes = asList(trackTypes);
            for (int i = 0; i < newFiles.length; i++) {
                // Cancelling mid-loop returns before the arrays are replaced, so the expander
                // still holds the original tracks.
                if (isCancelled())
                    return this;
                // Tracks are deduplicated by file only, including repeats within the new tracks.
                // Files [a, b] with new [b, c, c] give [a, b, c], and the title of the skipped b
                // is dropped.
                if (!allFiles.contains(newFiles[i])) {
                    allFiles.add(newFiles[i]);
                    allTitles.add(newTitles[i]);
                    allDescriptions.add(newDescriptions[i]);
                    allTrackTypes.add(newTrackTypes[i]);
                }
            }
            files = allFiles.toArray(new String[0]);
            titles = allTitles.toArray(new String[0]);
            descriptions = allDescriptions.toArray(new String[0]);
            trackTypes = allTrackTypes.toArray(new String[0]);
            // The state becomes COMPLETE only if no cancel arrived during expansion.
            if (!isCancelled())
                state = ExpandState.COMPLETE;
            return this;
        }

        /**
         * Returns the expanded playlist, or null when the arrays differ in length.
         */
        Playlist build() {
            if (!equalLengths)
                return null;
            return new Playlist(id, name, files, titles, descriptions, trackTypes);
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        private static List<String> asList(String[] array) {
            // A null array counts as empty, so an expander whose tracks were never set starts from
            // nothing.
            return array == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(array));
        }
    }
}
