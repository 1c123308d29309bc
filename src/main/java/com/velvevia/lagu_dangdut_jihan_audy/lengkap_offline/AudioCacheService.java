package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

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
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link Service} which keeps track of the audio cache map of the
 * current playlist and coordinates downloading, loading and saving of
 * cache maps.
 */
public class AudioCacheService extends Service implements AudioCacheCallback
{
    // The currently active audio playlist / cache name.
    private String                      currentFileName = "";

    // The cache file which is currently being saved.
    private String                      savingFileName;

    // The cache file which is currently being loaded.
    private String                      loadingFileName;

    // A cache file queued to be loaded once the running save operation
    // has finished.
    private String                      pendingFileName;

    // The cache map for the currently selected audio file.
    private AudioCacheMap               currentCache;

    // The timestamp of the last change made to the in-memory audio
    // cache map.
    private long                        lastChangeTime;

    // The timestamp of the last change saved to the disk.
    private long                        lastSavedTime;

    // The set of audio items which are pending downloads.
    private Set<String>                 pendingDownloads;

    // The number of pending downloads running service in the foreground.
    private int                         foregroundCount;

    // The local broadcast manager used to send and receive local
    // broadcasts.
    LocalBroadcastManager               localBroadcastManager;

    // The Notification manager.
    private NotificationManager         notificationManager;

    // The notification builder which we will be updating.
    private NotificationCompat.Builder  notificationBuilder;

    private FileDownloaderReceiver      downloaderReceiver;
    private AudioCacheSaverReceiver     saverReceiver;
    private AudioCacheLoaderReceiver    loaderReceiver;
    private AudioCacheUpdaterReceiver   updaterReceiver;

    private StatusCallback              statusListener;

    public AudioCacheService()
    {
        // Instance field initializers such as deleteListener and cacheStatusListener run right
        // after super() and before the rest of this body. That holds even though they appear
        // further down in the file, so deleteListener is already set when the map below is built.
        super();

        currentFileName = "";
        pendingFileName = "";

        // Start with an empty cache map until a cache file is selected.
        currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }

    // The delete callback for the current cache map's internal state.
    private AudioCacheMap.DeleteCallback    deleteListener = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public final void onDelete(
                String          fromUri,
                String          toPath,
                boolean         success
            )
        {
            // A failed delete goes out as an error broadcast carrying the URI and a message that
            // names the path.
            if (success == true)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    // The listener for the state changes of the current cache which
    // needs to be propagated to the clients as well as to the callback
    // client of this instance.
    private StatusCallback                  cacheStatusListener = new StatusCallback()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            // Mark the last change.
            lastChangeTime = System.currentTimeMillis();

            // Update the listeners about status change.
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);

            // Notify the direct listener as well.
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Actions accepted by this service.
     */
    public static final String ACTION_START                             = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE                        = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE                        = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM                          = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCache.action.SET_ITEM";

    // Download operation which downloads the given file into the cached
    // audio directory.
    // Extras:
    // FROM_URI        - The URI of the item.
    // OVERWRITE       - Whether to download again even if the item is
    //                   already cached.
    // AUTOPLAY        - Whether the user has requested to play the item
    //                  once it is downloaded.
    // AUTOPLAY_INTENT - The intent to be used to autoplay an item once
    //                   it has been downloaded.
    public static final String ACTION_DOWNLOAD                          = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCache.action.DOWNLOAD";

    // Delete operation which is used to delete a given audio item which
    // has been downloaded.
    // Extras:
    // FROM_URI - The URI of the cache item to delete.
    public static final String ACTION_DELETE                           = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCache.action.DELETE";

    /**
     * A broadcast sent to listeners that an item was deleted.
     * We send the following extras with this broadcast:
     * FROM_URI       - The URI of the deleted item.
     * TO_PATH        - The file system path of the deleted file.
     */
    public static final String BROADCAST_DELETED                        = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCache.broadcast.DELETED";

    /**
     * A broadcast sent when we had an error.
     * Extras:
     * FILE         - The file which has had the error.
     * ERROR_MESSAGE- Error message, if there is one.
     */
    public static final String BROADCAST_ERROR                          = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCache.broadcast.ERROR";

    /**
     * Broadcasts sent to local listeners about cache and download
     * events.
     */
    public static final String BROADCAST_DOWNLOADING                    = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED                     = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_LOADED                         = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED                          = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED                      = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ALREADY_IN_CACHE               = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGED                 = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCache.broadcast.STATUS_CHANGE";

    public static final String EXTRA_FROM_URI                           = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH                            = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER                      = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUDIO_CACHE_FILENAME               = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_PROGRESS_BYTES                     = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES                        = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.extra.TOTAL_BYTES";
    public static final String EXTRA_FILENAME                           = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.extra.FILENAME";
    public static final String EXTRA_FILE                               = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.extra.FILE";
    public static final String EXTRA_STATUS                             = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.extra.STATUS";
    public static final String EXTRA_PATH                               = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.extra.PATH";
    public static final String EXTRA_AUTOPLAY                           = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT                    = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE                          = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP                          = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.extra.TIMESTAMP";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES            = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ONLY_IF_CHANGED                    = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE                   = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ERROR_MESSAGE                      = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.extra.ERROR_MESSAGE";

    /**
     * The key of a cache item.
     */
    public static final String EXTRA_KEY                                = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.extra.KEY";

    // The notification channel used for download notifications.
    static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID             = "audio_cache";

