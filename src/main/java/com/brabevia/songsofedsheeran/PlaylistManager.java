package com.brabevia.songsofedsheeran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class encapsulates an Android service used to load and
 * expand a {@link Playlist}, as well as optionally saving the playlist to
 * local storage. This is a subclass of {@link android.app.IntentService},
 * which means that the service will manage and launch a worker thread.
 * Each request (load, expand or save playlist) will thus run sequentially.
 * The class should be used in tandem with {@link AudioService}.
 * 
 * This service can execute three basic actions: load, expand and save.
 * Loading reads a saved playlist from local storage.
 * Expanding fills the current playlist with the track files, titles,
 * descriptions and track types given as string-array resources.
 * Saving writes the current playlist to local storage.
 * Each operation runs in the service thread, and if two or more
 * operations are requested, the second one will only begin once
 * the first one is finished.
 * 
 * Once loading, expanding or saving is complete, the result (or an error)
 * is sent as a local broadcast.
 * 
 * Loaded and expanded playlists are kept as the current playlist.
 * At any given time, only one playlist is considered "current."
 */
public class PlaylistManager extends IntentService {

    /**
     * Volatile because onDestroy on the main thread reads it while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader object currently being used to implement the load() and save()
	 * functions. Only one loading/saving task can occur at a time.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Expander object currently being used to implement the expand() method.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set when a cancel request arrives. Used to halt a load or expand
	 * request that has not yet finished.
	 * 
	 * Kept {@code volatile} because it is set on the main thread and
	 * read on the worker thread.
	 */
	private volatile boolean cancelled;

    /**
     * The most recently loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Sends the local result and error broadcasts.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The name is given to the IntentService worker thread.
     */
    public PlaylistManager() {
		super("PlaylistManager");
	}

    /*
    * Setters/getters for the current Playlist.
    * */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    @Override
	public void onCreate() {
		super.onCreate();
        // Set in onCreate, before any request is handled, so every broadcast helper can use it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * Unless a save is under way, mark a running loader as cancelled.
		 * Cancel a running expander.
		 */
		if ((this.status != PlaylistStatus.SAVING)
				&& (this.loader != null)
				&& (loader.state == Playlist.PlaylistLoader.LoadState.LOADING
					|| loader.state == Playlist.PlaylistLoader.LoadState.SAVING)) {
			// Only the state changes here. The worker stops at load's next isCancelled check,
			// between tracks.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expander != null
                && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                    || (expander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING))) {
			this.expander.cancel();
		}
		// IntentService's onDestroy quits the worker looper, so queued requests that have not
		// started are dropped. A request already running continues.
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here at once, before they reach the worker queue
		if ((intent != null)
				&& "com.brabevia.songsofedsheeran.Audio439544.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Set on the main thread. The worker checks it after a load and before an expand.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf here also ends the service once the queue drains, and onDestroy runs its
			// own cancel checks.
			stopSelf();
		}
		
		// CANCEL still reaches the queue through super, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) 
			return;
		
