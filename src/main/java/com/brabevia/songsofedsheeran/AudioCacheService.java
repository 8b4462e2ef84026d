/*
 * Runs as an Android service that owns the active audio cache map, downloads remote audio into it,
 * deletes cached files, and hands saving and loading of maps to separate helper services. Commands
 * arrive through onStartCommand intents or through the binder returned by onBind. Each start path
 * records what is in flight in savingFilename, loadingFilename, pendingUris and activeTasks. Four
 * local receivers registered in onCreate take the helpers' results, clear those markers,
 * rebroadcast them as AudioCache broadcasts, and save the map once the last counted download ends.
 * Maps keyed by filename live in the static cachedMaps table so they outlive one service instance,
 * and onDestroy saves pending changes and detaches this service's listeners from every map.
 */
package com.brabevia.songsofedsheeran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.brabevia.songsofedsheeran.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the current audio cache map. Downloads files into the cache, deletes them again, and loads and
 * saves cache maps through helper services, broadcasting every change in status.
 */
public class AudioCacheService extends Service implements CacheIndex  {
    /**
     * Android creates the service through this no-argument constructor, and all setup happens in
     * onCreate.
     */
    public AudioCacheService() {
    }

    /**
     * Each receiver is created and registered only while its field is null, so a receiver is never
     * registered twice while this instance lives; onDestroy unregisters them and sets the fields
     * back to null.
     */
    @Override
    public void onCreate(){
        super.onCreate();

        // Must be set before any receiver is registered or any status change happens, because
        // internalStatusListener and every broadcast helper send through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id passed in getNotificationBuilder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // The id "audio_cache" must match the one used in getNotificationBuilder. Low
            // importance, with no lights, vibration or badge and hidden on the lock screen, keeps
            // the download progress quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already creates a map, so a new one is built here only when the
        // field is null or holds the AudioCacheMap.EMPTY instance.
        if(currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(mapListener);

        // Attaching internalStatusListener is what makes status changes stamp lastChangeTime and
        // go out as STATUS_CHANGE broadcasts; switchTo and the loader receiver repeat this step
        // for every map they make current.
        currentMap.statusListener = internalStatusListener;

        if(downloadReceiver == null){

            // Adding CATEGORY_DEFAULT to the filter lets intents that carry that category still
            // match, since a filter must contain every category of an intent it accepts.
            IntentFilter downloadedFilter = new IntentFilter();
            downloadedFilter.addAction("com.brabevia.songsofedsheeran.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.brabevia.songsofedsheeran.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.brabevia.songsofedsheeran.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.brabevia.songsofedsheeran.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.brabevia.songsofedsheeran.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if(downloadReceiver != null)
                broadcastManager.registerReceiver(downloadReceiver, downloadedFilter);
        }

        if(saveReceiver == null){

            IntentFilter savedFilter = new IntentFilter("com.brabevia.songsofedsheeran.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.brabevia.songsofedsheeran.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.brabevia.songsofedsheeran.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saveReceiver = new AudioCacheSaverReceiver();
            if(saveReceiver != null) {
                broadcastManager.registerReceiver(saveReceiver, savedFilter);
                // Empty means no save is in flight; save() compares the requested name against
                // this field and the saver receiver ignores results for any other name.
                savingFilename = "";
            }
        }

        if(loadReceiver == null){

            IntentFilter loadedFilter = new IntentFilter("com.brabevia.songsofedsheeran.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.brabevia.songsofedsheeran.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("com.brabevia.songsofedsheeran.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.brabevia.songsofedsheeran.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loadReceiver = new AudioCacheLoaderReceiver();
            if(loadReceiver != null) {
                broadcastManager.registerReceiver(loadReceiver, loadedFilter);
                // Empty means no load is in flight; load() and the loader receiver compare
                // filenames against this field.
                loadingFilename = "";
            }
        }

        // These results come from AudioCacheUpdater, which FileDownloaderReceiver starts for
        // downloads that belong to a cache other than the current one.
        if(updateReceiver == null){

            IntentFilter updaterFilter = new IntentFilter("com.brabevia.songsofedsheeran.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.brabevia.songsofedsheeran.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.brabevia.songsofedsheeran.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updateReceiver = new AudioCacheUpdaterReceiver();
            if(updateReceiver != null)
                broadcastManager.registerReceiver(updateReceiver, updaterFilter);
        }
    }

    /**
     * Dispatches on the intent action; unknown actions fall through to the return.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        String action = intent.getAction();

        // START only brings the service up; onCreate has already done the setup.
        if(action.equals("com.brabevia.songsofedsheeran.AudioCache.action.START")){
        } else if(action.equals("com.brabevia.songsofedsheeran.AudioCache.action.SAVE_CACHE")){
            // A missing or empty FILENAME falls back to currentFilename. For example, extra ""
            // with currentFilename "cacheA" saves "cacheA"; if both are empty the name stays empty
            // and save() returns without doing anything.
            String extraFilename = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.FILENAME");
            if(extraFilename == null || extraFilename.length() == 0)
                if(currentFilename != null && currentFilename.length() > 0)
                    extraFilename = currentFilename;

            // With ONLY_IF_CHANGED true the save runs only when lastChangeTime is later than
            // lastSaveTime; without it, the save is requested every time, subject to save()'s own
            // guards.
            if(!intent.getBooleanExtra("com.brabevia.songsofedsheeran.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                startSave(extraFilename);
        } else if(action.equals("com.brabevia.songsofedsheeran.AudioCache.action.LOAD_CACHE")){
            String extraFilename = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.FILENAME");
            if(extraFilename == null || extraFilename.length() == 0)
                if(currentFilename != null && currentFilename.length() > 0)
                    extraFilename = currentFilename;

            // load() ignores empty names and a name that is already being loaded.
            load(extraFilename);
        } else if(action.equals("com.brabevia.songsofedsheeran.AudioCache.action.SET_ITEM")){
            String fromUri = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.FROM_URI");
            String extraStatus = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.STATUS");
            // The status text must be a CacheStatus constant name, the same form STATUS_CHANGE
            // broadcasts carry through status.name(); Enum.valueOf throws IllegalArgumentException
            // for any other text.
            if(extraStatus != null)
                setStatus(fromUri, CacheStatus.valueOf(extraStatus));
        } else if(action.equals("com.brabevia.songsofedsheeran.AudioCache.action.DOWNLOAD")){
            String extraFromUri = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.FROM_URI");
            boolean extraOverwrite = intent.getBooleanExtra("com.brabevia.songsofedsheeran.extra.OVERWRITE", false);
            boolean extraAutoplay = intent.getBooleanExtra("com.brabevia.songsofedsheeran.extra.AUTOPLAY", false);
            // The PendingIntent travels with the download request and is sent when a DOWNLOADED or
            // updater SAVED result arrives with AUTOPLAY set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brabevia.songsofedsheeran.extra.AUTOPLAY_INTENT");
            startDownload(extraFromUri, extraOverwrite, extraAutoplay, autoplayIntent);
        } else if(action.equals("com.brabevia.songsofedsheeran.AudioCache.action.DELETE")){
            String fromUri = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.FROM_URI");
            delete(fromUri);
        }

        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // start intents are still waiting.
        return START_NOT_STICKY;
    }

    /**
     * Called when the last counted task ends and from onDestroy; it writes the current map back to
     * currentFilename only when a change is newer than the last completed save.
     */
    private void saveIfChanged(){
        if(hasUnsavedChanges()){
            save(currentFilename, currentMap);
        }
    }

    /**
     * Unlike saveIfChanged, this requests a save whether or not anything changed.
     */
    final void startSave(String saveFilename){
        save(saveFilename, currentMap);
    }

    private void save(String saveFilename, AudioCacheMap saveMap){
        // A null or empty name or a null map makes the request a no-op.
        if(saveFilename == null || saveFilename.length() == 0 || saveMap == null)
            return;

        // A second request for the name already being saved is dropped; savingFilename is cleared
        // again by the saver's SAVED, CANCELLED or ERROR result.
        if(saveFilename.equals(savingFilename))
            return;

        Intent saveAudioCache = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the filename, so the map is first put into the static cachedMaps
        // table under that name.
        putMap(saveFilename, saveMap);
        saveAudioCache.putExtra("com.brabevia.songsofedsheeran.extra.FILENAME", saveFilename);

        // Set before the saver starts, so any further request for the same name is rejected until
        // a result clears it.
        savingFilename = saveFilename;
        // On API 26 and later this starts the saver as a foreground service; on older versions
        // ContextCompat falls back to startService.
        ContextCompat.startForegroundService(this, saveAudioCache);
    }

    /**
     * Results arrive at AudioCacheLoaderReceiver, which matches them against loadingFilename set
     * here.
     */
    final void load(String loadFilename){
        if(loadFilename != null && loadFilename.length() > 0 && !loadFilename.equals(loadingFilename)){
            Intent loadAudioCache = new Intent(this, AudioCacheLoader.class);
            loadAudioCache.putExtra("com.brabevia.songsofedsheeran.extra.FILENAME", loadFilename);

            loadingFilename = loadFilename;
            startService(loadAudioCache);

            // queuedFilename holds a name whose load waits for the running save to end, and the
            // saver receiver loads it then; starting it here clears it so those handlers don't
            // start the same load again.
            if(loadFilename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Creates the static table on first use. A null map removes the entry instead of storing it,
     * since ConcurrentHashMap rejects null values; a null or empty filename is ignored.
     */
    static public void putMap(String filename, AudioCacheMap map){
        if(filename == null || filename.length() == 0)
            return;

        if (cachedMaps == null)
            cachedMaps = new ConcurrentHashMap<>();

        if (cachedMaps != null){
            if (map != null)
                cachedMaps.put(filename, map);
            else
                cachedMaps.remove(filename);
        }
    }

    /**
     * Returns null when the name is empty, the table has not been created yet, or no map is stored
     * under the name.
     */
    static public AudioCacheMap getMap(String filename){
        if(filename != null && filename.length() > 0 && cachedMaps != null)
            return cachedMaps.get(filename);
        else
            return null;
    }

    /**
     * Makes filename the current cache. With no stored map, a new empty map is registered under
     * the name and a load is started; with a stored map, listeners are reattached and, when
     * saveCurrent is true, the outgoing map is passed to foundMap.merge before the switch.
     * currentFilename is updated in both cases.
     */
    final void switchTo(String filename, boolean saveCurrent){
        AudioCacheMap foundMap = getMap(filename);

        if(foundMap == null){
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = internalStatusListener;
            putMap(filename, currentMap);

            // The fresh map stays current until the loader's LOADED result calls switchTo again
            // for this name.
            load(filename);
        } else {
            // Stored maps may have had their listeners cleared by an earlier instance's onDestroy,
            // so they are attached to this instance again here.
            foundMap.mapListener = mapListener;
            foundMap.statusListener = internalStatusListener;

            if(saveCurrent && currentMap != null && foundMap != currentMap)
                foundMap.merge(currentMap);

            currentMap = foundMap;
        }
        currentFilename = filename;
    }

    /**
     * Both times come from System.currentTimeMillis and start at 0. For example, a change at 1000
     * and a completed save at 1200 gives false, and a later change at 1300 gives true.
     */
    private boolean hasUnsavedChanges(){
        return lastChangeTime > lastSaveTime;
    }

    // pendingUris keeps track of which uris are currently being downloaded
    private void markPending(String fromUri){
        // Created on first use and set back to null by the receivers whenever the last uri is
        // removed.
        if(pendingUris == null)
            pendingUris = new ArraySet<>();

        pendingUris.add(fromUri);
    }

    /**
     * Returns false for a null uri or while no download is pending.
     */
    final boolean isPending(String fromUri){
        return pendingUris != null && fromUri != null && pendingUris.contains(fromUri);
    }

    /**
     * Starts a download with no overwrite and no autoplay, and returns startDownload's result.
     */
    public final boolean download(String fromUri){
        return startDownload(fromUri, false, false, null);
    }

    /**
     * One builder is created and reused, so every later call shares its title, icon and ongoing
     * flag; callers set the content text and progress each time before build().
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if(notificationBuilder == null){
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the uri is already pending, already present in the cache, or a download
     * was started; returns false for a null map, an empty uri, or no network.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent){
        // A repeated request for a uri still in flight is answered with true and starts nothing
        // new.
        if(isPending(fromUri))
            return true;

        if(currentMap != null && fromUri != null && fromUri.length() > 0){
            // With overwrite false and a local entry whose file exists, nothing is downloaded:
            // status becomes READY and ALREADY_IN_CACHE is broadcast. If the local file is
            // missing, control falls through to a new download.
            if (!overwrite && currentMap.isLocal(fromUri)) {
                // item has already been added
                String toPath = currentMap.getPath(fromUri);
                File destFile = new File(toPath);
                if (destFile.exists()) {
                    currentMap.setStatus(fromUri, CacheStatus.READY);

                    // item was already downloaded, broadcast result immediately
                    Intent downloaded = new Intent();
                    downloaded.setAction("com.brabevia.songsofedsheeran.AudioCache.broadcast.ALREADY_IN_CACHE");
                    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaded.putExtra("com.brabevia.songsofedsheeran.extra.FROM_URI", fromUri);
                    downloaded.putExtra("com.brabevia.songsofedsheeran.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloaded);

                    return true;
                }
            }

            // Without a network the method returns false and leaves the map unchanged.
            if(NetworkUtils.isAvailable()){
                currentMap.setStatus(fromUri, CacheStatus.QUEUED);
                // note mkdirs will do nothing if the directory exists
                new File(currentMap.getDirectory()).mkdirs();
                // The map picks the file name and records it for the uri before TO_PATH is taken
                // from it below.
                String filename = currentMap.createFilename(fromUri);

                currentMap.setFilename(fromUri, filename);
                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("com.brabevia.songsofedsheeran.extra.FROM_URI", fromUri);
                download.putExtra("com.brabevia.songsofedsheeran.extra.TO_PATH", currentMap.getPath(fromUri));
                download.putExtra("com.brabevia.songsofedsheeran.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.brabevia.songsofedsheeran.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache that is current when it starts;
                // FileDownloaderReceiver compares this with currentFilename to decide whether the
                // result belongs to currentMap or must go to AudioCacheUpdater.
                download.putExtra("com.brabevia.songsofedsheeran.extra.AUDIO_CACHE_FILENAME", currentFilename);
                download.putExtra("com.brabevia.songsofedsheeran.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null)
                    download.putExtra("com.brabevia.songsofedsheeran.extra.AUTOPLAY_INTENT", autoplayIntent);

                download.putExtra("com.brabevia.songsofedsheeran.extra.OVERWRITE", overwrite);

                // responses with these MIME types are not accepted as downloads
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");

                download.putStringArrayListExtra("com.brabevia.songsofedsheeran.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The empty content text clears any file name the shared builder still carries
                // from an earlier download.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Each started download adds one; every counted success, cancel or error subtracts
                // one, and at zero the map is saved and the foreground notification removed.
                ++activeTasks;
                // Uses the same notification id as the PROGRESS handler, so progress updates
                // replace this notification.
                this.startForeground(R.id.audio_download_notification, notification);

                startService(download);
                markPending(fromUri);

                return true;
            }
        }
        return false;
    }

    /**
     * Requires a map, a non-empty uri, an available network and a local entry; then it returns
     * true even if the path is empty or the deletion is still running.
     */
    public final boolean delete(String fromUri){
        if(currentMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isAvailable() && currentMap.isLocal(fromUri)){
            // Final so the anonymous callback below can read it.
            final String path = currentMap.getPath(fromUri);

            if(path != null && path.length() > 0){
                File file = new File(path);

                if(file.exists()){
                    // The callback reads the currentMap field when the task reports back, so it
                    // acts on whichever map is current at that moment.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
                        @Override
                        public void onDeleteResult(boolean deleted){
                            if(deleted) {
                                currentMap.setFlag(fromUri, false);
                                currentMap.setStatus(fromUri, CacheStatus.READY);
                                broadcastDeleted(fromUri, path);
                            } else
                                broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    // The file is already gone, so only the map is reset, without a DELETED
                    // broadcast.
                    currentMap.setFlag(fromUri, false);
                    currentMap.setStatus(fromUri, CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * This getter and the delegating methods below act on currentMap and fall back to
     * CacheItem.empty(), false or "" when it is null, as it is after onDestroy.
     */
    public final CacheItem getCacheItem(String curUri){
        if(currentMap != null)
            return currentMap.getCacheItem(curUri);
        else
            return CacheItem.empty();
    }

    public final boolean isTracked(String curUri){
        if(currentMap != null)
            return currentMap.isTracked(curUri);
        else
            return false;
    }

    public final boolean isLocal(String curUri){
        if(currentMap != null) 
            return currentMap.isLocal(curUri);
        else
            return false;
    }

    public final void setFlag(String curUri, boolean local){
        if(currentMap != null)
            currentMap.setFlag(curUri, local);
    }

    public final void setProgress(String curUri, int percent){
        if(currentMap != null)
            currentMap.setProgress(curUri, percent);
    }

    public final void setStatus(String curUri, CacheStatus status){
        if(currentMap != null)
            currentMap.setStatus(curUri, status);
    }

    public final String getPath(String curUri){
        if(currentMap != null)
            return currentMap.getPath(curUri);
        else
            return "";
    }

    /**
     * Unregisters the receivers before saving so no helper result can change state afterwards; the
     * result of the save started below is therefore not heard by this instance.
     */
    @Override
    public void onDestroy(){
        if(downloadReceiver != null){
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if(saveReceiver != null){
            broadcastManager.unregisterReceiver(saveReceiver);
            saveReceiver = null;
            // Clearing savingFilename here means the saveIfChanged call below is not dropped even
            // if a save of the same name was in flight.
            savingFilename = "";
        }

        if(loadReceiver != null){
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
            loadingFilename = "";
        }

        if(updateReceiver != null){
            broadcastManager.unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }

        saveIfChanged();

        if(currentMap != null){
            currentMap.statusListener = null;
            currentMap.mapListener = null;
        }
        // With currentMap null, the delegating getters return their defaults.
        currentMap = null;

        // Maps switched away from stay in the static cachedMaps, so they let go of this service too
        if(cachedMaps != null)
            for(AudioCacheMap map : cachedMaps.values())
                if(map.statusListener == internalStatusListener){
                    map.statusListener = null;
                    map.mapListener = null;
                }

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance, so bound clients can reach its
     * methods through it.
     */
    @Override
    public IBinder onBind(Intent intent){
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all had
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent){
        return true;
    }

    /**
     * Handles AudioCacheLoader results in two modes selected by MERGE_AND_DELETE: folding a loaded
     * file into the current map and removing the file, or applying a normal load for the current
     * name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver{
        public AudioCacheLoaderReceiver(){}

        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();

            if("com.brabevia.songsofedsheeran.AudioCacheLoader.broadcast.LOADED".equals(action)){
                String extraFilename = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.FILENAME");

                if(extraFilename != null && extraFilename.length() > 0){
                    // In merge mode the loaded file must differ from currentFilename and have a
                    // stored map; otherwise the result is ignored.
                    boolean mergeAndDeleteFile = intent.getBooleanExtra("com.brabevia.songsofedsheeran.extra.MERGE_AND_DELETE", false);

                    if(mergeAndDeleteFile) {
                        if (extraFilename != null && extraFilename.length() > 0 && !extraFilename.equals(currentFilename)) {
                            AudioCacheMap previousMap = getMap(extraFilename);

                            if (previousMap != null) {
                                if (previousMap != null) {
                                    previousMap.mapListener = mapListener;
                                    previousMap.statusListener = internalStatusListener;

                                    // previousMap.merge receives the current map, then previousMap
                                    // becomes current and is stored under currentFilename, so the
                                    // current name now points at the combined map.
                                    if (previousMap != currentMap && currentMap != null)
                                        previousMap.merge(currentMap);

                                    currentMap = previousMap;
                                    putMap(currentFilename, currentMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the loaded file is deleted there in the
                                // background and the result is ignored.
                                File deleteFile = getFileStreamPath(extraFilename);
                                final String deleteFilePath = deleteFile.getAbsolutePath();

                                if (deleteFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
                                        @Override
                                        public void onDeleteResult(boolean deleted){
                                            // the result is not used
                                        }
                                    });
                                    deleteTask.execute(deleteFilePath);
                                }

                                // Sets the notfound_ preference for the merged name, which
                                // isMarkedNotFound then reports as true.
                                markNotFound(AudioCacheService.this, extraFilename);

                                // Removes the merged name from the table so it no longer resolves
                                // to the map that is now current.
                                if(extraFilename != null && extraFilename.length() > 0 && cachedMaps != null)
                                    cachedMaps.remove(extraFilename);

                                // Stamping the change time makes the combined map count as unsaved
                                // for saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(extraFilename);
                            }
                        }
                    } else {
                        // A load is applied only if its name is still current. For example, if "A"
                        // was loading and the user switched to "B", a LOADED result for "A" only
                        // clears loadingFilename.
                        if (extraFilename.equals(currentFilename)) {
                            // switchTo looks the name up with getMap; when a different map is
                            // stored under it, the map used while loading is merged into it before
                            // it becomes current.
                            switchTo(extraFilename, true);

                            if(extraFilename.equals(queuedFilename))
                                queuedFilename = "";

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(extraFilename);

                            // Cleared only after switchTo, so if switchTo finds no stored map and
                            // calls load for this name, that call is ignored as a duplicate of the
                            // in-flight load.
                            loadingFilename = "";
                        } else if (extraFilename.equals(loadingFilename))
                            loadingFilename = "";
                    }
                }
            } else if("com.brabevia.songsofedsheeran.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.FILENAME");

                // Cancellation is reported only for the load still being tracked.
                if(filename != null && filename.equals(loadingFilename)){

                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if("com.brabevia.songsofedsheeran.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
                String filename = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.FILENAME");

                boolean mergeAndDeleteFile = intent.getBooleanExtra("com.brabevia.songsofedsheeran.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only flagged as not found; no error is broadcast
                // and loadingFilename is untouched.
                if(mergeAndDeleteFile) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if(filename != null && filename.equals(loadingFilename)){

                        broadcastError();

                        loadingFilename = "";
                    }
                }
            } else if("com.brabevia.songsofedsheeran.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.FILENAME");

                boolean mergeAndDeleteFile = intent.getBooleanExtra("com.brabevia.songsofedsheeran.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are ignored.
                if(!mergeAndDeleteFile) {
                    if(filename != null && filename.equals(loadingFilename)){

                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Acts only on results for the save in flight; each outcome clears savingFilename and starts
     * any load queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver{
        public AudioCacheSaverReceiver(){}

        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();

            if("com.brabevia.songsofedsheeran.AudioCacheSaver.broadcast.SAVED".equals(action)){
                String filename = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.FILENAME");

                if(filename != null && filename.equals(savingFilename)){
                    // The time is taken when SAVED arrives. For example, with save() at 1000, a
                    // status change at 1100 and SAVED at 1200, hasUnsavedChanges returns false.
                    lastSaveTime = System.currentTimeMillis();

                    Intent saved = new Intent();
                    saved.setAction("com.brabevia.songsofedsheeran.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.brabevia.songsofedsheeran.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saved);

                    savingFilename = "";

                    // Starts the waiting load now that the save has ended, then clears the queue.
                    if(queuedFilename != null && queuedFilename.length() > 0){
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }

            } else if("com.brabevia.songsofedsheeran.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.FILENAME");

                // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
                // unsaved.
                if(filename != null && filename.equals(savingFilename)){

                    broadcastCancelled(filename);
                    savingFilename = "";

                    if(queuedFilename != null && queuedFilename.length() > 0){
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if("com.brabevia.songsofedsheeran.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.FILENAME");

                // A failed save also leaves lastSaveTime unchanged and sends the error broadcast
                // without details.
                if(filename != null && filename.equals(savingFilename)){

                    broadcastError();
                    savingFilename = "";

                    if(queuedFilename != null && queuedFilename.length() > 0){
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each broadcast helper builds an intent with CATEGORY_DEFAULT and sends it through the local
     * broadcast manager only.
     */
    final void broadcastDownloaded(String fromUri, String toPath){
        Intent downloaded = new Intent();
        downloaded.setAction("com.brabevia.songsofedsheeran.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.brabevia.songsofedsheeran.extra.FROM_URI", fromUri);
        downloaded.putExtra("com.brabevia.songsofedsheeran.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloaded);
    }

    final void broadcastLoaded(String filename){
        Intent loaded = new Intent();
        loaded.setAction("com.brabevia.songsofedsheeran.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.brabevia.songsofedsheeran.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loaded);
    }

    final void broadcastCancelled(String filename){
        Intent cancelled = new Intent();
        cancelled.setAction("com.brabevia.songsofedsheeran.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.brabevia.songsofedsheeran.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelled);
    }

    final void broadcastDeleted(String fromUri, String toPath){
        Intent deleted = new Intent();
        deleted.setAction("com.brabevia.songsofedsheeran.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.brabevia.songsofedsheeran.extra.FROM_URI", fromUri);
        deleted.putExtra("com.brabevia.songsofedsheeran.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(deleted);
    }


    /**
     * FILE is sent as an empty string, so receivers reading it get "" rather than null when no uri
     * is known.
     */
    final void broadcastError(){
        Intent error = new Intent();
        error.setAction("com.brabevia.songsofedsheeran.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.brabevia.songsofedsheeran.extra.FILE", "");
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Carries both the uri and a readable message, as the delete paths and the downloader error
     * handler use it.
     */
    final void broadcastError(String fromUri, String errorMessage){
        Intent error = new Intent();
        error.setAction("com.brabevia.songsofedsheeran.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.brabevia.songsofedsheeran.extra.ERROR_MESSAGE", errorMessage);
        error.putExtra("com.brabevia.songsofedsheeran.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Handles FileDownloader results. isCurrentCache tells whether the download was tagged with
     * the current cache; otherwise a result still updates currentMap when that map tracks the uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver{
        public FileDownloaderReceiver(){}

        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            String receivedFilename = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.AUDIO_CACHE_FILENAME");
            // For example, a download started under "A" after the user switched to "B" gives false
            // here.
            boolean isCurrentCache = receivedFilename != null && receivedFilename.equals(currentFilename);

            if("com.brabevia.songsofedsheeran.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                String fromUri = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentMap.isTracked(fromUri))){
                    String toPath = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.TO_PATH");

                    currentMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    // Records the uri as pending even when this instance did not start the
                    // download itself.
                    markPending(fromUri);

                    Intent downloading = new Intent();
                    downloading.setAction("com.brabevia.songsofedsheeran.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.brabevia.songsofedsheeran.extra.FROM_URI", fromUri);
                    downloading.putExtra("com.brabevia.songsofedsheeran.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloading);
                }
            }
            // An action equals at most one of these strings, so at most one branch runs even
            // though this starts a new if chain.
            if("com.brabevia.songsofedsheeran.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                String fromUri = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0) {

                    if(isCurrentCache || currentMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.TO_PATH");

                        // The local flag and DOWNLOADED status are set before the autoplay intent
                        // is sent.
                        currentMap.setFlag(fromUri, true);
                        currentMap.setStatus(fromUri, CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.brabevia.songsofedsheeran.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brabevia.songsofedsheeran.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null)
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                        }

                        // Taken before the uri is removed from pendingUris, because isPending
                        // would be false afterwards.
                        boolean decrementTasks = isCurrentCache || isPending(fromUri);

                        if(pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if(pendingUris.isEmpty())
                                pendingUris = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if(decrementTasks) {
                            // this will trigger saving the cache
                            --activeTasks;
                            // Clamping to zero keeps surplus results from driving the counter
                            // negative; true in stopForeground also removes the notification.
                            if (activeTasks <= 0) {
                                activeTasks = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // Results for another cache are passed to AudioCacheUpdater with action
                    // SET_DOWNLOADED, the original extras, and the cache name, KEY and PATH; its
                    // reply reaches AudioCacheUpdaterReceiver.
                    if(!isCurrentCache){
                        String toPath = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.TO_PATH");

                        // All three values must be non-empty, or the updater is not started.
                        if(receivedFilename != null && !receivedFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent audioCacheUpdater = new Intent("com.brabevia.songsofedsheeran.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                audioCacheUpdater.putExtras(intent.getExtras());

                            audioCacheUpdater.putExtra("com.brabevia.songsofedsheeran.extra.AUDIO_CACHE_FILENAME", receivedFilename);
                            audioCacheUpdater.putExtra("com.brabevia.songsofedsheeran.extra.KEY", fromUri);
                            audioCacheUpdater.putExtra("com.brabevia.songsofedsheeran.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, audioCacheUpdater);
                        }
                    }
                }

            } else if("com.brabevia.songsofedsheeran.FileDownloader.broadcast.PROGRESS".equals(action)){
                String fromUri = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentMap.isTracked(fromUri))){
                    long downloadedBytes = intent.getLongExtra("com.brabevia.songsofedsheeran.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.brabevia.songsofedsheeran.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.TO_PATH");
                    String filename = "";

                    if(path != null){
                        // Takes the text after the last '/' or, failing that, the last '\'. For
                        // example "/data/files/song.mp3" gives "song.mp3".
                        int sepIdx = path.lastIndexOf('/');
                        if(sepIdx < 0)
                            sepIdx = path.lastIndexOf('\\');

                        if(sepIdx >= 0)
                            filename = path.substring(sepIdx + 1);
                        else
                            filename = path;
                    }

                    // Byte counts become max and progress directly, so 1048576 of 4194304 bytes
                    // shows the bar a quarter full.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)downloadedBytes, false)
                            .build();

                    // Posting under the foreground notification's id updates that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if("com.brabevia.songsofedsheeran.FileDownloader.broadcast.CANCELLED".equals(action)){
                String fromUri = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0){
                    // A download started for another cache is still counted off here
                    if(isCurrentCache || currentMap.isTracked(fromUri))
                        currentMap.setStatus(fromUri, CacheStatus.CANCELLED);

                    // Only current-cache or pending downloads are counted off, matching what
                    // startDownload counted.
                    if(isCurrentCache || isPending(fromUri)) {

                        if(pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if(pendingUris.isEmpty())
                                pendingUris = null;
                        }

                        // this will trigger saving the cache
                        --activeTasks;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

            } else if("com.brabevia.songsofedsheeran.FileDownloader.broadcast.ERROR".equals(action)){
                String fromUri = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0){
                    // A non-empty ERROR_MESSAGE selects the detailed error broadcast; otherwise
                    // the bare one is sent.
                    if(isCurrentCache || currentMap.isTracked(fromUri)) {
                        currentMap.setStatus(fromUri, CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.ERROR_MESSAGE");

                        if(errorMessage != null && errorMessage.length() > 0)
                            broadcastError(fromUri, errorMessage);
                        else
                            broadcastError();
                    }

                    // this will trigger saving the cache
                    if(isCurrentCache || isPending(fromUri)) {
                        if(pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if(pendingUris.isEmpty())
                                pendingUris = null;
                        }

                        --activeTasks;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads stored into another cache; only keys still
     * pending count against activeTasks.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver{
        public AudioCacheUpdaterReceiver(){}

        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();

            if("com.brabevia.songsofedsheeran.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                String key = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.KEY");

                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.brabevia.songsofedsheeran.extra.AUTOPLAY", false);
                    // Sends the autoplay intent copied from the downloader's extras when AUTOPLAY
                    // is set.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.brabevia.songsofedsheeran.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null)
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                    }

                    // DOWNLOADED is broadcast in both branches; only a pending key is also removed
                    // and counted off.
                    if(isPending(key)){
                        if(pendingUris != null) {
                            pendingUris.remove(key);
                            if(pendingUris.isEmpty())
                                pendingUris = null;
                        }

                        broadcastDownloaded(key, path);

                        // this will trigger saving the cache
                        --activeTasks;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(key, path);
                }

            } else if("com.brabevia.songsofedsheeran.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                String key = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.KEY");

                // A cancelled update is counted off without any broadcast.
                if(key != null && key.length() > 0){
                    if(isPending(key)){
                        if(pendingUris != null) {
                            pendingUris.remove(key);
                            if(pendingUris.isEmpty())
                                pendingUris = null;
                        }

                        // this will trigger saving the cache
                        --activeTasks;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

            } else if("com.brabevia.songsofedsheeran.AudioCacheUpdater.broadcast.ERROR".equals(action)){
                String key = intent.getStringExtra("com.brabevia.songsofedsheeran.extra.KEY");

                // A failed update is likewise counted off silently.
                if(key != null && key.length() > 0){
                    if(isPending(key)){
                        if(pendingUris != null) {
                            pendingUris.remove(key);
                            if(pendingUris.isEmpty())
                                pendingUris = null;
                        }

                        --activeTasks;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Empty means no named cache is current; save and load requests fall back to it, and downloads
     * are tagged with it.
     */
    String currentFilename = "";

    /**
     * When non-null, it receives every status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private CacheListener statusListener;
    /**
     * Name of a load that waits for the running save; the saver receiver starts it and load()
     * clears it.
     */
    private String queuedFilename = "";
    private String savingFilename;
    private String loadingFilename;
    /**
     * Stamped by internalStatusListener and by the loader receiver; compared with lastSaveTime in
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Number of counted downloads not yet finished; kept at zero or above by the receivers.
     */
    private int activeTasks;
    private Set<String> pendingUris;

    /**
     * Static, so the stored maps are shared by all instances and last as long as the process.
     */
    private static Map<String, AudioCacheMap> cachedMaps;

    /**
     * Turns a map's report of a file deletion into a DELETED broadcast or an error broadcast with
     * a readable message.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener(){

        @Override
        public void onFileDeleted(String fromUri, String path, boolean deleted){
            if(deleted)
                broadcastDeleted(fromUri, path);
            else
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Declared after mapListener because Java rejects a simple-name forward reference in a field
     * initializer; the statusListener is attached in onCreate.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheSaverReceiver saveReceiver;
    private AudioCacheLoaderReceiver loadReceiver;
    private AudioCacheUpdaterReceiver updateReceiver;

    /**
     * Every change stamps lastChangeTime, broadcasts STATUS_CHANGE with the status name and uri,
     * and then forwards to statusListener.
     */
    private CacheListener internalStatusListener = new CacheListener(){

        @Override
        public void onStatusChanged(String curUri, CacheStatus status){
            lastChangeTime = System.currentTimeMillis();

            Intent statusChangeBroadcast = new Intent();
            statusChangeBroadcast.setAction("com.brabevia.songsofedsheeran.AudioCache.broadcast.STATUS_CHANGE");
            statusChangeBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            statusChangeBroadcast.putExtra("com.brabevia.songsofedsheeran.extra.STATUS", status.name());
            statusChangeBroadcast.putExtra("com.brabevia.songsofedsheeran.extra.FILE", curUri);
            broadcastManager.sendBroadcast(statusChangeBroadcast);

            if(statusListener != null)
                statusListener.onStatusChanged(curUri, status);
        }
    };

    /**
     * Reads the key "notfound_" plus the filename, for example "notfound_cacheA", with false as
     * the default.
     */
    static boolean isMarkedNotFound(Context context, String filename){
        if(filename.length() > 0){
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if(sharedPref != null)
                return sharedPref.getBoolean("notfound_" + filename, false);
        }

        return false;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename){
        if(filename != null && filename.length() > 0){
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if(sharedPref != null){
                SharedPreferences.Editor editor = sharedPref.edit();
                if(editor != null){
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Set in onCreate; every broadcast from this service and all receiver registration go through
     * it.
     */
    LocalBroadcastManager broadcastManager;
}