    // The shared preferences used by this service.
    private static final String SERVICE_NAME                            = "AudioCacheService";

    // The prefix of the preference keys marking cache files as not found.
    private static final String SHARED_PREFERENCES_KEY_NOT_FOUND_PREFIX = "notfound_";

    // The default capacity of a new cache map.
    private static int DEFAULT_CACHE_SIZE = 1024;

    static int getDefaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    private void startForegroundNotification(Notification notification)
    {
        // The count goes up once for every call, and the download receivers count it down. Calling
        // startForeground again with the same id only replaces the shown notification.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Put the given cache map in memory for the given file, or remove
    // it when the cache is null.
    public static void putCache(
            final String        key,
            final AudioCacheMap cache
        )
    {
        // A null or empty key is ignored, so nothing can be stored or removed under "".
        if (key != null && key.length() > 0)
        {
            // The map is static and created on first use, so all instances of the service, and the
            // saver, share it within the process.
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            // A null cache removes the entry, because ConcurrentHashMap rejects null values.
            if (cache != null)
                cacheMaps.put(key, cache);
            else
                cacheMaps.remove(key);
        }
    }

    /**
     * Retrieve the cache map for the given key which should be the
     * filename of the cache.
     */
    public static AudioCacheMap getCache(final String key)
    {
        if (key != null && key.length() > 0)
        {
            if (cacheMaps != null)
                return cacheMaps.get(key);
        }

        return null;
    }

    // Mark the state of the file not found for future reference.
    private static void markNotFound(
            final Context           context,
            final String            name
        )
    {
        if (name != null && name.length() > 0)
        {
            // Load the shared preferences which are associated with
            // this audio cache service.
            final SharedPreferences prefs = context.getSharedPreferences(
                    SERVICE_NAME,
                    Context.MODE_PRIVATE
                );
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // The key is the prefix plus the cache file name, for example "notfound_list1"
                    // for "list1". Nothing in this class clears it again.
                    editor.putBoolean(SHARED_PREFERENCES_KEY_NOT_FOUND_PREFIX + name, true);
                    // apply writes in the background. The in-memory preferences already hold the
                    // new value, so loadCache sees it at once.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Save the given audio cache map to the given file using the cache
     * saver service (not changing service's current playlist).
     */
    private void startSaving(
            final String        thatFileName,
            final AudioCacheMap thatCache
        )
    {
        if (thatFileName != null && thatFileName.length() > 0 && thatCache != null)
        {
            // Only one save per file name can run at a time. A second request for the file being
            // saved is dropped, not queued.
            if (thatFileName.equals(savingFileName) == false)
            {
                // Init the intent
                Intent intent = new Intent(this, AudioCacheSaver.class);

                // Put the cache in static memory so the saver can find
                // it.
                putCache(thatFileName, thatCache);

                // Pass the name of the file to save.
                intent.putExtra(AudioCacheService.EXTRA_FILENAME, thatFileName);

                // The name is recorded before the service starts, so a second request for it is
                // refused at once. The saver receiver clears the name again on SAVED, CANCELLED or
                // ERROR.
                savingFileName = thatFileName;

                // startForegroundService obliges the saver to call startForeground promptly once
                // it is started.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    private void switchCache(
            final String                thatFileName,
            final boolean               isMergeDesired
        )
    {
        // Try to get the cache for the given file name.
        AudioCacheMap thatCache = getCache(thatFileName);
        if (thatCache != null)
        {
            // We have another version of the cached value - perform a
            // merge and then relocate.
            thatCache.deleteListener = deleteListener;
            // A map that was kept in memory may still carry older listeners, so both are replaced
            // before it becomes current.
            thatCache.statusListener = cacheStatusListener;

            // Perform a merge when needed
            if (isMergeDesired == true && currentCache != null && thatCache != currentCache)
            {
                // Perform a merge.
                thatCache.mergeFrom(currentCache);
            }

            // Without a merge, any entries recorded only in the previous map are not carried over.
            // That map stays in the static store under its own name.
            currentCache = thatCache;
        }
        else
        {
            // We do not have a cache in memory for the new file, so
            // start with a fresh one.
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheStatusListener;
            // The fresh map is registered under the new name before loading starts, so getCache
            // finds it for this file at once.
            putCache(thatFileName, currentCache);

            // Load the saved cache for this file from disk.
            startLoading(thatFileName);
        }

        // Remember the current file name.
        currentFileName = thatFileName;
    }

    private void saveCurrentCache()
    {
        if (hasChangedSinceSave() == true)
        {
            // startSaving does nothing when the current file name is empty or a save of the same
            // file is already running.
            startSaving(currentFileName, currentCache);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasChangedSinceSave()
    {
        // Times are in milliseconds from System.currentTimeMillis. A change at 1000 followed by a
        // save recorded at 1005 reads as unchanged, and a change at 1006 reads as changed again.
        return lastChangeTime > lastSavedTime;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // The builder is created once and reused, so progress updates only change text and
        // progress on one ongoing notification.
        if (notificationBuilder == null)
        {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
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

    private void saveCache(String filename)
    {
        // Save the current cache under the given filename.
        startSaving(filename, currentCache);
    }

    private void addPendingDownload(String key)
    {
        // The set is dropped when it empties and rebuilt here on the next add.
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Load the previously saved cache for the given file using the
     * cache loader service.
     */
    final void startLoading(String filename)
    {
        // A null or empty name is ignored. A repeat request for the file already loading is
        // dropped until its LOADED, CANCELLED or error reply resets loadingFileName.
        if (filename != null && filename.length() > 0)
        {
            // Do not start loading the same file twice.
            if (filename.equals(loadingFileName) == false)
            {
                // Init the intent
                Intent intent = new Intent(this, AudioCacheLoader.class);

                // Pass the name of the file to load.
                intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

                // Set the loading file name.
                loadingFileName = filename;

                // The loader is started as a normal background service, unlike the saver and the
                // updater.
                startService(intent);

                // If the given file is pending load, clear this since
                // now we are loading it.
                if (filename.equals(pendingFileName) == true)
                    pendingFileName = "";
            }
        }
    }

    public final void setItemSize(String key, int sizeInBytes)
    {
        if (currentCache != null)
            currentCache.setItemSize(key, sizeInBytes);
    }

    public final void setItemSizeWithStatus(
            final String            key,
            final int               sizeInBytes,
            final CacheItem.Status  newState
        )
    {
        if (currentCache != null)
            currentCache.setItemSizeWithStatus(key, sizeInBytes, newState);
    }

    public final void setItemStatus(String key, CacheItem.Status newState)
    {
        if (currentCache != null)
            currentCache.setItemStatus(key, newState);
    }

    final void broadcastDownloaded(String key, String path)
    {
        // Notify that a cacheable item was downloaded.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String key, boolean flag)
    {
        if (currentCache != null)
            currentCache.setItemFlag(key, flag);
    }

    public final boolean queueDownload(
            final String        uri,
            boolean             overwrite,
            final boolean       autoplay,
            final PendingIntent intent
        )
    {
        // Check if this item is already queued to be downloaded.
        if (isPendingDownload(uri) == true)
            return true;// Not doing anything, already queued

        // First we need to know if the given file already exists with
        // us or not, if it does, we will not reload it again, so just
        // set the status of the file to be updated.
        if (currentCache != null && uri != null && uri.length() > 0)
        {
            // With overwrite set, only this shortcut is skipped. The downloader is still told not
            // to overwrite below.
            if (overwrite == false && currentCache.isCached(uri) == true)
            {
                // This URI is already cached.
                final String path = currentCache.getFilePath(uri);

                // Check if the file does exist on this device.
                final File item = new File(path);
                // The item counts as already cached only if its file still exists. A cached entry
                // whose file is gone is downloaded again.
                if (item.exists() == true)
                {
                    // We have it already downloaded, mark it as so
                    // and return.
                    currentCache.setItemStatus(uri, CacheItem.Status.READY);

                    // Notify this item has been downloaded already.
                    broadcastAlreadyInCache(uri, path);

                    // Already in cache.
                    return true;
                }
            }

            // When offline, or when the URI is empty, the method returns false and the item status
            // is left as it was.
            if (NetworkUtils.isOnline() == true)
            {
                // Set the state to queued.
                currentCache.setItemStatus(uri, CacheItem.Status.QUEUED);

                // Make sure the output directory exists
                final File outDir = new File(currentCache.getCacheDirectory());
                // The result of mkdirs is not checked. It returns false when the directory already
                // exists, which is the common case.
                outDir.mkdirs();

                // Create the partial path to the file.
                final String partialPath = currentCache.createPartialPath(uri);

                // Set the partial path for this file.
                currentCache.setPartialPath(uri, partialPath);

                // Start the download operation using the file
                // downloader service.
                Intent downloadIntent = new Intent(
                        this,
                        FileDownloader.class
                    );

                final long timestamp = System.currentTimeMillis();

                downloadIntent.putExtra(EXTRA_FROM_URI, uri);
                downloadIntent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(uri));
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                // The cache filename and timestamp travel with the request and come back in the
                // downloader's broadcasts. The receiver uses the filename to tell current
                // downloads from those of other playlists.
                downloadIntent.putExtra(EXTRA_TIMESTAMP, timestamp);

                if (intent != null)
                {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, intent);
                }

                // Do not overwrite the file!!!
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);

                // We will reject the following MIME types.
                ArrayList<String> unacceptableFileTypes = new ArrayList<String>();
                // A server that answers with an HTML page instead of audio is refused through this
                // list.
                unacceptableFileTypes.add("text/html");

                // Let the downloader know we do not accept these types.
                downloadIntent.putStringArrayListExtra(
                        EXTRA_UNACCEPTABLE_MIME_TYPES,
                        unacceptableFileTypes
                    );

                // Build the notification we will use for downloading files. Only a queued
                // download takes a foreground reference, since only its broadcasts release it.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("").build());

                // Start the file download.
                startService(downloadIntent);

                // Add to the list of pending downloads.
                addPendingDownload(uri);

                // Download Queued.
                return true;
            }
        }

        // Download operation failed.
        return false;
    }

    /**
     * Returns the directory of the current cache, or an empty string
     * when there is no cache.
     */
    public final String getCacheDirectory()
    {
        if (currentCache != null)
            return currentCache.getCacheDirectory();

        return "";
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        // Inform the receivers that an error took place, without a
        // file or message.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads the cache saved for the given file name and merges it into
     * the current cache, deleting the saved file afterwards. Files
     * previously marked as not found and the current file are skipped.
     */
    public final void loadCache(String filename)
    {
        // Make sure an invalid call is not made.
        if (filename.length() > 0)
        {
            // The caller must pass a non-null name, because length() is read before the null check
            // below.
            boolean isNotFound = false;

            // Check whether this file was not found previously.
            if (filename != null && filename.length() > 0)
            {
                // Check if we had the file not found flag.
                SharedPreferences sp = getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
                if (sp != null)
                {
                    // The flag is set by markNotFound after a merge, or when a merge load found no
                    // file. Such files are never requested again.
                    isNotFound = sp.getBoolean(SHARED_PREFERENCES_KEY_NOT_FOUND_PREFIX + filename, false);
                }
            }

            // Only load files which may exist and are not the current
            // one.
            if (isNotFound == false && filename.equals(currentFileName) == false)
            {
                // Start the audio cache loading service.
                Intent intent = new Intent(this, AudioCacheLoader.class);

                // Ask to merge the loaded cache and delete the file.
                intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                // This flag sends the loader reply into the merge branch of
                // AudioCacheLoaderReceiver. That branch folds the loaded map into the current one
                // and deletes the file.
                intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);

                startService(intent);
            }
        }
    }

    final void broadcastErrorMessage(
            final String            filename,
            final String            errorMessage
        )
    {
        // Inform the receivers that an error took place.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Put the error message to the intent so that it can be shown
        // to the user.
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        // Put the name of the affected file to the intent.
        intent.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setCurrentFile(String filename)
    {
        boolean changed = false;

        // The name must not be null. An empty name leaves the current file and cache unchanged.
        if (filename.length() > 0)
        {
            if (currentCache != null)
            {
                // Ignore requests for the file which is already
                // current.
                if (filename.equals(currentFileName) == false)
                {
                    // Save the previous cache only if it has a filename.
                    if (currentFileName != null && currentFileName.length() > 0)
                    {
                        // Keep the previous cache in memory.
                        putCache(currentFileName, currentCache);

                        // Asynchronously save the previous cache using
                        // the cache saver service.
                        saveCache(currentFileName);
                    }
                    else
                    {
                        // Without a previous file, merge the in-memory
                        // cache into the new one.
                        switchCache(filename, true);
                        // The early return skips the save and the second switch below. The
                        // in-memory cache built before any file was chosen is merged into the new
                        // file's map.
                        return;
                    }

                    // We have changed to a new file.
                    changed = true;
                }
            }
            else
            {
                // We do not have a cache, so we need to load a
                // new one.
                changed = true;
            }

            // Change this file if needed otherwise do not change.
            if (changed == true)
                switchCache(filename, false);
        }
    }

    /**
     * Check if the given item has already been queued for download.
     */
    final boolean isPendingDownload(String fromUri)
    {
        // A null set means nothing is pending. addPendingDownload creates the set again on demand.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri) == true;
    }

    public final boolean downloadFile(String fromUri)
    {
        // Download without overwriting and without autoplay.
        return queueDownload(fromUri, false, false, null);
    }

    /**
     * Asks the file downloader to cancel the download of the given URI
     * when it is queued or downloading.
     */
    public final void cancelDownload(String thatUri)
    {
        if (currentCache != null && thatUri != null && thatUri.length() > 0)
        {
            final CacheItem.Status status = currentCache.getItemStatus(thatUri);
            // Items in any other state are left alone. The status becomes CANCELLED only when the
            // downloader's CANCELLED broadcast arrives.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                // Only try to cancel the download, if the file has
                // been queued or is downloading.
                final Context context = getApplicationContext();
                final Intent intent = new Intent("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, thatUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Deletes the cached file of the given item from the audio cache
     * directory. Only done while online.
     */
    public final boolean deleteCachedFile(final String thatUri)
    {
        // Make sure we have a valid cache loaded.
        if (currentCache != null && thatUri != null && thatUri.length() > 0)
        {
            // Make sure we are online.
            if (NetworkUtils.isOnline() == true)
            {
                // Check if the given item exists in the cache.
                if (currentCache.isCached(thatUri) == true)
                {
                    // This file has been cached, try to delete it.
                    final String path = currentCache.getFilePath(thatUri);

                    if (path != null && path.length() > 0)
                    {
                        final File outFile = new File(path);
                        if (outFile.exists() == true)
                        {
                            // The callback runs later, after the file operation. It clears the
                            // downloaded flag and sets the status to READY only if the file was
                            // actually removed.
                            FileDeleteTask deleteTask = new FileDeleteTask(
                                new FileDeleteTask.DeleteResultCallback()
                                {
                                    @Override
                                    public final void onResult(final boolean deleted)
                                    {
                                        if (deleted)
                                        {
                                            // Mark this entry as deleted.
                                            currentCache.setItemFlag(thatUri, false);
                                            currentCache.setItemStatus(thatUri, CacheItem.Status.READY);

                                            // Notify that the file is deleted.
                                            broadcastDeleted(thatUri, path);
                                        }
                                        else
                                            broadcastErrorMessage(thatUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            );
                            deleteTask.execute(path);
                        }
                        else
                        {
                            // Cache item doesn't exist, but we need to
                            // mark it as deleted.
                            currentCache.setItemFlag(thatUri, false);
                            // A missing file is treated as already deleted, so the entry is reset
                            // without broadcasting.
                            currentCache.setItemStatus(thatUri, CacheItem.Status.READY);
                        }
                    }

                    // True means deletion was started or the entry was reset. The outcome of the
                    // background delete arrives later as a DELETED or ERROR broadcast.
                    return true;
                }
            }
        }

        // This item was not deleted.
        return false;
    }

    public final CacheItem getCacheItem(String key)
    {
        if (currentCache != null)
            return currentCache.getCacheItem(key);
        // With no current cache, a placeholder item is returned instead of null.
        return CacheItem.empty();
    }

    public final boolean hasCacheEntry(String key)
    {
        if (currentCache != null)
            return currentCache.hasCacheEntry(key);

        return false;
    }

    /**
     * Check if the given item does already exist in the application's
     * cache.
     */
    public final boolean isCached(String fromUri)
    {
        if (currentCache != null)
            return currentCache.isCached(fromUri);

        return false;
    }

    public final String getFilePath(String key)
    {
        if (currentCache != null)
            return currentCache.getFilePath(key);

        return "";
    }

    public final String getPartialPath(String key)
    {
        if (currentCache != null)
            return currentCache.getPartialPath(key);

        return "";
    }

    final void broadcastLoaded(String filename)
    {
        // Inform the receivers that we loaded a cache.
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        // Inform the receivers that an operation on a cache was
        // cancelled.
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // The map which will be used to map various audio cache storages.
    private static Map<String, AudioCacheMap> cacheMaps;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder that wraps this same service instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    // The receiver for the broadcasts of the file downloader service.
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The file downloader service has broadcast a message for
            // us. We need to update our internal downloading states.
            final String action = intent.getAction();

            // Whether this broadcast belongs to the current cache file.
            boolean isCurrent = false;

            // Check if this broadcast is from the same file-name source
            // or another one.
            final String thatFileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // A broadcast counts as current only when the cache filename it carries, which came
            // from queueDownload or cancelDownload, equals the file active now. A null filename is
            // never current.
            if (thatFileName != null && thatFileName.equals(currentFileName) == true)
                isCurrent = true;

            // Check if the given download has now started downloading.
            if ("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.FileDownloader.broadcast.DOWNLOADING".equals(action) == true)
            {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Only handle downloads of the current file or of
                    // items known to the current cache.
                    if (isCurrent == true || currentCache.hasCacheEntry(fromUri) == true)
                    {
                        // Get the path of the given file.
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // Set the status as the file is being
                        // downloaded.
                        currentCache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        // Add the item to the pending download list.
                        addPendingDownload(fromUri);

                        // Notify the listeners that the download has
                        // started.
                        final Intent progressIntent = new Intent();
                        progressIntent.setAction(BROADCAST_DOWNLOADING);
                        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        progressIntent.putExtra(EXTRA_TO_PATH, toPath);
                        localBroadcastManager.sendBroadcast(progressIntent);
                    }
                }
            }

            // Check if the given download has completed successfully.
            if ("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.FileDownloader.broadcast.DOWNLOADED".equals(action) == true)
            {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Only handle downloads of the current file or of
                    // items known to the current cache.
                    if (isCurrent == true || currentCache.hasCacheEntry(fromUri) == true)
                    {
                        // Get the path of the downloaded file.
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // Mark the item as downloaded.
                        currentCache.setItemFlag(fromUri, true);

                        // Download success - set the status as so.
                        currentCache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Respect the autoplay option which will try to
                        // play the item now it has successfully
                        // downloaded.
                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay == true)
                        {
                            final PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (playIntent != null)
                            {
                                try
                                {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignore)
                                {
                                    // Failed to play the item.
                                }
                            }
                        }

                        // Whether this download holds a foreground
                        // reference of this service.
                        boolean isPendingDownload = (isCurrent == true || isPendingDownload(fromUri) == true);

                        // Remove the item from the pending downloads.
                        if (pendingDownloads != null)
                        {
                            // The isPendingDownload flag was read above, before this removal.
                            // Reading it after the removal would turn it false for items queued
                            // here, so the foreground count would never be released for them.
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty() == true)
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // A download holds a foreground reference only when it belongs to the
                        // current cache file or was queued through this instance. Downloads of
                        // other files that only share a key with the current cache are forwarded
                        // to the updater without touching the count.
                        if (isPendingDownload == true)
                        {
                            // Every decrement pairs with a startForegroundNotification call. Once
                            // the count reaches zero, the cache is saved and the foreground state
                            // and its notification are dropped.
                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                // The count is clamped so that releases with no matching start
                                // cannot drive it negative. Without the clamp, later downloads
                                // would never bring it back up to one.
                                foregroundCount = 0;

                                // The save runs before stopForeground, while the service is still
                                // in the foreground. It writes only if a status change has
                                // happened since the last save.
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // When the download belongs to another cache file,
                    // let the cache updater record it in that file.
                    if (isCurrent == false)
                    {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (thatFileName != null && thatFileName.isEmpty() == false
                                && fromUri != null && fromUri.isEmpty() == false
                                && toPath != null && toPath.isEmpty() == false
                            )
                        {
                            // The updater records the downloaded state inside the other cache
                            // file, which is not loaded here. It is a foreground start, so the
                            // updater must call startForeground promptly.
                            final Intent updateIntent = new Intent("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            final Bundle b = intent.getExtras();
                            // The downloader's extras are copied first, including the autoplay
                            // flag and intent. The three puts below then override any values
                            // with the same keys, so this order has to stay.
                            updateIntent.putExtras(b);

                            // Put the parameters needed to set the
                            // downloaded status for this item.
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, thatFileName);
                            updateIntent.putExtra(EXTRA_KEY, fromUri);
                            updateIntent.putExtra(EXTRA_PATH, toPath);

                            // Start the updater in the foreground.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Check if the given download has made progress.
            if ("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.FileDownloader.broadcast.PROGRESS".equals(action) == true)
            {
                // Update the progress for the given audio item.
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Only handle downloads of the current file or of
                    // items known to the current cache.
                    if (isCurrent == true || currentCache.hasCacheEntry(fromUri) == true)
                    {
                        // Both values default to 0 when missing. The int casts below only cover
                        // sizes up to 2147483647 bytes.
                        final long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        final long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                        // Get the file name from the given path.
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String fileName = "";

                        if (toPath != null)
                        {
                            fileName = toPath;

                            // Only the last path segment is shown. For example,
                            // "/data/audio/song.mp3" becomes "song.mp3", and a backslash is looked
                            // for only when the path has no slash.
                            int lastPathSeperator = fileName.lastIndexOf('/');
                            if (lastPathSeperator < 0)
                                lastPathSeperator = fileName.lastIndexOf('\\');

                            if (lastPathSeperator >= 0)
                                fileName = fileName.substring(lastPathSeperator + 1);
                        }

                        // The shared builder keeps this text and progress until the next update,
                        // and queueDownload resets the text to "".
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();


                        // Update the download notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Check if the given download has been cancelled.
            if ("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.FileDownloader.broadcast.CANCELLED".equals(action) == true)
            {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Only handle downloads of the current file or of
                    // items known to the current cache.
                    if (isCurrent == true || currentCache.hasCacheEntry(fromUri) == true)
                    {
                        // Mark the item as cancelled.
                        currentCache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);

                        // Check if the given item has been pending
                        // download.
                        boolean isPendingDownload = (isCurrent == true || isPendingDownload(fromUri) == true);

                        // Release the foreground reference of this
                        // download.
                        if (isPendingDownload == true)
                        {
                            // Clear this file off the pending
                            // downloads.
                            if (pendingDownloads != null)
                            {
                                // The isPendingDownload check above has to run before this
                                // removal, because it relies on the item still being in the set.
                                pendingDownloads.remove(fromUri);

                                // If we are empty, clear the set.
                                if (pendingDownloads.isEmpty() == true)
                                {
                                    pendingDownloads = null;
                                }
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;

                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Check if the given download has failed.
            if ("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.FileDownloader.broadcast.ERROR".equals(action) == true)
            {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Only handle downloads of the current file or of
                    // items known to the current cache.
                    if (isCurrent == true || currentCache.hasCacheEntry(fromUri) == true)
                    {
                        currentCache.setItemStatus(fromUri, CacheItem.Status.ERROR);

                        final String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            // Inform the receivers about the error.
                            final Intent eintent = new Intent();
                            eintent.setAction(BROADCAST_ERROR);
                            eintent.addCategory(Intent.CATEGORY_DEFAULT);
                            eintent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            eintent.putExtra(EXTRA_FILE, fromUri);
                            localBroadcastManager.sendBroadcast(eintent);
                        }
                        else
                            broadcastError();

                        // Check if the given item has been pending
                        // download.
                        boolean isPendingDownload = (isCurrent == true || isPendingDownload(fromUri) == true);

                        // Release the foreground reference of this
                        // download.
                        if (isPendingDownload == true)
                        {
                            // Clear this file off the pending
                            // downloads.
                            if (pendingDownloads != null)
                            {
                                // As with cancellation, the pending check above runs before the
                                // item leaves the set.
                                pendingDownloads.remove(fromUri);

                                // If we are empty, clear the set.
                                if (pendingDownloads.isEmpty() == true)
                                    pendingDownloads = null;
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;

                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // The receiver for the broadcasts of the audio cache saver service.
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The cache saver service has broadcast a message for us.
            final String action = intent.getAction();

            // Check if the cache has been saved.
            if ("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheSaver.broadcast.SAVED".equals(action) == true)
            {
                // Get the filename saved to disk.
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // A reply for a file other than savingFileName is ignored. lastSavedTime is taken
                // when this reply arrives, not when the save started.
                if (filename != null && filename.equals(savingFileName) == true)
                {
                    // Record when the cache was last saved.
                    lastSavedTime = System.currentTimeMillis();

                    // Inform the receivers that we saved a cache.
                    final Intent sintent = new Intent();
                    sintent.setAction(BROADCAST_SAVED);
                    sintent.addCategory(Intent.CATEGORY_DEFAULT);
                    sintent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(sintent);

                    // Since we are finished with saving the cache,
                    // clear the flag to indicate it.
                    savingFileName = "";

                    // If we had a playlist queued for loading, we must
                    // un-queue it now.
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        // startLoading clears pendingFileName itself when the names match. The
                        // assignment below also covers a request that was skipped because that
                        // file was already loading.
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheSaver.broadcast.CANCELLED".equals(action) == true)
            {
                // Get the filename which was being saved.
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName) == true)
                {
                    // Notify the listening client that we have
                    // cancelled saving this list.
                    broadcastCancelled(filename);

                    // Mark that nothing is being saved now.
                    savingFileName = "";

                    // If we had a playlist queued for loading, we must
                    // un-queue it now.
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheSaver.broadcast.ERROR".equals(action) == true)
            {
                // Get the filename which was being saved.
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName) == true)
                {
                    // Notify the listening client that we have
                    // encountered an error.
                    broadcastError();

                    // Mark that nothing is being saved now.
                    savingFileName = "";

                    // If we had a playlist queued for loading, we must
                    // un-queue it now.
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    // The receiver for the broadcasts of the audio cache loader service.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The cache loader service has broadcast a message for us.
            final String action = intent.getAction();

            // Check if the cache has been loaded.
            if ("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheLoader.broadcast.LOADED".equals(action) == true)
            {
                // Get the filename loaded from disk.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0)
                {
                    // Check which type of load we are trying to perform
                    // at the moment.
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    // This merge-and-delete branch only serves requests from loadCache. Plain
                    // loads from startLoading are handled by the branch below, and only while
                    // their file is still the current one.
                    if (mergeAndDelete == true)
                    {
                        // Merge the loaded cache with the current cache
                        // and delete the loaded file. The current file
                        // is never merged this way.
                        boolean updated = false;
                        // The current file is never merged into itself. Loads for it come through
                        // the plain branch.
                        if (filename != null && filename.length() > 0 && filename.equals(currentFileName) == false)
                        {
                            // Try to get the cache for the given file
                            // name.
                            final AudioCacheMap thatCache = getCache(filename);

                            if (thatCache != null)
                            {
                                // Take over the loaded cache and
                                // merge the current one into it.
                                thatCache.deleteListener = deleteListener;
                                // The loaded map takes over the listeners, so status changes
                                // and deletions in the merged cache reach this service and its
                                // clients.
                                thatCache.statusListener = cacheStatusListener;

                                // Perform a merge when needed
                                if (thatCache != currentCache
                                        && currentCache != null)
                                {
                                    // Perform a merge.
                                    thatCache.mergeFrom(currentCache);
                                }

                                // The merged map becomes the current cache. It is stored under
                                // the current file name so that later getCache calls and saves
                                // find the merged result.
                                currentCache = thatCache;

                                // Store the merged cache under the
                                // current file name.
                                putCache(currentFileName, currentCache);

                                // Get the file object which will be
                                // used.
                                final File deleteFile = getFileStreamPath(filename);
                                final String deleteFilePath = deleteFile.getAbsolutePath();

                                // Check the path of the cache file to
                                // be deleted.
                                if (deleteFile.exists() == true)
                                {
                                    // Delete the loaded cache file as
                                    // it is now merged.
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.DeleteResultCallback()
                                            {
                                                @Override
                                                public final void onResult(final boolean deleted)
                                                {
                                                }
                                            }
                                        );
                                    // The deletion result is ignored. If the file cannot be
                                    // removed, it is still skipped later because of the not-found
                                    // mark.
                                    deleteTask.execute(deleteFilePath);
                                }

                                // Mark the merged file as not found so
                                // that it is not loaded again.
                                markNotFound(AudioCacheService.this, filename);
                                // The not-found mark is set whether or not the deletion succeeds.
                                // The merged file is therefore never merged again by loadCache.
                                updated = true;

                                // The cache map for the merged file is
                                // not needed anymore.
                                // The map is removed under the loaded name only. Since that
                                // name differs from currentFileName, the entry just stored for
                                // the current file stays.
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);
                            }
                        }

                        // Report the merge.
                        if (updated == true)
                        {
                            // Mark the last change.
                            lastChangeTime = System.currentTimeMillis();

                            // Inform the receivers that we loaded a
                            // cache.
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFileName) == true)
                    {
                        // This load request was issued for the current
                        // file, load it now.
                        switchCache(filename, true);

                        // If we had a queued operation for this
                        // playlist, just clear this now as this is
                        // loaded successfully.
                        if (filename.equals(pendingFileName) == true)
                            pendingFileName = "";

                        // Mark the last change.
                        lastChangeTime = System.currentTimeMillis();

                        // Inform the receivers that we loaded a cache.
                        broadcastLoaded(filename);

                        // Reset the active loading file name.
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheLoader.broadcast.CANCELLED".equals(action) == true)
            {
                // Get the filename which was being loaded.
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Cancel replies for any file other than the one being loaded are ignored. That
                // keeps a stale reply from clearing a newer load.
                if (filename != null && filename.equals(loadingFileName) == true)
                {
                    // Notify the listener clients that we have
                    // cancelled this request.
                    broadcastCancelled(filename);

                    // Reset the current loading file name.
                    loadingFileName = "";
                }
            }
            else if ("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) == true)
            {
                // Get the filename which was not found.
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                // For a merge request, a missing file is remembered so loadCache skips it next
                // time. This path sends no error broadcast, because the current playlist is not
                // affected.
                if (mergeAndDelete == true)
                {
                    // Remember that we do not have the given file.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFileName) == true)
                {
                    // We could not find the file being loaded.
                    broadcastError();

                    // Reset the loading file name.
                    loadingFileName = "";
                }
            }
            else if ("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheLoader.broadcast.ERROR".equals(action) == true)
            {
                // Check if this is an error for the file currently
                // being loaded.
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // Check the type of load operation being performed
                // currently.
                final boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                // Errors in merge requests are dropped silently. Only a failing plain load of the
                // file being loaded is reported.
                if (mergeAndDelete == false && filename != null && filename.equals(loadingFileName) == true)
                {
                    // We had an error during loading a file.
                    broadcastError();

                    // Reset the loading file name.
                    loadingFileName = "";
                }
            }
        }
    }

    // The receiver for the broadcasts of the audio cache updater service.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The cache updater service has broadcast a message for us.
            final String action = intent.getAction();

            // Check if the updater has saved the item.
            if ("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheUpdater.broadcast.SAVED".equals(action) == true)
            {
                // Get the key of the updated item.
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0)
                {
                    final String path = intent.getStringExtra(EXTRA_PATH);

                    // Check if we are supposed to be playing this
                    // autoplay audio.
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The flag and intent come from the downloader extras that were copied into
                    // the updater request.
                    if (autoplay == true)
                    {
                        final PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null)
                        {
                            try
                            {
                                playIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignore)
                            {
                                // Failed to play the item.
                            }
                        }
                    }

                    // If the given item has been pending download,
                    // release its foreground reference as well.
                    if (isPendingDownload(key) == true)
                    {
                        // Remove the item from the pending downloads.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty() == true)
                                pendingDownloads = null;
                        }

                        // Notify that the item has been downloaded.
                        broadcastDownloaded(key, path);

                        // Decrease the download count for the
                        // foreground service.
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            // Clear the foreground count and save
                            // the cache now.
                            foregroundCount = 0;

                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // Notify that the item has been downloaded.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action) == true)
            {
                // Get the key of the cancelled item.
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0)
                {
                    // If the given item has been pending download,
                    // release its foreground reference.
                    if (isPendingDownload(key) == true)
                    {
                        // Remove the item from the pending downloads.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty() == true)
                                pendingDownloads = null;
                        }

                        // Decrease the download count for the
                        // foreground service.
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            // Clear the foreground count and save
                            // the cache now.
                            foregroundCount = 0;

                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheUpdater.broadcast.ERROR".equals(action) == true)
            {
                // Get the key of the failed item.
                final String key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0)
                {
                    // Remove the pending download for the given item.
                    if (isPendingDownload(key) == true)
                    {
                        // Remove the item from the pending downloads.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty() == true)
                                pendingDownloads = null;
                        }

                        // Decrease the download count for the
                        // foreground service.
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            // Clear the foreground count and save
                            // the cache now.
                            foregroundCount = 0;

                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate()
    {
        // Receivers are created only when their field is null, so each is registered once for this
        // instance.
        super.onCreate();

        // Get the local broadcast manager for us to broadcast responses
        // to the local listeners.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Look up the notification manager service.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationChannel audioManagerNotificationChannel = new NotificationChannel(
                    AUDIO_CACHE_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
                );
            // Low importance, hidden on the lock screen, with no badge, light or vibration, keeps
            // download progress quiet. createNotificationChannel with an existing id does not
            // reset settings the user has changed.
            audioManagerNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioManagerNotificationChannel.setShowBadge(false);
            audioManagerNotificationChannel.enableLights(false);
            audioManagerNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioManagerNotificationChannel);
        }

        // Make sure there always is a cache map to work with.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE)
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

        // Set the cache status listener.
        currentCache.statusListener = cacheStatusListener;

        // Register a local broadcast receiver for the file downloader.
        if (downloaderReceiver == null)
        {
            final IntentFilter downloadFilter = new IntentFilter("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // The receivers handle broadcasts on the main thread, the same thread that calls into
            // the service. The shared fields are therefore read and written from one thread.
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
        }

        // Register for the saves.
        if (saverReceiver == null)
        {
            final IntentFilter saverFilter = new IntentFilter("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Clearing the name here means no save is treated as in flight when the saver
            // receiver starts listening.
            savingFileName = "";
        }

        // Register an audio cache loader receiver.
        if (loaderReceiver == null)
        {
            final IntentFilter loaderFilter = new IntentFilter("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // Clearing the name here means the first startLoading call is never refused as a
            // duplicate.
            loadingFileName = "";
        }

        // Register for an audio cache updater.
        if (updaterReceiver == null)
        {
            final IntentFilter updaterFilter = new IntentFilter("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Unregister the downloads' receiver.
        if (downloaderReceiver != null)
        {
            // All receivers are removed before the final save in this method, so its SAVED reply
            // is never handled and lastSavedTime stays as it was.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister the saves receiver.
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        // Unregister the loader receiver.
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        // Unregister the updater receiver.
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the current cache to disk if it has changed.
        saveCurrentCache();

        // Clear the callback handlers.
        if (currentCache != null)
        {
            // The map may still be held in the static store after this service is gone. Dropping
            // the listeners stops it from calling back into a destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        // Release the current cache.
        currentCache = null;

        // Call to the super class for finalization.
        super.onDestroy();
    }

    /**
     * The intent and its action must not be null, because both are dereferenced at once. With
     * START_NOT_STICKY, the system does not restart the service with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // action for the given intent
        final String action = intent.getAction();

        // Check what this intent requested from the service.
        if (action.equals(ACTION_START) == true)
        {
            // Nothing to do, the service only needs to be running.
        }
        else if (action.equals(ACTION_SAVE_CACHE) == true)
        {
            // Use the provided file name or fall back to the current
            // file name if there is one.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If neither an extra nor a current file name is set, the name stays null or empty and
            // startSaving ignores it.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;

            // Check if we are saving only or always.
            boolean onlySaveIfModified = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            // Save the cache when we have something to do.
            if (onlySaveIfModified == false || hasChangedSinceSave() == true)
            {
                // Even an unconditional save is skipped when a save of the same file is already
                // running.
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE) == true)
        {
            // Try to load the given filename. If not provided, fall back
            // on the current filename.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                filename = currentFileName;
            }

            // With no name at all, startLoading does nothing.
            startLoading(filename);
        }
        else if (action.equals(ACTION_SET_ITEM) == true)
        {
            // Not handled.
        }
        else if (action.equals(ACTION_DOWNLOAD) == true)
        {
            // The result is not reported back to the sender. Progress and outcome go out as local
            // broadcasts.
            queueDownload(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
                );
        }
        else if (action.equals(ACTION_DELETE) == true)
        {
            // Delete the item quietly.
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }

        // Do not restart this service if the system kills it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }
}