		final String action = intent.getAction();
		if ("com.brabevia.songsofedsheeran.Audio439544.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the filename is checked. A rejected name then overwrites it
            // with ERROR_LOADING.
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(
                    "com.brabevia.songsofedsheeran.PlaylistManager.extra.FILENAME");
            // Default maximum age is one day
            final long maxAge = intent.getLongExtra(
                    "com.brabevia.songsofedsheeran.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);
            if ((filename == null) || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                // With a null filename the ERROR broadcast carries no FILENAME extra.
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // The cancel flag is set from onStartCommand on the main thread while this worker
            // thread runs, so it is checked again after the blocking load. A cancelled load
            // reports CANCELLED_LOADING even when the loader returned a playlist.
            if (cancelled
                    || ((loader != null) && loader.isCancelled())
                    || ((expander != null) && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null playlist here means not found, stale or a read error; STATUS tells which one.
            if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.brabevia.songsofedsheeran.Audio439544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.brabevia.songsofedsheeran.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.brabevia.songsofedsheeran.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            Intent broadcast = new Intent();
            broadcast.setAction("com.brabevia.songsofedsheeran.Audio439544.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The static current playlist is replaced only on a successful, uncancelled load; any
            // failure leaves the earlier playlist in place.
            currentPlaylist = playlist;
            broadcast.putExtra("com.brabevia.songsofedsheeran.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.brabevia.songsofedsheeran.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id);
            broadcastManager.sendBroadcast(broadcast);
		} else if ("com.brabevia.songsofedsheeran.Audio439544.PlaylistManager.action.EXPAND".equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            /*
            * Expand the currentPlaylist
            * Lastly, set currentPlaylist to the newly expanded Playlist
            * object and broadcast it.
            */
            Playlist currentPlaylist = PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                // With nothing to expand, ERROR carries neither a filename nor a playlist id.
                broadcastError(null, null);
                return;
            }
            // Captured here so the error broadcasts below name the playlist that was being
            // expanded.
            final String playlistId = currentPlaylist.id;
            final int filesID = intent.getIntExtra(
                    "com.brabevia.songsofedsheeran.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesID = intent.getIntExtra(
                    "com.brabevia.songsofedsheeran.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descrsID = intent.getIntExtra(
                    "com.brabevia.songsofedsheeran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesID = intent.getIntExtra(
                    "com.brabevia.songsofedsheeran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String saveFilename =
                    intent.getStringExtra("com.brabevia.songsofedsheeran.PlaylistManager.extra.FILENAME");
            // A missing FILENAME extra yields null, which passes this empty-string test;
            // savePlaylist then rejects the null name and reports ERROR_SAVING.
            final boolean saveAfterExpand = !"".equals(saveFilename)
                    && intent.getBooleanExtra(
                    "com.brabevia.songsofedsheeran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    false);
            Resources rsrc = null;

			/*
			 * A cancel request arrived before this handler method began
			 * running, so change status to _CANCELLED.
			 */
            Playlist newPlaylist = null;
			// The cancelled flag is never reset in the shown code. Once set, every later load or
			// expand handled by this service instance reports as cancelled.
			if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
			} else if ((currentPlaylist != null)
                        && ((rsrc = getResources()) != null)) {
                // Each EXPAND creates a new expander. The field then points at it, so CANCEL and
                // onDestroy act on this request.
                expander = new Playlist.PlaylistExpander(
                        currentPlaylist.id, currentPlaylist.name);
                if (this.expander != null) {
                    // Resource ids default to 0 when an extra is absent. getStringArray(0) throws
                    // Resources.NotFoundException, which is not caught here.
                    final String[] audioFilenames = rsrc
                            .getStringArray(filesID);
                    final String[] titles = rsrc
                            .getStringArray(titlesID);
                    final String[] descriptions = rsrc
                            .getStringArray(descrsID);
                    final String[] trackTypes = rsrc
                            .getStringArray(trackTypesID);
                    // Set parameters with what was loaded from saved information
                    expander.files = currentPlaylist.files;
                    expander.descriptions = currentPlaylist.descriptions;
                    expander.titles = currentPlaylist.titles;
                    expander.trackTypes = currentPlaylist.trackTypes;
                    newPlaylist = expander
                            .expand(audioFilenames, titles, descriptions, trackTypes)
                            .build();
                }
            }

            // A cancel that arrives during expand takes priority over a built playlist, so
            // newPlaylist is dropped and currentPlaylist keeps its earlier value.
            if ((this.expander != null) && this.expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (newPlaylist != null) {
                updateStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before currentPlaylist is replaced and
                // before PLAYLIST_EXPANDED is sent.
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.brabevia.songsofedsheeran.Audio439544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    PlaylistManager.currentPlaylist = newPlaylist;
                    broadcast.putExtra("com.brabevia.songsofedsheeran.PlaylistManager.extra.PLAYLIST_ID",
                            newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // The save runs on this same worker thread straight after the expand, so no other
                // queued request can run between the two.
                if (saveAfterExpand) {
                    // savePlaylist overwrites the EXPANDED status with SAVING and then SAVED or
                    // ERROR_SAVING, and sends its own broadcast.
                    savePlaylist(newPlaylist, saveFilename);
                }
            } else {
                // Reached when build returned null, which means the resource arrays differ in
                // length.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
		} else if ("com.brabevia.songsofedsheeran.Audio439544.PlaylistManager.action.SAVE".equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            final String saveFilename =
                    intent.getStringExtra("com.brabevia.songsofedsheeran.PlaylistManager.extra.FILENAME");
            // This saves whatever playlist is current when the request is handled. If none has
            // been loaded or expanded, the null is reported as ERROR_SAVING.
            savePlaylist(currentPlaylist, saveFilename);
		} else if ("com.brabevia.songsofedsheeran.Audio439544.PlaylistManager.action.CANCEL".equals(action)) {
            /* handled in onStartCommand() */
        }
	}

    /**
	 * Loads a playlist from the given file. Returns null if loading failed
	 * or was cancelled, or if maxAge is positive and the saved data is older
	 * than maxAge (or dated in the future).
	 */

	private Playlist loadPlaylist(String filename, long maxAge) {
		
		// Each load gets a new loader, stored in the field so CANCEL can mark it.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The clock is read before the file is read, so the time spent reading does not
				// add to the age.
				final long load_millisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!this.loader.isCancelled()
                        && loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
					// Age is measured from the loader's stored timestamp to the moment loading
					// began. Example: with maxAge 86400000 (one day), data saved 90000000 ms
					// before load is stale. A negative age, meaning a timestamp in the future, is
					// also stale.
					final long load_age = load_millisecs - loader.timestamp;
					// A maxAge of zero or less turns off the age check, so any saved playlist
					// counts as fresh. createLoadIntent passes 0, so playlists it requests are
					// never rejected as stale.
					final boolean testAge = maxAge > 0;
					if (testAge && ((load_age < 0) || (load_age > maxAge))) {
                        updateStatus(PlaylistStatus.STALE);
						return null;
					} else {
                        Playlist playlist = new Playlist(loader, this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			} catch (FileNotFoundException fnfe) {
                // A missing file is reported as NOT_FOUND, without a stack trace.
                updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// A cancelled load returns null with the status still LOADING. onHandleIntent's cancel
		// check then reports CANCELLED_LOADING.
		return null;
	}
	
	/**
	 * Writes the whole playlist to the given file, overwriting it.
	 */

	private void savePlaylist(Playlist saveMe, String filename) {
		// A null playlist or a missing name fails before any file is opened.
		if ((saveMe == null) || (filename == null)
                || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
			return;
		}
        updateStatus(PlaylistStatus.SAVING);
		// Replacing the loader means a cancel sent now marks the save loader, not an earlier load
		// loader; onDestroy skips it while status is SAVING.
		loader = new Playlist.PlaylistLoader(saveMe);
		if (loader == null)
			return;
		try {
			loader.state = Playlist.PlaylistLoader.LoadState.SAVING;
			DataOutputStream out = null;
			try {
                // MODE_PRIVATE replaces any earlier contents of the file.
                out = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(filename, Context.MODE_PRIVATE)));
				loader.write(out);
				loader.state = Playlist.PlaylistLoader.LoadState.COMPLETE;
			} catch (IOException ioe) {
				loader.state = Playlist.PlaylistLoader.LoadState.FAILED;
				throw ioe;
			} finally {
				// Flushing before close pushes buffered bytes to the file. An exception here
				// replaces any exception from write and is handled by the outer catch.
				if (out != null) {
                    try {
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
			}
        } catch (IOException ioe) {
			ioe.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVED is stored before PLAYLIST_SAVED is sent, so a receiver that calls readStatus sees
        // it.
        updateStatus(PlaylistStatus.SAVED);

        Intent broadcast = new Intent();
        broadcast.setAction("com.brabevia.songsofedsheeran.Audio439544.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brabevia.songsofedsheeran.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
	}

    /**
     * Status is stored in shared preferences as well as the field so that the static readers and
     * other components can see it. commit() writes synchronously on the worker thread, so a read
     * made after this call returns sees the new status.
     */
    private void updateStatus(PlaylistStatus status) {
        // The field is set first, so a broadcastError sent right after reports this status.
        this.status = status;
        SharedPreferences preferences =
                getSharedPreferences("com.brabevia.songsofedsheeran.Audio439544.PlaylistManager",
                                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /* Reads the last status stored by the service in its
    *  shared preferences. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences("com.brabevia.songsofedsheeran.Audio439544.PlaylistManager",
                        Context.MODE_PRIVATE);
        // Returns UNKNOWN until the service has stored a status at least once.
        if ((preferences != null)
                && preferences.contains("STATUS")) {
            String statusKey = preferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(statusKey);
        }
        return status;
    }

    /**
     * These read the stored status, which onDestroy never changes. They work without a running
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING ;
    }

    /**
     * The request carries a max age of 0, which turns the staleness check off.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent addressed to this service class.
        Intent load = new Intent(
                "com.brabevia.songsofedsheeran.Audio439544.PlaylistManager.action.LOAD",
                null,
                context,
                PlaylistManager.class);
        load.putExtra("com.brabevia.songsofedsheeran.PlaylistManager.extra.FILENAME", filename);
        load.putExtra("com.brabevia.songsofedsheeran.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return load;
    }

    /**
     * The STATUS extra holds the field at send time, so callers must call updateStatus before this
     * to report the right cause.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(
                "com.brabevia.songsofedsheeran.Audio439544.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brabevia.songsofedsheeran.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.brabevia.songsofedsheeran.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("com.brabevia.songsofedsheeran.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Every action and broadcast name in this class starts with this prefix. The extra keys do
     * not, since they lack the "Audio439544." part.
     */
    public static String getActionPrefix() {
        return "com.brabevia.songsofedsheeran.Audio439544.PlaylistManager.";
    }

}
