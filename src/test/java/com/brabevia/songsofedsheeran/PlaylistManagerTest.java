/*
 * Robolectric tests of the PlaylistManager IntentService. Each request is an intent that handle
 * checks against the manifest and runs synchronously, returning a copy of the broadcasts it
 * produced once the main looper has idled. The current playlist is static state in
 * PlaylistManager, and the tests expect the same object in AudioService.playlist, so setUp resets
 * it to null. The tests also expect PlaylistManager.readStatus to report the status stored in
 * SharedPreferences, which statusReadersFollowTheStoredStatus writes directly. Together they cover
 * save then load, expanding from resource arrays, cancelling, the status readers and the error
 * broadcasts of load, expand and save.
 */
package com.brabevia.songsofedsheeran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * ACTION and BROADCAST share one prefix while EXTRA uses a different one, so they cannot be
     * swapped.
     */
    private static final String ACTION = "com.brabevia.songsofedsheeran.Audio439544.PlaylistManager.action.";
    private static final String BROADCAST = "com.brabevia.songsofedsheeran.Audio439544.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.brabevia.songsofedsheeran.PlaylistManager.extra.";

    private Application app;
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static, so without this one test's playlist would carry into the
        // next.
        PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(BROADCAST + name);
        // Lets broadcasts with the default category match the filter, as in the audio cache tests.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Four parallel arrays of equal length: files, titles, descriptions and track types;
     * savedPlaylistLoadsBack checks each one after a save and load round trip.
     */
    private static Playlist twoTracks(String id) {
        return new Playlist.PlaylistExpander(id, "Favourites")
                .expand(new String[]{"one.mp3", "two.mp3"}, new String[]{"One", "Two"},
                        new String[]{"First", "Second"}, new String[]{"song", "live"})
                .build();
    }

    private Intent request(String action) {
        return new Intent(ACTION + action, null, app, PlaylistManager.class);
    }

    /** Starts the service with the intent and handles it, as its worker thread does. */
    private List<Intent> handle(Intent intent) {
        // Cleared first so the result holds only this request's broadcasts, and copied so later
        // clears do not change it.
        received.clear();
        assertNotNull("not in the manifest", app.getPackageManager().resolveService(intent, 0));
        // handleIntent runs onHandleIntent on the test thread, so the work is done before idle
        // delivers the broadcasts.
        Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(received);
    }

    private static void assertBroadcast(Intent broadcast, String name, PlaylistStatus status) {
        assertEquals(BROADCAST + name, broadcast.getAction());
        // A null status skips the STATUS check; the extra holds the enum's name as a string.
        if (status != null)
            assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void savedPlaylistLoadsBack() {
        PlaylistManager.setCurrentPlaylist(twoTracks("favourites"));
        List<Intent> saved = handle(request("SAVE").putExtra(EXTRA + "FILENAME", "favourites.playlist"));
        assertBroadcast(saved.get(0), "PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));

        // Cleared so the playlist checked below can only have come from the saved file.
        PlaylistManager.setCurrentPlaylist(null);
        List<Intent> loaded = handle(PlaylistManager.createLoadIntent(app, "favourites.playlist"));

        // A successful load is expected to send only PLAYLIST_LOADED, carrying the playlist id.
        assertEquals(1, loaded.size());
        assertBroadcast(loaded.get(0), "PLAYLIST_LOADED", null);
        assertEquals("favourites", loaded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertSame(current, AudioService.playlist);
        assertEquals("Favourites", current.name);
        assertArrayEquals(new String[]{"one.mp3", "two.mp3"}, current.files);
        assertArrayEquals(new String[]{"One", "Two"}, current.titles);
        assertArrayEquals(new String[]{"First", "Second"}, current.descriptions);
        assertArrayEquals(new String[]{"song", "live"}, current.trackTypes);
        // After a load the stored status is expected to be FRESH rather than SAVED.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
    }

    @Test
    public void expandsFromResourceArraysAndSaves() {
        // Starts from a one-track playlist; the expected result keeps that entry and its title
        // "Kept" first, followed by track01 with the title "Track one" taken from the resource
        // arrays.
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("main", "Main")
                .expand(new String[]{"tracks/track02.mp3"}, new String[]{"Kept"}, new String[]{"Kept"},
                        new String[]{"song"})
                .build());

        List<Intent> broadcasts = handle(request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "main.playlist"));

        // With SAVE_AFTER_EXPANDING and a FILENAME one request gives two broadcasts, expanded then
        // saved, and writes the file.
        assertEquals(2, broadcasts.size());
        assertBroadcast(broadcasts.get(0), "PLAYLIST_EXPANDED", null);
        assertEquals("main", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast(broadcasts.get(1), "PLAYLIST_SAVED", null);
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        assertArrayEquals(new String[]{"tracks/track02.mp3", "tracks/track01.mp3"}, expanded.files);
        assertArrayEquals(new String[]{"Kept", "Track one"}, expanded.titles);
        assertTrue(app.getFileStreamPath("main.playlist").exists());
    }

    @Test
    public void cancelStopsLaterLoadAndExpand() {
        PlaylistManager.setCurrentPlaylist(twoTracks("cancelled"));
        // Saved first so the later load would succeed if the cancel were not in effect.
        handle(request("SAVE").putExtra(EXTRA + "FILENAME", "cancelled.playlist"));
        received.clear();

        // One instance built without an intent: CANCEL goes through its onStartCommand, then the
        // load and the expand are handled directly on that same instance.
        PlaylistManager manager =
                Robolectric.buildIntentService(PlaylistManager.class).create().get();
        manager.onStartCommand(request("CANCEL"), 0, 1);
        manager.onHandleIntent(PlaylistManager.createLoadIntent(app, "cancelled.playlist"));
        manager.onHandleIntent(request("EXPAND"));
        shadowOf(Looper.getMainLooper()).idle();

        // Both later requests are expected to fail with their own cancelled status, leaving the
        // status at CANCELLED_EXPANDING and the current playlist unchanged.
        assertEquals(2, received.size());
        assertBroadcast(received.get(0), "ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertBroadcast(received.get(1), "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(app));
        assertEquals("cancelled", PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void statusReadersFollowTheStoredStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(app));
        String[] stored = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Columns are isExpanding, isLoadingOrExpanding and isSavingOrExpanding; for example
        // EXPANDING makes all three true, SAVING only the third, and SAVED none.
        boolean[][] expected = {
                {false, true, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < stored.length; i++) {
            // Writes the status straight into the preferences under STATUS; commit is synchronous,
            // so the readers see it at once, and stored[i] names the failing row in assertion
            // messages.
            app.getSharedPreferences("com.brabevia.songsofedsheeran.Audio439544.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", stored[i]).commit();
            assertEquals(stored[i], expected[i][0], PlaylistManager.isExpanding(app));
            assertEquals(stored[i], expected[i][1], PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(stored[i], expected[i][2], PlaylistManager.isSavingOrExpanding(app));
        }
    }

    @Test
    public void loadErrors() throws Exception {
        // An empty name is an error, a missing file is NOT_FOUND, and a three-byte file that does
        // not hold a whole playlist is ERROR_LOADING.
        assertBroadcast(handle(request("LOAD").putExtra(EXTRA + "FILENAME", "")).get(0),
                "ERROR", PlaylistStatus.ERROR_LOADING);
        assertBroadcast(handle(request("LOAD").putExtra(EXTRA + "FILENAME", "missing.playlist")).get(0),
                "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        try (FileOutputStream out = app.openFileOutput("cut.playlist", Context.MODE_PRIVATE)) {
            out.write(new byte[]{0, 0, 1});
        }
        assertBroadcast(handle(request("LOAD").putExtra(EXTRA + "FILENAME", "cut.playlist")).get(0),
                "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);

        PlaylistManager.setCurrentPlaylist(twoTracks("old"));
        handle(request("SAVE").putExtra(EXTRA + "FILENAME", "old.playlist"));
        // Sleeping 20 ms makes the file older than the 10 ms MAX_AGE_MILLISECS, so the load is
        // expected to be STALE and keep the "old" playlist in place.
        Thread.sleep(20);
        List<Intent> stale = handle(request("LOAD").putExtra(EXTRA + "FILENAME", "old.playlist")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertBroadcast(stale.get(0), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        assertEquals("old", PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void expandErrors() {
        // No resource ids at all, so expanding is expected to fail.
        assertBroadcast(handle(request("EXPAND")).get(0), "ERROR", PlaylistStatus.ERROR_EXPANDING);

        Playlist before = twoTracks("unequal");
        PlaylistManager.setCurrentPlaylist(before);
        // Titles come from a platform array instead of the app's; the error is expected to carry
        // the current playlist id and leave that playlist object as it was.
        List<Intent> broadcasts = handle(request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types));
        assertBroadcast(broadcasts.get(0), "ERROR", PlaylistStatus.ERROR_EXPANDING);
        assertEquals("unequal", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(before, PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveWithoutPlaylistIsAnError() {
        // setUp left no current playlist, so saving is an error and no file is written.
        List<Intent> broadcasts = handle(request("SAVE").putExtra(EXTRA + "FILENAME", "none.playlist"));
        assertBroadcast(broadcasts.get(0), "ERROR", PlaylistStatus.ERROR_SAVING);
        assertFalse(app.getFileStreamPath("none.playlist").exists());
    }
}
