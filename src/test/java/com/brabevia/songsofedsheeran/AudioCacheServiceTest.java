package com.brabevia.songsofedsheeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brabevia.songsofedsheeran.CacheItem.CacheStatus;

import org.junit.Test;

import java.io.File;

public class AudioCacheServiceTest extends AudioCacheTestBase {

    private static final String SONG = "http://songs.test/a.mp3";
    private static final String OTHER = "http://songs.test/b.ogg";

    /** Gives the URI a local file in the current map. */
    private File cacheLocally(AudioCacheMap map, String uri) throws Exception {
        map.setFilename(uri, map.createFilename(uri));
        map.setFlag(uri, true);
        map.setStatus(uri, CacheStatus.DOWNLOADED);
        File file = new File(map.getPath(uri));
        // The cache directory may not exist yet in a fresh test environment.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void savesAndLoadsTheCacheMap() throws Exception {
        switchToNewFile("songs.cache");
        service.setFlag(SONG, true);
        service.setStatus(SONG, CacheStatus.DOWNLOADED);
        service.setStatus(OTHER, CacheStatus.QUEUED);

        start(request("SAVE_CACHE"));
        runNext(AudioCacheSaver.class);
        assertEquals("songs.cache", lastReceived("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // The in-memory state is changed and the map dropped so that the asserts can only pass if
        // the load read the file.
        service.setFlag(SONG, false);
        service.setStatus(SONG, CacheStatus.READY);
        AudioCacheService.putMap("songs.cache", null);
        start(request("LOAD_CACHE"));
        runNext(AudioCacheLoader.class);

        assertEquals("songs.cache", lastReceived("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The loaded map is registered under its filename and becomes the current one.
        assertSame(AudioCacheService.getMap("songs.cache"), service.currentMap);
        assertTrue(service.isLocal(SONG));
        assertEquals(CacheStatus.DOWNLOADED, service.getCacheItem(SONG).status);
        assertEquals(CacheStatus.QUEUED, service.getCacheItem(OTHER).status);
    }

    @Test
    public void loadingAMissingFileIsAnError() {
        start(request("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
        runNext(AudioCacheLoader.class);
        assertNotNull(lastReceived("ERROR"));
        assertNull(lastReceived("LOADED"));
    }

    @Test
    public void mergeAndDeleteFoldsAnOlderFileIn() throws Exception {
        // A detached map is written straight to a file, so the service never held it in memory.
        AudioCacheMap older = new AudioCacheMap(null);
        cacheLocally(older, OTHER);
        AudioCacheSaver.writeMap(app, "older.cache", older);
        switchToNewFile("current.cache");
        cacheLocally(service.currentMap, SONG);

        // The loader is started directly, not through the service, to fold the older file into the
        // current map.
        Intent load = new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "older.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        app.startService(load);
        runNext(AudioCacheLoader.class);

        assertEquals("older.cache", lastReceived("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isLocal(SONG));
        assertTrue(service.isLocal(OTHER));
        // Merging keeps the current map and filename. The older file is dropped from the registry
        // and recorded as gone.
        assertSame(service.currentMap, AudioCacheService.getMap("current.cache"));
        assertNull(AudioCacheService.getMap("older.cache"));
        assertTrue(AudioCacheService.isMarkedNotFound(app, "older.cache"));
        // The file is removed off the main thread, so the test polls instead of idling once.
        waitFor(() -> !app.getFileStreamPath("older.cache").exists());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        File file = cacheLocally(service.currentMap, SONG);

        start(request("DELETE").putExtra(EXTRA + "FROM_URI", SONG));
        // Deletion finishes on another thread, so one idle pass is not enough.
        waitFor(() -> lastReceived("DELETED") != null);

        assertEquals(file.getPath(), lastReceived("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isLocal(SONG));
        assertEquals(CacheStatus.READY, service.getCacheItem(SONG).status);
    }

    @Test
    public void setItemChangesTheStatus() {
        start(request("SET_ITEM").putExtra(EXTRA + "FROM_URI", SONG).putExtra(EXTRA + "STATUS", "QUEUED"));
        Intent change = lastReceived("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(SONG, change.getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheStatus.QUEUED, service.getCacheItem(SONG).status);

        received.clear();
        // Without a status extra nothing is broadcast and the URI is not tracked.
        start(request("SET_ITEM").putExtra(EXTRA + "FROM_URI", OTHER));
        assertTrue(received.isEmpty());
        assertFalse(service.isTracked(OTHER));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bindsAndAnswersQueries() throws Exception {
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(
                new Intent(app, AudioCacheService.class))).getService();
        assertSame(service, bound);

        File file = cacheLocally(service.currentMap, SONG);
        assertTrue(bound.isTracked(SONG));
        assertTrue(bound.isLocal(SONG));
        assertEquals(file.getPath(), bound.getPath(SONG));
        assertFalse(bound.isTracked(OTHER));
        // An untracked URI gives an empty path, not null.
        assertEquals("", bound.getPath(OTHER));
    }

    @Test
    public void updaterRecordsADownloadInAnotherCacheFile() throws Exception {
        // The map is registered under another name, so the updater writes that file rather than
        // the current map.
        AudioCacheService.putMap("elsewhere.cache", new AudioCacheMap(null));
        Intent update = new Intent("com.brabevia.songsofedsheeran.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, app, AudioCacheUpdater.class)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "elsewhere.cache")
                .putExtra(EXTRA + "KEY", SONG)
                .putExtra(EXTRA + "PATH", "/cache/audio/song.mp3");
        app.startService(update);
        runNext(AudioCacheUpdater.class);

        AudioCacheMap saved = AudioCacheLoader.readMap(app, "elsewhere.cache");
        assertTrue(saved.isLocal(SONG));
        assertEquals(CacheStatus.DOWNLOADED, saved.getCacheItem(SONG).status);
        // Only the last path segment is stored as the filename.
        assertEquals("song.mp3", saved.getCacheItem(SONG).filename);
        assertEquals(SONG, lastReceived("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void onlyIfChangedSkipsAnUnchangedMap() throws Exception {
        switchToNewFile("changes.cache");
        service.setStatus(SONG, CacheStatus.QUEUED);
        start(request("SAVE_CACHE"));
        runNext(AudioCacheSaver.class);

        Intent onlyIfChanged = request("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        start(onlyIfChanged);
        // Nothing changed since the last save, so no saver is started.
        assertNull(shadowOf(app).getNextStartedService());

        // This waits past the save's millisecond so the next change counts as newer than it.
        Thread.sleep(2);
        service.setStatus(SONG, CacheStatus.READY);
        start(onlyIfChanged);
        runNext(AudioCacheSaver.class);
    }

    @Test
    public void mergeKeepsLocalCopiesAndDeletesDroppedFiles() throws Exception {
        AudioCacheMap found = new AudioCacheMap(null);
        // The found map's error status loses to the current map's local copy of the same URI.
        found.setStatus(SONG, CacheStatus.ERROR);
        found.setFlag(OTHER, true);
        found.setFilename(OTHER, "kept.ogg");
        AudioCacheService.putMap("found.cache", found);

        File song = cacheLocally(service.currentMap, SONG);
        // The found map names a different file for this URI, so this local file is deleted and the
        // deletion broadcast.
        File dropped = cacheLocally(service.currentMap, OTHER);
        // This URI exists only in the current map and must carry over with its status.
        service.currentMap.setStatus("http://songs.test/c.mp3", CacheStatus.QUEUED);
        service.switchTo("found.cache", true);
        idle();

        assertSame(found, service.currentMap);
        assertTrue(service.isLocal(SONG));
        assertEquals(CacheStatus.DOWNLOADED, service.getCacheItem(SONG).status);
        assertTrue(song.exists());
        assertEquals("kept.ogg", service.getCacheItem(OTHER).filename);
        assertFalse(dropped.exists());
        assertEquals(dropped.getPath(), lastReceived("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheStatus.QUEUED, service.getCacheItem("http://songs.test/c.mp3").status);
    }
}
