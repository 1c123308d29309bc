/*
 * Tests drive the launcher activity under Robolectric against a local HTTP server that
 * AudioCacheServiceTest.serve starts, with Host running every service the activity or a click
 * starts. setUp starts the server and then creates Host, which resets static state before the
 * cache service is bound. Each test calls launch() to put a playlist in memory, or none, and
 * builds the activity; grid then holds the track views that titles(), clicks and long presses use.
 * The release latch is shared with the server and counted down by the cancel test and by tearDown.
 */
package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The launcher activity as a user meets it, with the host running what it starts. */
@RunWith(RobolectricTestRunner.class)
public class LauncherScreenTest {

    /**
     * Handed to the server in setUp; a CountDownLatch stays at zero once reached, so tearDown's
     * countDown is harmless after a test has already released it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Host host;
    private AudioCacheService cache;
    private ActivityController<Audioplayer_1593825987_623117385e> controller;
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        server = AudioCacheServiceTest.serve(release);
        host = new Host();
        cache = host.bindCache();
        // Every data source reports a 1000 ms duration and no preparation delay, so
        // ShadowMediaPlayer can prepare a URL or a cached file path alike.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /**
     * The port is the one the server bound; the resulting URL is both a track's path and its key
     * in the cache (getFilePath, isCached, getCacheItem).
     */
    private String url(final String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Launches the screen; a playlist given is the one in memory, as the managers leave it. */
    private void launch(final Playlist playlist) {
        // A null playlist leaves nothing in memory, so the activity must load or build one itself,
        // as the first test relies on.
        Audioplayer_1593825987_623117385e_PlaylistManager.setCurrentPlaylist(playlist);
        if (playlist != null) {
            AudioService.onPlaylistLoaded(playlist);
        }
        // setup() takes the activity through create, start and resume; host.run() then runs
        // whatever services it started and idles the loopers, so the grid is filled before it is
        // looked up.
        controller = Robolectric.buildActivity(Audioplayer_1593825987_623117385e.class).setup();
        host.run();
        grid = controller.get().findViewById(R.id.tracks);
    }

    private List<String> titles() {
        final List<String> titles = new ArrayList<>();
        // Only attached children are read, so titles() lists the tracks laid out on screen, not
        // necessarily the whole playlist.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private Playlist songs(final String... names) {
        final Playlist playlist = new Playlist("songs", "Songs");
        for (String name : names) {
            // Each track gets its URL as path, its file name as title, no description and the
            // audio/mpeg type.
            playlist.tracks.add(new AudioItem(url(name), name, null, "audio/mpeg"));
        }
        return playlist;
    }

    private ShadowMediaPlayer player() {
        // Looks up the running AudioService, creating one with no intent if none runs yet, and
        // shadows its player so tests can read its state and data source.
        return shadowOf(((AudioService) host.service(AudioService.class.getName(), null)).player);
    }

    /** Long presses a song and chooses an action; returns the dialog shown last. */
    private AlertDialog longPress(final int position, final int action) {
        // The long click opens a list dialog; action is the item index, and the tests use 0 for
        // info, 1 for delete and 2 for cancelling a download.
        grid.getChildAt(position).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        // Idling the main looper lets whatever the chosen item posts run; if it opens no new
        // dialog, the list dialog is returned again.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void launchShowsTheSamplePlaylistAndMakesItsCacheCurrent() {
        // With no saved file the app builds the playlist from the resource arrays and saves it, so
        // the status ends as SAVED.
        launch(null);
        final List<String> sample = Arrays.asList(host.app.getResources().getStringArray(R.array.playlist_titles));
        assertEquals(sample, titles());
        assertEquals(LoadStatus.SAVED, Audioplayer_1593825987_623117385e_PlaylistManager.getStatus(host.app));
        assertNotNull(AudioCacheService.getCache("lengkap_offline" + Audioplayer_1593825987_623117385e.CACHE_FILE_SUFFIX));

        // Again as a new process: loaded from the saved file.
        controller.pause().stop().destroy();
        // App files persist within the test, so this launch finds the saved file and loads it,
        // ending as FRESH.
        launch(null);
        assertEquals(LoadStatus.FRESH, Audioplayer_1593825987_623117385e_PlaylistManager.getStatus(host.app));
        assertEquals(sample, titles());
    }

    @Test
    public void columnsFollowTheWidth() {
        launch(songs("a.mp3"));
        // Under the default qualifiers the grid has two columns; a 640dp wide screen gives four.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        controller.pause().stop().destroy();
        RuntimeEnvironment.setQualifiers("w640dp-h360dp");
        launch(songs("a.mp3"));
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Attached again, the grid keeps its count.
        final ViewGroup parent = (ViewGroup) grid.getParent();
        // Detaching and reattaching the grid must not reset its span count.
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void tapDownloadsAndPlaysThenPlaysTheDownload() {
        launch(songs("a.mp3", "b.mp3"));
        // The cache path is computed before the download so the player's data source can be
        // compared with it afterwards.
        final String path = cache.getFilePath(url("b.mp3"));
        grid.getChildAt(1).performClick();
        host.run();
        assertTrue(cache.isCached(url("b.mp3")));
        assertEquals(DataSource.toDataSource(path), player().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());

        // Stopping the player stands for the end of playback; since the song is now cached, the
        // next tap goes straight to AudioService, as the peek checks.
        player().setState(ShadowMediaPlayer.State.STOPPED);
        grid.getChildAt(1).performClick();
        assertEquals(AudioService.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        host.run();
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
    }

    @Test
    public void tapOfflineTellsTheUser() {
        launch(songs("a.mp3"));
        // Without an active network the tap only shows the offline toast, and the cache service
        // never posts a foreground notification.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        grid.getChildAt(0).performClick();
        assertEquals(host.app.getString(R.string.offline), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void trackInfoShowsTheTagOrWhatIsKnown() throws Exception {
        launch(songs("tagged.mp3", "plain.mp3", "broken.mp3", "missing.mp3"));
        final ID3v24Tag tag = new ID3v24Tag();
        tag.setArtist("Jihan Audy");
        tag.setAlbum("Terbaik");
        tag.setGenreDescription("Pop");
        // tagged.mp3 is an ID3v2.4 tag followed by 500 zero bytes, plain.mp3 has no tag, and
        // broken.mp3 starts with an ID3 header followed by only 100 bytes.
        write("tagged.mp3", tag.toBytes(), new byte[500]);
        write("plain.mp3", new byte[500]);
        write("broken.mp3", new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 10, 0}, new byte[100]);

        AlertDialog info = longPress(0, 0);
        assertEquals("tagged.mp3", shadowOf(info).getTitle());
        // Artist, album and genre come from the tag; the fourth field is empty and the URL comes
        // last.
        assertEquals(host.app.getString(R.string.track_info, "Jihan Audy", "Terbaik", "Pop", "", url("tagged.mp3")),
                shadowOf(info).getMessage());

        info = longPress(1, 0);
        assertEquals("plain.mp3", shadowOf(info).getTitle());
        assertEquals(host.app.getString(R.string.track_info, "", "", "", "", url("plain.mp3")), shadowOf(info).getMessage());

        // The tag can't be read: what is known, and why.
        info = longPress(2, 0);
        assertEquals("broken.mp3", shadowOf(info).getTitle());
        assertTrue(shadowOf(info).getMessage().toString().contains("longer than the file"));

        // missing.mp3 was never written, so no info dialog opens and a toast tells the user
        // instead.
        longPress(3, 0);
        assertNull(shadowOf(controller.get()).getDialogById(3));
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private void write(final String name, final byte[]... parts) throws Exception {
        // Files are written straight to the cache path so the info action reads them without a
        // download; mkdirs creates the cache folder when it does not exist yet.
        final File file = new File(cache.getFilePath(url(name)));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            for (byte[] part : parts) {
                out.write(part);
            }
        }
    }

    @Test
    public void longPressDeletesAndCancelsDownloads() throws Exception {
        launch(songs("a.mp3", "slow.mp3"));
        grid.getChildAt(0).performClick();
        host.run();
        // Item 1 deletes the downloaded song: the cache entry and the file on disk must both be
        // gone.
        longPress(0, 1);
        host.run();
        assertFalse(cache.isCached(url("a.mp3")));
        assertFalse(new File(cache.getFilePath(url("a.mp3"))).exists());

        grid.getChildAt(1).performClick();
        // Host.start hands the download intent over without waiting for the worker, so the
        // download keeps running while the test waits for DOWNLOADING.
        host.start(shadowOf(host.app).getNextStartedService());
        AudioCacheServiceTest.until(() -> cache.getCacheItem(url("slow.mp3")).status == CacheItem.Status.DOWNLOADING);
        longPress(1, 2);
        // The cancel intent is handed over before the latch is released, so it arrives while
        // slow.mp3 is still downloading; afterwards the item is CANCELLED and its partial file is
        // removed.
        host.start(shadowOf(host.app).getNextStartedService());
        release.countDown();
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url("slow.mp3")).status);
        assertFalse(new File(cache.getFilePath(url("slow.mp3"))).exists());
    }
}
