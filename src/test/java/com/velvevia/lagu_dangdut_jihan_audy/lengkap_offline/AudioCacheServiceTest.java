/*
 * Runs AudioCacheService under Robolectric against a local HttpServer, driving it the way the app
 * does. Start intents and binder calls go in, the host runs the started services, and the tests
 * then check files, cache entries and the broadcasts recorded in setUp. Each test gets a fresh
 * server, host and bound service, and tearDown releases any stalled slow response before stopping
 * the server. Several asserts compare exact broadcast lists, so the order of status changes and
 * replies is part of what is tested.
 */
package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** AudioCacheService as the app joins it: intents and binder calls, its workers run by the host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Holds 20000 bytes, filled with 7 in setUp so that a downloaded copy can be compared byte for
     * byte; this is longer than one 8192-byte read, so a download takes several reads.
     */
    static final byte[] SONG = new byte[20000];

    private HttpServer server;
    /**
     * Holds the slow response after its first 8192 bytes until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Host host;
    private AudioCacheService cache;
    /**
     * Each entry is the action's text after its last dot, plus ":" and the status extra, or else
     * the error message, when one is present, e.g. "STATUS_CHANGE:QUEUED".
     */
    private final List<String> broadcasts = new ArrayList<>();

    /** Serves SONG (audio), an HTML page, a 404 and a song that stalls half way until released. */
    static HttpServer serve(final CountDownLatch release) throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached thread pool, so that a stalled slow response does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // .html paths get a type with a charset parameter, so the refused-type check has to
            // match on the media type alone.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 sends the 404 with no body, while 200 replies declare SONG's full
            // length.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("missing") ? -1 : SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.contains("slow")) {
                    out.write(SONG, 0, 8192);
                    out.flush();
                    // Waits at most 10 seconds, so a test that never releases still ends.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(SONG, 8192, SONG.length - 8192);
                } else if (!path.contains("missing")) {
                    out.write(SONG);
                }
            } catch (InterruptedException | java.io.IOException e) {
                // The client went away.
            }
        });
        server.start();
        return server;
    }

    @Before
    public void setUp() throws Exception {
        Arrays.fill(SONG, (byte) 7);
        server = serve(release);
        host = new Host();
        cache = host.bindCache();
        final IntentFilter filter = new IntentFilter();
        // The category must be listed for the filter to match broadcasts that carry
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_STATUS_CHANGED}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                // Status comes first, so a broadcast with both extras records only its status.
                String extra = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                if (extra == null) {
                    extra = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                }
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (extra != null ? ":" + extra : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releasing before stop lets a stalled handler finish writing instead of waiting out its
        // 10 seconds.
        release.countDown();
        server.stop(0);
    }

    String url(final String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void download(final String uri) {
        // Queues the download through the binder; host.run then runs the work it started before
        // the test checks anything.
        cache.downloadFile(uri);
        host.run();
    }

    // Lets the main looper run until the condition holds.
    static void until(final BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 seconds; idling the main looper between checks
        // delivers broadcasts and main-thread callbacks, and the final assert fails the test if
        // time ran out.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void writeCache(final Context context, final String filename, final String... downloadedKeys) throws Exception {
        final AudioCacheMap map = new AudioCacheMap(10, null);
        for (String key : downloadedKeys) {
            map.setItemFlag(key, true);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Test
    public void downloadsASongAndPlaysItWhenAsked() throws Exception {
        final String uri = url("song.mp3");
        final Playlist playlist = new Playlist("list", "List");
        playlist.tracks.add(new AudioItem(uri, "Song", null, "audio/mpeg"));
        AudioService.onPlaylistLoaded(playlist);
        // Every data source reports a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final String path = cache.getFilePath(uri);

        final Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, host.app, AudioCacheService.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
        // The autoplay intent is an immutable PendingIntent that starts AudioService playing the
        // cached path, and the test expects it to have run once the download is done.
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, PendingIntent.getService(host.app, 0,
                AudioService.createPlayIntent(host.app, uri, path), PendingIntent.FLAG_IMMUTABLE));
        host.start(intent);
        host.run();

        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(uri));
        // The downloading status change comes before the DOWNLOADING broadcast, and the downloaded
        // status change before DOWNLOADED.
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), broadcasts);
        // The download's foreground notification is gone once it is done.
        assertTrue(shadowOf(cache).isForegroundStopped());
        final AudioService player = (AudioService) host.service(AudioService.class.getName(), null);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.player).getState());
        // The player must be started on the cached file's path, not on the remote uri.
        assertEquals(DataSource.toDataSource(path), shadowOf(player.player).getDataSource());
    }

    @Test
    public void aCachedSongIsNotDownloadedAgain() {
        final String uri = url("song.mp3");
        download(uri);
        broadcasts.clear();
        // A cached song returns true yet starts no service; the only reply is a READY status
        // change and ALREADY_IN_CACHE.
        assertTrue(cache.downloadFile(uri));
        assertNull(shadowOf(host.app).peekNextStartedService());
        // Idling the main looper delivers those two broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("STATUS_CHANGE:READY", "ALREADY_IN_CACHE"), broadcasts);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        final String uri = url("slow.mp3");
        cache.downloadFile(uri);
        // The queued download is started through the host; the server stalls it after 8192 bytes,
        // so it stays DOWNLOADING.
        host.start(shadowOf(host.app).getNextStartedService());
        until(() -> cache.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING);

        cache.cancelDownload(uri);
        // The cancel is delivered while the download still waits, and only then is the server
        // released, so the downloader sees the cancel at its next read.
        host.start(shadowOf(host.app).getNextStartedService());
        release.countDown();
        until(() -> cache.getCacheItem(uri).status == CacheItem.Status.CANCELLED);
        host.run();
        // Neither the partial file nor the destination remains after a cancel.
        assertFalse(new File(cache.getPartialPath(uri)).exists());
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void refusedTypesAndFailedRequestsAreErrors() {
        // Two failures: an HTML reply whose type is refused, and a 404.
        download(url("page.html"));
        download(url("missing.mp3"));
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(url("page.html")).status);
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(url("missing.mp3")).status);
        final List<String> errors = new ArrayList<>();
        for (String broadcast : broadcasts) {
            if (broadcast.startsWith("ERROR")) {
                errors.add(broadcast);
            }
        }
        // The full list is the assert message, so a failure shows every broadcast.
        assertEquals(broadcasts.toString(), 2, errors.size());
        // Errors arrive in call order, since each download ran to its end before the next began.
        assertTrue(errors.get(0), errors.get(0).contains("Unacceptable MIME type text/html"));
        assertTrue(errors.get(1), errors.get(1).contains("HTTP 404"));
        // A refused body never reaches the destination path.
        assertFalse(new File(cache.getFilePath(url("page.html"))).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        final String uri = url("song.mp3");
        download(uri);
        broadcasts.clear();
        final Intent intent = new Intent(AudioCacheService.ACTION_DELETE, null, host.app, AudioCacheService.class);
        host.start(intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        host.run();
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(cache.isCached(uri));
        // Deleting returns the status to READY before the DELETED broadcast.
        assertEquals(Arrays.asList("STATUS_CHANGE:READY", "DELETED"), broadcasts);
    }

    @Test
    public void saveWritesTheMapOnlyIfChanged() throws Exception {
        cache.setCurrentFile("save.cache");
        host.run();
        cache.setItemFlag("k", true);
        // Both the flag and the status are set, and both must survive the round trip through the
        // saved file.
        cache.setItemStatus("k", CacheItem.Status.DOWNLOADED);
        final Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        host.start(save);
        host.run();
        assertTrue(broadcasts.contains("SAVED"));
        try (InputStream in = host.app.openFileInput("save.cache")) {
            final AudioCacheMap saved = AudioCacheMap.read(in);
            assertTrue(saved.isCached("k"));
            assertEquals(CacheItem.Status.DOWNLOADED, saved.getItemStatus("k"));
        }
        broadcasts.clear();
        // Nothing changed since the last save, so with EXTRA_ONLY_IF_CHANGED the second save sends
        // no SAVED.
        host.start(save);
        host.run();
        assertFalse(broadcasts.contains("SAVED"));
    }

    @Test
    public void loadMakesTheSavedEntriesCurrent() throws Exception {
        cache.setCurrentFile("load.cache");
        // The file does not exist yet, so making it current reports ERROR.
        host.run();
        assertEquals(Arrays.asList("ERROR"), broadcasts);

        writeCache(host.app, "load.cache", "k");
        final Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class);
        host.start(load);
        host.run();
        assertEquals(Arrays.asList("ERROR", "LOADED"), broadcasts);
        assertTrue(cache.isCached("k"));

        try (OutputStream out = host.app.openFileOutput("load.cache", Context.MODE_PRIVATE)) {
            // A line whose second field is not a number makes the whole load fail with ERROR.
            out.write("DOWNLOADED\tnot a size\ttrue\tk\n".getBytes("UTF-8"));
        }
        host.start(load);
        host.run();
        assertEquals(Arrays.asList("ERROR", "LOADED", "ERROR"), broadcasts);
    }

    @Test
    public void switchingFilesKeepsAndSavesTheFormerCache() throws Exception {
        cache.setCurrentFile("a.cache");
        host.run();
        cache.setItemFlag("k", true);
        cache.setItemStatus("k", CacheItem.Status.DOWNLOADED);
        // Switching saves a.cache and takes b.cache's entries, which do not include k.
        cache.setCurrentFile("b.cache");
        host.run();
        assertFalse(cache.isCached("k"));
        try (InputStream in = host.app.openFileInput("a.cache")) {
            assertTrue(AudioCacheMap.read(in).isCached("k"));
        }
        cache.setCurrentFile("a.cache");
        host.run();
        assertTrue(cache.isCached("k"));
    }

    @Test
    public void loadCacheMergesAnotherFileAndDeletesIt() throws Exception {
        cache.setCurrentFile("a.cache");
        host.run();
        cache.setItemFlag("mine", true);
        writeCache(host.app, "other.cache", "theirs");
        // Loading a file that is not current merges its entries into the current map and then
        // deletes that file.
        cache.loadCache("other.cache");
        host.run();
        assertTrue(broadcasts.contains("LOADED"));
        assertTrue(cache.isCached("mine"));
        assertTrue(cache.isCached("theirs"));
        assertFalse(host.app.getFileStreamPath("other.cache").exists());

        // Marked not found: never loaded again.
        writeCache(host.app, "other.cache", "again");
        cache.loadCache("other.cache");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedThere() throws Exception {
        final String uri = url("slow.mp3");
        cache.setCurrentFile("a.cache");
        host.run();
        cache.downloadFile(uri);
        host.start(shadowOf(host.app).getNextStartedService());
        until(() -> cache.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING);
        // The current file changes while the download is stalled; releasing afterwards lets the
        // download finish while b.cache is current.
        cache.setCurrentFile("b.cache");
        broadcasts.clear();
        release.countDown();
        host.run();

        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertTrue(new File(cache.getFilePath(uri)).exists());
        // The entry goes to the file that was current when the download started: a.cache holds it,
        // while the current map lacks it until a.cache is current again.
        try (InputStream in = new FileInputStream(host.app.getFileStreamPath("a.cache"))) {
            assertTrue(AudioCacheMap.read(in).isCached(uri));
        }
        assertFalse(cache.isCached(uri));
        cache.setCurrentFile("a.cache");
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void pastCapacityTheOldestEntrysFileIsDeleted() throws Exception {
        // Only k0 gets a real file, at the path the cache uses for that key; mkdirs makes the
        // directory first, in case it does not exist yet.
        final File oldest = new File(cache.getFilePath("k0"));
        oldest.getParentFile().mkdirs();
        new FileOutputStream(oldest).close();
        // Flags getDefaultCacheSize() + 2 keys, k0 to k(N+1) for a size N, so the two oldest, k0
        // and k1, are evicted while k2 stays.
        for (int i = 0; i <= AudioCacheService.getDefaultCacheSize() + 1; i++) {
            cache.setItemFlag("k" + i, true);
        }
        host.run();
        // k0's file is deleted, and this produces the DELETED broadcast.
        assertFalse(oldest.exists());
        assertFalse(cache.hasCacheEntry("k0"));
        assertTrue(cache.hasCacheEntry("k2"));
        // k1 had no file to delete.
        assertEquals(Arrays.asList("DELETED", "ERROR:" + host.app.getString(R.string.unable_to_delete_file,
                cache.getFilePath("k1"))), broadcasts);
    }
}
