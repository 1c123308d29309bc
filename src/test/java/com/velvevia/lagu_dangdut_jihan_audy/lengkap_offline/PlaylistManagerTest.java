/*
 * Runs the same tests against two playlist manager classes loaded by name, calling their static
 * methods reflectively by name and argument count so both fit one test body. A test builds an
 * intent with a manager factory, hands it to Host and runs Host until workers and the main looper
 * are idle, then reads the status the manager stored. A local broadcast receiver records each
 * broadcast in order as its action suffix plus any STATUS extra, e.g. "ERROR:ERROR_LOADING". Each
 * manager supplies a prefix through its own method; it forms the action names, the cancel intent
 * and, without its last character, the shared preferences name.
 */
package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Both playlist managers, sent intents as the app sends them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The "{0}" name labels each run with the manager's class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // The second column names the static method that returns that manager's prefix.
        return Arrays.asList(new Object[][] {
                {"Audioplayer_1593825987_623117385e_PlaylistManager", "getPreferencesName"},
                {"Audioplayer_1593825985_2fdd6f2ff2_PlaylistManager", "getActionPrefix"}});
    }

    private final String managerName;
    private final String prefixMethod;
    private Class<?> manager;
    private String prefix;
    private Host host;
    private final List<String> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(final String managerName, final String prefixMethod) {
        this.managerName = managerName;
        this.prefixMethod = prefixMethod;
    }

    @Before
    public void setUp() throws Exception {
        manager = Class.forName(getClass().getPackage().getName() + "." + managerName);
        // The prefix is read first because the receiver's filter and the cancel intent are built
        // from it.
        prefix = (String) call(prefixMethod);
        host = new Host();
        // The current playlist is static, so it is cleared for each test; the cast makes the
        // varargs array hold one null, whereas a bare null would be taken as the array itself and
        // fail on args.length.
        call("setCurrentPlaylist", (Playlist) null);
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Strips prefix plus "broadcast." from the action, leaving e.g. "PLAYLIST_SAVED";
                // a status extra is appended after a colon.
                String name = intent.getAction().substring(prefix.length() + "broadcast.".length());
                for (String key : intent.getExtras().keySet()) {
                    if (key.endsWith(".extra.STATUS")) {
                        name += ":" + intent.getStringExtra(key);
                    }
                }
                broadcasts.add(name);
            }
        }, filter);
    }

    private Object call(final String name, final Object... args) throws Exception {
        // Picks the first declared method with the matching name and argument count, whatever its
        // access, and invokes it with no target, so only static methods can be called this way.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private LoadStatus send(final String method, final Object... args) throws Exception {
        // Every factory takes the context first, so send("createLoadIntent", "x.json") calls
        // createLoadIntent(app, "x.json").
        final Object[] withContext = new Object[args.length + 1];
        withContext[0] = host.app;
        System.arraycopy(args, 0, withContext, 1, args.length);
        // start delivers the intent at once; run then idles the worker and main looper and starts
        // whatever the app queued, so the status read next is final.
        host.start((Intent) call(method, withContext));
        host.run();
        return status();
    }

    private LoadStatus status() throws Exception {
        return (LoadStatus) call("getStatus", host.app);
    }

    private Intent cancelIntent() {
        // An explicit intent to the manager itself carrying the CANCEL action.
        return new Intent(prefix + "action.CANCEL", null, host.app, manager);
    }

    /**
     * Every field gets a distinct value and the second track has a null description, so a save and
     * load round trip checks each field, null included.
     */
    static Playlist sample() {
        final Playlist playlist = new Playlist("list", "My list");
        playlist.description = "songs";
        playlist.author = "me";
        playlist.created = 1;
        playlist.modified = 2;
        playlist.imageUri = "http://localhost/list.png";
        playlist.category = "dangdut";
        playlist.tracks.add(new AudioItem("http://localhost/a.mp3", "A", "first", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("http://localhost/b.mp3", "B", null, "audio/mpeg"));
        return playlist;
    }

    @Test
    public void savedPlaylistLoadsBackEqual() throws Exception {
        call("setCurrentPlaylist", sample());
        assertEquals(LoadStatus.SAVED, send("createSaveIntent", "list.json"));
        // Cleared so the following load can only get the playlist from the saved file.
        call("setCurrentPlaylist", (Playlist) null);

        assertEquals(LoadStatus.FRESH, send("createLoadIntent", "list.json"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
        final Playlist loaded = (Playlist) call("getCurrentPlaylist");
        final Playlist sample = sample();
        assertEquals(Arrays.asList(sample.id, sample.title, sample.description, sample.author, sample.created,
                        sample.modified, sample.imageUri, sample.category),
                Arrays.asList(loaded.id, loaded.title, loaded.description, loaded.author, loaded.created,
                        loaded.modified, loaded.imageUri, loaded.category));
        assertEquals(2, loaded.tracks.size());
        final AudioItem b = loaded.tracks.get(1);
        assertEquals(Arrays.asList("http://localhost/b.mp3", "B", null, "audio/mpeg"),
                Arrays.asList(b.path, b.title, b.description, b.type));
    }

    @Test
    public void loadSaysWhyNothingLoaded() throws Exception {
        assertEquals(LoadStatus.NOT_FOUND, send("createLoadIntent", "missing.json"));
        // An empty file name and a file that is not valid JSON both end as ERROR_LOADING, but with
        // different broadcasts: ERROR for the first, PLAYLIST_NOT_LOADED for the second.
        assertEquals(LoadStatus.ERROR_LOADING, send("createLoadIntent", ""));

        try (FileOutputStream out = host.app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\": ".getBytes("UTF-8"));
        }
        assertEquals(LoadStatus.ERROR_LOADING, send("createLoadIntent", "broken.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:ERROR_LOADING",
                "PLAYLIST_NOT_LOADED:ERROR_LOADING"), broadcasts);

        // Saved two days ago: stale under the default age of one day, loaded when age is not checked.
        call("setCurrentPlaylist", sample());
        send("createSaveIntent", "old.json");
        final File old = host.app.getFileStreamPath("old.json");
        // 2 * 86400000 ms is two days, older than the one day default.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        final Intent defaultAge = (Intent) call("createLoadIntent", host.app, "old.json");
        // The key set is copied so removing extras does not change the set being iterated; with
        // the max-age extra gone the manager falls back to its default age.
        for (String key : new ArrayList<>(defaultAge.getExtras().keySet())) {
            if (key.endsWith("MAX_AGE_MILLISECS")) {
                defaultAge.removeExtra(key);
            }
        }
        host.start(defaultAge);
        host.run();
        assertEquals(LoadStatus.STALE, status());
        assertEquals(LoadStatus.FRESH, send("createLoadIntent", "old.json"));
    }

    @Test
    public void expandAddsTheResourceTracksAndSaves() throws Exception {
        final Playlist base = sample();
        call("setCurrentPlaylist", base);
        AudioService.onPlaylistLoaded(base);
        // The arguments follow the factory's order: file, title, description and type arrays, then
        // the file to save to; expanding also saves, hence SAVED and two broadcasts in that order.
        assertEquals(LoadStatus.SAVED, send("createExpandIntent", R.array.playlist_files, R.array.playlist_titles,
                R.array.playlist_descriptions, R.array.playlist_types, "expanded.json"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);

        final Playlist expanded = (Playlist) call("getCurrentPlaylist");
        assertEquals(base.id, expanded.id);
        assertEquals(base.description, expanded.description);
        assertEquals(base.author, expanded.author);
        final String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        // Index 3 is checked against the fourth entry of both the title and file arrays.
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[3], expanded.tracks.get(3).title);
        assertEquals(host.app.getResources().getStringArray(R.array.playlist_files)[3], expanded.tracks.get(3).path);
        assertTrue(host.app.getFileStreamPath("expanded.json").exists());
        // AudioService plays from the expanded playlist.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A play intent for an expanded track leaves AudioService with a player.
        assertNotNull(((AudioService) host.start(AudioService.createPlayIntent(host.app,
                expanded.tracks.get(3).path, "/d.mp3"))).player);
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() throws Exception {
        // With no current playlist neither expanding nor saving succeeds, and no file is written.
        assertEquals(LoadStatus.ERROR_EXPANDING, send("createExpandIntent", R.array.playlist_files,
                R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_types, "expanded.json"));
        assertEquals(LoadStatus.ERROR_SAVING, send("createSaveIntent", "list.json"));
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING", "ERROR:ERROR_SAVING"), broadcasts);
        assertFalse(host.app.getFileStreamPath("list.json").exists());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        call("setCurrentPlaylist", sample());
        send("createSaveIntent", "list.json");
        call("setCurrentPlaylist", (Playlist) null);
        // The cancel is handed over before the load, so the load ends as CANCELLED_LOADING and
        // sets no playlist.
        host.start(cancelIntent());
        assertEquals(LoadStatus.CANCELLED_LOADING, send("createLoadIntent", "list.json"));
        assertNull(call("getCurrentPlaylist"));

        final Playlist base = sample();
        call("setCurrentPlaylist", base);
        host.start(cancelIntent());
        send("createExpandIntent", R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                R.array.playlist_types, "expanded.json");
        // Broadcast 0 came from the save and 1 from the cancelled load, so index 2 is the expand's
        // result.
        assertEquals("ERROR:CANCELLED_EXPANDING", broadcasts.get(2));
        // The cancelled expand leaves the same playlist object in memory and saves nothing.
        assertSame(base, call("getCurrentPlaylist"));
        assertFalse(host.app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void statusQueriesReadTheStoredStatus() throws Exception {
        // Nothing has run yet, so no status is stored.
        assertEquals(LoadStatus.UNKNOWN, status());
        call("setCurrentPlaylist", sample());
        send("createSaveIntent", "list.json");
        assertFalse((Boolean) call("isSavingOrExpanding", host.app));

        // What another component sees while the manager works.
        final String preferences = prefix.substring(0, prefix.length() - 1);
        // Each row is a stored status and the expected answers of isExpanding,
        // isLoadingOrExpanding and isSavingOrExpanding.
        final String[][] expected = {{"EXPANDING", "true", "true", "true"}, {"LOADING", "false", "true", "false"},
                {"SAVING", "false", "false", "true"}};
        for (String[] row : expected) {
            // commit() writes synchronously, so the status queries right after see the new value.
            host.app.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit().putString("STATUS", row[0]).commit();
            assertEquals(LoadStatus.valueOf(row[0]), status());
            // The row's status is the assertion message, naming the row that failed.
            assertEquals(row[0], Arrays.asList(row[1], row[2], row[3]), Arrays.asList(
                    call("isExpanding", host.app).toString(), call("isLoadingOrExpanding", host.app).toString(),
                    call("isSavingOrExpanding", host.app).toString()));
        }
    }
}
