package com.brabevia.songsofedsheeran;

/**
 * Keeps the playlist that the app plays, as handed on by {@link PlaylistManager}
 * once a playlist is loaded or expanded.
 */
public final class AudioService {

    /**
     * Volatile, because PlaylistManager's worker thread writes it and other threads read it.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
