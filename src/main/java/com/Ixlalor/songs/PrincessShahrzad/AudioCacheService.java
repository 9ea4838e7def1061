/*
 * Keeps the map of downloaded audio items for one cache file at a time, and hands the real work to
 * other services: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and
 * read maps, and AudioCacheUpdater records downloads that belong to another cache file. Each of
 * those services reports back by local broadcast to one of four inner receivers, which update item
 * status, the pending-download set and the activeDownloads counter. When that counter reaches
 * zero, the service saves if needed and leaves the foreground. Maps move between the service and
 * its helpers through the static audioCacheMaps registry, keyed by file name. Status changes stamp
 * lastChangedTime, which saveIfChanged compares with lastSavedTime. The loadingFileName and
 * savingFileName guards keep one load and one save in flight per name.
 */
package com.Ixlalor.songs.PrincessShahrzad;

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
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through onBind, and started intents go through onStartCommand,
 * so both routes reach the same download, deleteCache, saveCache and loadCache methods and share
 * one audioCacheMap.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    
    /**
     * SharedPreferences file that holds only the not-found flags; each flag's key is PREF_NOTFOUND
     * followed by the cache file name, for example "notfound_" + "list1".
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String PREF_NOTFOUND = "notfound_";
    
    /**
     * Intent actions that onStartCommand compares against; the branches it acts on read their
     * arguments from the EXTRA_ keys below.
     */
    public static final String ACTION_SAVE_CACHE = "com.example.songs.PrincessShahrzad.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.example.songs.PrincessShahrzad.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.example.songs.PrincessShahrzad.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.example.songs.PrincessShahrzad.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.example.songs.PrincessShahrzad.AudioCache.action.DELETE";
    public static final String ACTION_START = "com.example.songs.PrincessShahrzad.AudioCache.action.START";
    
    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so they reach receivers in this
     * process only.
     */
    public static final String BROADCAST_DOWNLOADING = "com.example.songs.PrincessShahrzad.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.example.songs.PrincessShahrzad.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.example.songs.PrincessShahrzad.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_SAVED = "com.example.songs.PrincessShahrzad.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.example.songs.PrincessShahrzad.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.example.songs.PrincessShahrzad.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.example.songs.PrincessShahrzad.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.example.songs.PrincessShahrzad.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGE = "com.example.songs.PrincessShahrzad.AudioCache.broadcast.STATUS_CHANGE";
    
    /**
     * Extra keys shared by this service's own broadcasts, the intents it accepts and the intents
     * it sends to FileDownloader and AudioCacheUpdater.
     */
    public static final String EXTRA_FILENAME = "com.example.songs.PrincessShahrzad.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.example.songs.PrincessShahrzad.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FILE = "com.example.songs.PrincessShahrzad.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.example.songs.PrincessShahrzad.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.example.songs.PrincessShahrzad.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.example.songs.PrincessShahrzad.extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE = "com.example.songs.PrincessShahrzad.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.example.songs.PrincessShahrzad.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.example.songs.PrincessShahrzad.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_STATUS = "com.example.songs.PrincessShahrzad.extra.STATUS";
    
    /**
     * The channel with this id is created in onCreate on API 26 and later, and
     * getNotificationBuilder uses the same id; on those versions a notification posted to a
     * channel that does not exist is not shown.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    
    /**
     * Turns a delete result reported by the map into either a DELETED broadcast or an ERROR
     * broadcast carrying a localized message. setCurrentFile and the merge path attach it to every
     * map they adopt, so callbacks keep reaching this instance after the map is swapped.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public void onFileDeleted(String key, String path, boolean isSuccess) {
            if (isSuccess) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }};
    
    /**
     * The map for currentFileName. setCurrentFile and the merge path replace it, and onDestroy
     * sets it to null, which is why every API method checks it for null first.
     */
    AudioCacheMap audioCacheMap = new AudioCacheMap(mapListener);
    
    /**
     * Empty until setCurrentFile runs. It is the default name for save and load requests, and
     * download stamps it on every FileDownloader intent so that the receivers can tell which cache
     * file a broadcast belongs to.
     */
    String currentFileName = "";
    
    /**
     * Name of the load in flight. loadCache will not start the same name twice, and the loader
     * receiver acts only on broadcasts for this name, then resets it to "".
     */
    private String loadingFileName;
    
    /**
     * Name of the save in flight. startSaver refuses to start a second save for the same name, and
     * the saver receiver accepts only outcomes for this name.
     */
    private String savingFileName;
    
    /**
     * A load to run once the current save reports SAVED, CANCELLED or ERROR; each of those
     * handlers calls loadCache with it and then clears it.
     */
    private String pendingLoadFileName = "";
    
    /**
     * Receives every status change after it has been broadcast, when it is not null.
     */
    private StatusListener listener;
    
    /**
     * Stays at zero or above: each decrement in the receivers is followed by a clamp back to zero.
     */
    private int activeDownloads;
    
    /**
     * Wall-clock milliseconds of the last status change, load or merge. Example: a change at 1000
     * with lastSavedTime 900 counts as unsaved.
     */
    private long lastChangedTime;
    
    /**
     * Set only when a SAVED broadcast for savingFileName arrives; cancelled or failed saves leave
     * the changes counted as unsaved.
     */
    private long lastSavedTime;
    
    /**
     * Keys whose download this service is tracking. It is created lazily and set back to null once
     * empty, so isPending must handle null.
     */
    private Set<String> pendingDownloads;
    
    /**
     * Each receiver field is non-null only while it is registered: onCreate registers it and
     * onDestroy unregisters it and clears the field.
     */
    private FileDownloaderReceiver downloaderReceiver;
    
    private AudioCacheSaverReceiver saverReceiver;
    
    private AudioCacheLoaderReceiver loaderReceiver;
    
    private AudioCacheUpdaterReceiver updaterReceiver;
    
    /**
     * Assigned in onCreate. Every broadcast helper and the registration code use it, so none of
     * them can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    
    /**
     * Built once and reused, so each progress update rebuilds the same notification instead of
     * assembling a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    
    private NotificationManager notificationManager;
    
    /**
     * Static, so entries outlive any single service instance. startSaver, setCurrentFile and the
     * merge path register maps here, and the loaded-broadcast handlers read them back by file
     * name.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    
    /**
     * Ignores a null or empty name. A null map removes the entry for that name instead of storing
     * null. The registry is created on first use.
     */
    public static void registerCacheMap(String forFileName, AudioCacheMap map) {
        if (forFileName != null && forFileName.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (audioCacheMaps != null) {
                if (map != null) {
                    audioCacheMaps.put(forFileName, map);
                }
                else {
                    audioCacheMaps.remove(forFileName);
                }
            }
        }
    }
    
    /**
     * Returns null for a null or empty name, for a registry that has not been created yet, or for
     * a name with no entry.
     */
    public static AudioCacheMap getCacheMap(String forFileName) {
        return (forFileName != null && forFileName.length() > 0 && audioCacheMaps != null)? audioCacheMaps.get(forFileName) : null;
    }
    
    /**
     * Reads the flag that markNotFound stores. forFileName must not be null, because length() is
     * called before any other check. An empty name returns false without opening the preferences.
     */
    static boolean isNotFound(Context context, String forFileName) {
        boolean notFound = false;
        if (forFileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean(PREF_NOTFOUND + forFileName, false);
            }
        }
        return notFound;
    }
    
    /**
     * Stores the flag as true; apply() commits it to disk asynchronously. No code in this class
     * ever writes false back.
     */
    private static void markNotFound(Context context, String forFileName) {
        if (forFileName != null && forFileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOTFOUND + forFileName, true);
                    editor.apply();
                }
            }
        }
    }
    
    /**
     * Saves the current map under currentFileName. When currentFileName is empty, startSaver does
     * nothing, so the changes stay marked as unsaved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, audioCacheMap);
        }
    }
    
    /**
     * Strict comparison: a change stamped in the same millisecond as the save counts as already
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangedTime > lastSavedTime;
    }
    
    /**
     * The notification is ongoing and alerts only once, so frequent progress rebuilds do not sound
     * or flash again. The title stays "downloading" and only the text and progress bar change.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    /**
     * Creates the ArraySet on first use. Adding a key that is already present has no effect, so
     * download and the DOWNLOADING handler can both add the same key.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(key);
    }
    
    /**
     * Handles FileDownloader broadcasts. A broadcast is acted on when it was stamped with
     * currentFileName (isThisFile) or when its key is already in the current map. A completed
     * download for a different cache file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFile = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts while the current file is "a", and setCurrentFile("b")
            // runs before it ends. The broadcasts still carry "a", so isThisFile is false; the
            // item is updated here only if "b"'s map has the key, and DOWNLOADED also forwards it
            // to AudioCacheUpdater for "a".
            boolean isThisFile = audioCacheFile != null && audioCacheFile.equals(currentFileName);
            
            // Putting the key into pendingDownloads makes the later finish, cancel or error
            // broadcast decrement activeDownloads.
            if ("com.example.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isThisFile || audioCacheMap.contains(key))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    audioCacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }
            
            if ("com.example.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isThisFile || audioCacheMap.contains(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // A completed download is pinned and marked DOWNLOADED. Each setStatus
                        // goes through statusListener, which stamps lastChangedTime, so the
                        // counter-zero save below has something to write.
                        audioCacheMap.setPinned(key, true);
                        audioCacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // The autoplay PendingIntent is fired only when the autoplay flag is set;
                        // a PendingIntent that was cancelled in the meantime is skipped.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // Must be read before the key is removed on the next lines, because after
                        // removal isPending(key) would always be false and activeDownloads would
                        // never drop.
                        boolean pending = isThisFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // At zero, the order is to save changed state first and then remove the
                        // foreground notification.
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the broadcast was not stamped with currentFileName, even if
                    // the key was also updated in the current map above. It starts
                    // AudioCacheUpdater with ACTION_SET_DOWNLOADED for the stamped cache file, and
                    // only when the file name, key and path are all non-empty.
                    if (!isThisFile) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (audioCacheFile != null && !audioCacheFile.isEmpty()
                            && key != null && !key.isEmpty()
                            && path != null && !path.isEmpty()
                        ) {
                            Intent updaterIntent = new Intent(
                                AudioCacheUpdater.ACTION_SET_DOWNLOADED,
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                // Copies every extra from the downloader's broadcast, including
                                // the autoplay flag and intent, and then sets the file name, key
                                // and path under the updater's own keys.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.songs.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                            updaterIntent.putExtra("com.example.songs.PrincessShahrzad.extra.KEY", key);
                            updaterIntent.putExtra("com.example.songs.PrincessShahrzad.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            
            // Progress only updates the notification. Item status and the counters are left alone.
            if ("com.example.songs.PrincessShahrzad.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isThisFile || audioCacheMap.contains(key))) {
                    long current = intent.getLongExtra("com.example.songs.PrincessShahrzad.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.songs.PrincessShahrzad.extra.TOTAL_BYTES", 0);
                    String fileName = "";
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    if (path != null) {
                        fileName = path;
                        // Keeps the text after the last '/', or after the last '\\' if there is no
                        // '/'. Example: "/data/cache/song.mp3" becomes "song.mp3"; a path with
                        // neither separator is shown whole.
                        int index = fileName.lastIndexOf('/');
                        if (index < 0) {
                            index = fileName.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            fileName = fileName.substring(index + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int)total, (int)current, false)
                        .build();
                    // Uses the same id that download passes to startForeground, so this replaces
                    // the foreground notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            
            // Marks the item CANCELLED and then does the same pending and counter bookkeeping as
            // DOWNLOADED, but sends no downloaded broadcast.
            if ("com.example.songs.PrincessShahrzad.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isThisFile || audioCacheMap.contains(key))) {
                    audioCacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    if (isThisFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            
            // Forwards the downloader's own message when there is one; otherwise broadcastError
            // sends an ERROR with an empty file extra.
            if ("com.example.songs.PrincessShahrzad.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isThisFile || audioCacheMap.contains(key))) {
                    audioCacheMap.setStatus(key, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    // Same bookkeeping as in the other handlers: leave the pending set, decrement
                    // the counter, and at zero save and leave the foreground.
                    if (isThisFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Each saver outcome is accepted only for savingFileName. Every outcome clears savingFileName
     * and then starts any load that was waiting for the save to finish.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.example.songs.PrincessShahrzad.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamped when the broadcast arrives, so any change stamped before that moment
                    // counts as saved.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // loadCache clears pendingLoadFileName itself only when it actually starts
                        // that load; the next line also clears it when loadCache skipped the load
                        // because it was already loading.
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            
            if ("com.example.songs.PrincessShahrzad.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            
            if ("com.example.songs.PrincessShahrzad.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }
    
    /**
     * Handles loader outcomes. With MERGE_AND_DELETE set, the loaded map is folded into the
     * current one; otherwise the result for the requested or current file is adopted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.example.songs.PrincessShahrzad.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.example.songs.PrincessShahrzad.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // merge the loaded map into the current one, then delete its file
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // The loaded map is taken from the static registry by file name. If
                            // there is no entry, merged stays false and nothing is broadcast.
                            AudioCacheMap fromMap = getCacheMap(fileName);
                            if (fromMap != null) {
                                // The adopted map gets this service's listeners, so deletes and
                                // status changes on it reach this instance.
                                fromMap.mapListener = mapListener;
                                fromMap.statusListener = statusListener;
                                if (fromMap != audioCacheMap && audioCacheMap != null) {
                                    // Items from the map in use until now are merged into the
                                    // loaded map, and the loaded map then becomes audioCacheMap.
                                    fromMap.mergeFrom(audioCacheMap);
                                }
                                audioCacheMap = fromMap;
                                // Registered under currentFileName, not under the loaded name, so
                                // later saves write the combined map to the current file.
                                registerCacheMap(currentFileName, audioCacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously and its result
                                // is ignored.
                                File f = getFileStreamPath(fileName);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                        new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // nothing to do once the file is deleted
                                        }});
                                    deleteTask.execute(path);
                                }
                                // Records in preferences that the source file is gone, and drops
                                // its registry entry so that getCacheMap returns null for it from
                                // now on.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && audioCacheMaps != null) {
                                    audioCacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        // The merged map counts as changed, so the next saveIfChanged writes it;
                        // LOADED is broadcast with the source file's name.
                        if (merged) {
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName) || fileName.equals(loadingFileName)) {
                        // keepPins is true, so when a different map was in use, its items are
                        // merged into the adopted map.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        // Marks the map as changed and broadcasts LOADED; loadingFileName is
                        // cleared only after setCurrentFile has run.
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            
            // A cancelled load is reported only if it is the load in flight; the current map is
            // left unchanged.
            if ("com.example.songs.PrincessShahrzad.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            
            // For a merge request, a missing file only sets the not-found flag, with no broadcast.
            // For the load in flight, it sends a generic error and clears the guard.
            if ("com.example.songs.PrincessShahrzad.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.example.songs.PrincessShahrzad.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            
            // Errors from merge requests are dropped silently; only the load in flight reports an
            // error.
            if ("com.example.songs.PrincessShahrzad.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra("com.example.songs.PrincessShahrzad.extra.MERGE_AND_DELETE", false)
                    && fileName != null && fileName.equals(loadingFileName)
                ) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
    
    /**
     * Handles outcomes of the AudioCacheUpdater requests that FileDownloaderReceiver makes for
     * downloads belonging to other cache files. Keys this service was tracking also leave the
     * pending set and lower activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.example.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // Autoplay is fired here from the extras that were copied into the updater
                    // request.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // DOWNLOADED is broadcast whether or not the key was pending; only pending
                    // keys touch the counter.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            
            // A cancelled or failed update sends no broadcast. It only releases a pending key and
            // applies the counter-zero save and stopForeground.
            if ("com.example.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            
            if ("com.example.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    
    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent i)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * localBroadcastManager must be set before the receivers are registered and before anything is
     * broadcast. Each receiver is registered at most once, guarded by its field.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. This one is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration. Creating a channel that already exists
        // keeps the settings the user has changed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);
            notificationManager.createNotificationChannel(serviceChannel);
        }
        
        // Replaces a missing map, or the shared EMPTY map, with a private one before any receiver
        // can write to it.
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY) {
            audioCacheMap = new AudioCacheMap(mapListener);
        }
        
        // Has to be set here: field initializers run in source order, so when audioCacheMap was
        // constructed, statusListener (declared at the end of the class) was still null.
        audioCacheMap.statusListener = statusListener;
        
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.songs.PrincessShahrzad.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.songs.PrincessShahrzad.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.songs.PrincessShahrzad.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.songs.PrincessShahrzad.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.songs.PrincessShahrzad.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.songs.PrincessShahrzad.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clears the save guard when the receiver is registered, so a stale name cannot
                // make startSaver skip a save.
                savingFileName = "";
            }
        }
        
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.songs.PrincessShahrzad.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.songs.PrincessShahrzad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.songs.PrincessShahrzad.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.songs.PrincessShahrzad.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }
    
    /**
     * Receivers are unregistered before the final save, so the outcome of that save is not
     * received by this instance. After the save, the map's listeners are detached and the field is
     * set to null, so API calls return default values.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        
        // savingFileName was reset above, so startSaver will not skip this save as a duplicate.
        // The map stays reachable through the registry entry that startSaver adds.
        saveIfChanged();
        
        if (audioCacheMap != null) {
            audioCacheMap.statusListener = null;
            audioCacheMap.mapListener = null;
        }
        audioCacheMap = null;
        
        super.onDestroy();
    }
    
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    
    /**
     * Dispatches on the action. START_NOT_STICKY means the system does not restart the service
     * after killing it, so it is not called again with a null intent on restart.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String toSave = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty file name falls back to currentFileName; if both are empty,
            // saveCache gets the empty name and startSaver ignores it.
            if ((toSave == null || toSave.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                toSave = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With onlyIfChanged set, the save runs only when lastChangedTime is later than
            // lastSavedTime.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(toSave);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String toLoad = intent.getStringExtra(EXTRA_FILENAME);
            if ((toLoad == null || toLoad.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                toLoad = currentFileName;
            }
            // A load for a name that is already loading is skipped inside loadCache.
            loadCache(toLoad);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // The autoplay PendingIntent is read from the extras as a Parcelable and passed
            // through to download unchanged.
            download(
                intent.getStringExtra(EXTRA_FROM_URI),
                intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
            );
        }
        else if (action.equals(ACTION_DELETE)) {
            deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
        }
        
        return START_NOT_STICKY;
    }
    
    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent i)
    {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Shorthand for download with no forced overwrite and no autoplay.
     */
    @Override
    public boolean downloadIfMissing(String uri)
    {
        return download(uri, false, false, null);
    }
    
    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started. Returns false when there is no map, the URI is null or empty, or the
     * device is offline.
     */
    @Override
    public boolean download(String uri, boolean forceOverwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(uri)) {
            return true;
        }
        if (audioCacheMap != null && uri != null && uri.length() > 0) {
            // An entry marked as cached whose file no longer exists falls through and is
            // downloaded again.
            if (!forceOverwrite && audioCacheMap.isCached(uri)) {
                String path = audioCacheMap.getFilePath(uri);
                File downloadedFile = new File(path);
                if (downloadedFile.exists()) {
                    audioCacheMap.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            // When offline, the item's status is left unchanged and the method returns false.
            if (NetworkUtils.isOnline()) {
                audioCacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                File cacheDirectory = new File(audioCacheMap.getDirectory());
                // The result of mkdirs is ignored; it returns false when the directory already
                // exists, and that case is fine.
                cacheDirectory.mkdirs();
                String path = audioCacheMap.generatePath(uri);
                // The path is generated and stored in the map first, and the intent below reads it
                // back from the map.
                audioCacheMap.setFilePath(uri, path);
                Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
                fileDownloaderIntent.putExtra(EXTRA_FROM_URI, uri);
                fileDownloaderIntent.putExtra(EXTRA_TO_PATH, audioCacheMap.getFilePath(uri));
                fileDownloaderIntent.putExtra("com.example.songs.PrincessShahrzad.extra.ACCEPT_HEADER", "audio/*");
                fileDownloaderIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Stamping currentFileName lets FileDownloaderReceiver recognize the download
                // later, even after the current file has changed.
                fileDownloaderIntent.putExtra("com.example.songs.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME", currentFileName);
                fileDownloaderIntent.putExtra("com.example.songs.PrincessShahrzad.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    fileDownloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                fileDownloaderIntent.putExtra(EXTRA_OVERWRITE, false);
                // Responses of type text/html are listed as unacceptable in the request to the
                // downloader.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                fileDownloaderIntent.putStringArrayListExtra("com.example.songs.PrincessShahrzad.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                Notification notification = getNotificationBuilder().setContentText("").build();
                // activeDownloads is raised once for each download that is started. The
                // receivers lower it when a pending key (or one for the current file) finishes, is
                // cancelled or fails. At zero they save if needed and leave the foreground.
                activeDownloads++;
                // The service enters the foreground before starting the downloader; each further
                // download calls startForeground again with the same id, which refreshes the
                // notification.
                startForeground(R.id.audio_download_notification, notification);
                startService(fileDownloaderIntent);
                addPendingDownload(uri);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true once the request is accepted: the map exists, the URI is non-empty, the device
     * is online and the item is cached. The result of the actual delete arrives later as a DELETED
     * or ERROR broadcast.
     */
    @Override
    public boolean deleteCache(final String uri)
    {
        if (audioCacheMap != null && uri != null && uri.length() > 0 && NetworkUtils.isOnline() && audioCacheMap.isCached(uri)) {
            final String path = audioCacheMap.getFilePath(uri);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(
                        new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean result) {
                            // Only after a successful delete is the item unpinned and returned to
                            // READY; on failure the pin and status are kept.
                            if (result) {
                                audioCacheMap.setPinned(uri, false);
                                audioCacheMap.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            }
                            else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                    return true;
                }
                // When the file is already gone, the item is unpinned and set to READY at once,
                // with no broadcast. An empty path skips this and still returns true.
                audioCacheMap.setPinned(uri, false);
                audioCacheMap.setStatus(uri, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }
    
    @Override
    public CacheItem getItem(String uri)
    {
        // The read accessors fall back to an empty item, false or "" once onDestroy has set the
        // map to null; the setters below then do nothing.
        return audioCacheMap != null? audioCacheMap.getItem(uri) : CacheItem.empty();
    }
    
    @Override
    public boolean hasItem(String uri)
    {
        return audioCacheMap != null? audioCacheMap.contains(uri) : false;
    }
    
    @Override
    public boolean isCached(String uri)
    {
        return audioCacheMap != null? audioCacheMap.isCached(uri) : false;
    }
    
    @Override
    public String getFilePath(String uri)
    {
        return audioCacheMap != null? audioCacheMap.getFilePath(uri) : "";
    }
    
    @Override
    public void updateProgress(String uri, int progress)
    {
        if (audioCacheMap != null) {
            audioCacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public void setItemStatus(String uri, CacheItem.Status status)
    {
        if (audioCacheMap != null) {
            audioCacheMap.setStatus(uri, status);
        }
    }

    @Override
    public void setPinned(String uri, boolean isPinned)
    {
        if (audioCacheMap != null) {
            audioCacheMap.setPinned(uri, isPinned);
        }
    }
    
    /**
     * Switches to the map registered for fileName. currentFileName is updated last, after the map
     * has been swapped.
     */
    void setCurrentFile(final String fileName, boolean keepPins)
    {
        AudioCacheMap fromMap = getCacheMap(fileName);
        // With no registered map, a fresh empty map is registered and a load is requested, so the
        // previous items are dropped whatever keepPins says.
        if (fromMap == null) {
            audioCacheMap = new AudioCacheMap(mapListener);
            audioCacheMap.statusListener = statusListener;
            registerCacheMap(fileName, audioCacheMap);
            loadCache(fileName);
        }
        else {
            fromMap.mapListener = mapListener;
            fromMap.statusListener = statusListener;
            // When keepPins is true and the maps differ, the old map's items are merged into the
            // adopted one.
            if (keepPins && audioCacheMap != null && fromMap != audioCacheMap) {
                fromMap.mergeFrom(audioCacheMap);
            }
            audioCacheMap = fromMap;
        }
        currentFileName = fileName;
    }
    
    void loadCache(String file)
    {
        // Null, empty, or already-loading names are ignored. Setting loadingFileName before
        // starting the service lets the loader receiver match the result to this request.
        if (file != null && file.length() > 0 && !file.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, file);
            loadingFileName = file;
            startService(loaderIntent);
            if (file.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }
    
    void saveCache(String file)
    {
        // Saves the current map under the given name; the checks in startSaver apply.
        startSaver(file, audioCacheMap);
    }
    
    private void startSaver(String file, AudioCacheMap map)
    {
        // A null or empty name, a null map, or a name that is already saving is ignored, so at
        // most one save per name is in flight.
        if (file != null && file.length() > 0 && map != null
            && !file.equals(savingFileName)
        ) {
            // startSaver is requested for a filename not yet started for saving
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the file name before the saver starts, so it can be
            // looked up by that name from the registry.
            registerCacheMap(file, map);
            saverIntent.putExtra(EXTRA_FILENAME, file);
            savingFileName = file;
            // Started as a foreground service. From API 26, a service started this way must call
            // startForeground shortly after starting.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }
    
    private boolean isPending(String key)
    {
        // False for a null key or when no download is being tracked.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }
    
    /**
     * Each broadcast helper builds an intent with CATEGORY_DEFAULT and sends it through
     * localBroadcastManager; receivers must include that category in their filter to match.
     */
    void broadcastDownloading(String fromUri, String toPath)
    {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(downloadingIntent);
    }
    
    void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BROADCAST_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }
    
    void broadcastDeleted(String fromUri, String toPath)
    {
        Intent deleteIntent = new Intent();
        deleteIntent.setAction(BROADCAST_DELETED);
        deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deleteIntent.putExtra(EXTRA_FROM_URI, fromUri);
        deleteIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(deleteIntent);
    }
    
    void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent alreadyInCacheIntent = new Intent();
        alreadyInCacheIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheIntent.putExtra(EXTRA_FROM_URI, fromUri);
        alreadyInCacheIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(alreadyInCacheIntent);
    }
    
    void broadcastError()
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty file extra and no message, so listeners cannot tell
        // which item failed.
        errorIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }
    
    void broadcastErrorMessage(String file, String message)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        // Used for delete failures: the item key travels in EXTRA_FILE, next to the localized
        // message.
        errorIntent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(errorIntent);
    }
    
    void broadcastCancelled(String fileName)
    {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }
    
    void broadcastSaved(String fileName)
    {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(savedIntent);
    }
    
    void broadcastLoaded(String fileName)
    {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }
    
    /**
     * Declared last, so it is still null when the field initializer for audioCacheMap runs;
     * onCreate and setCurrentFile attach it to the maps.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Every status change marks the map as unsaved, which is what saveIfChanged and
            // ACTION_SAVE_CACHE with onlyIfChanged check.
            lastChangedTime = System.currentTimeMillis();
            Intent statusChangeIntent = new Intent();
            statusChangeIntent.setAction(BROADCAST_STATUS_CHANGE);
            statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent by its enum name and the item key in EXTRA_FILE; listeners can
            // turn the name back into the enum with valueOf.
            statusChangeIntent.putExtra(EXTRA_STATUS, status.name());
            statusChangeIntent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(statusChangeIntent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }};
}
