/*
 * Checks, under Robolectric, rules that the playlist expander, the audio service and the audio
 * cache map keep. A cancelled expander builds no tracks. The audio service plays a URL only if
 * that URL is in the playlist it was last handed by onPlaylistLoaded or onPlaylistExpanded. A
 * cache merge keeps local downloaded entries, and takes entries that are missing or not downloaded
 * locally.
 */
package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Rules that the jobs rest on, below the services. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void aCancelledExpanderStopsAdding() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
        // Cancelling before expand shows the check runs inside expand: even four one-element
        // arrays give an empty build.
        expander.cancel();
        final String[] one = {"x"};
        assertTrue(expander.expand(one, one, one, one).build().tracks.isEmpty());
        assertTrue(expander.isCancelled());
        assertFalse(expander.isRunning());
    }

    @Test
    public void audioServicePlaysFromThePlaylistItWasToldAbout() {
        // Setting any data source on the shadow player succeeds, with a 1000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final Playlist loaded = new Playlist("list", "List");
        loaded.tracks.add(new AudioItem("http://localhost/a.mp3", "A", null, null));
        final Playlist expanded = new Playlist("list", "List");
        expanded.tracks.add(new AudioItem("http://localhost/b.mp3", "B", null, null));
        final ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        final Application app = RuntimeEnvironment.getApplication();

        // Only "a" is in the known playlist, so the play intent for "b" must not create a player.
        AudioService.onPlaylistLoaded(loaded);
        controller.withIntent(AudioService.createPlayIntent(app, "http://localhost/b.mp3", "/b.mp3")).startCommand(0, 1);
        assertNull(controller.get().player);
        controller.withIntent(AudioService.createPlayIntent(app, "http://localhost/a.mp3", "/a.mp3")).startCommand(0, 2);
        assertEquals(DataSource.toDataSource("/a.mp3"), shadowOf(controller.get().player).getDataSource());

        // The expanded playlist replaces the loaded one, so "b", refused before, is now played and
        // reaches STARTED.
        AudioService.onPlaylistExpanded(expanded);
        controller.withIntent(AudioService.createPlayIntent(app, "http://localhost/b.mp3", "/b.mp3")).startCommand(0, 3);
        assertEquals(DataSource.toDataSource("/b.mp3"), shadowOf(controller.get().player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(controller.get().player).getState());
    }

    @Test
    public void mergeTakesMissingAndDownloadedEntriesOnly() {
        final AudioCacheMap mine = new AudioCacheMap(10, null);
        mine.setItemStatus("both", CacheItem.Status.DOWNLOADED);
        // Mine is already DOWNLOADED here, so the READY status from theirs must not overwrite it.
        mine.setItemFlag("both", true);
        // Mine holds only an ERROR status, so the flag set on theirs must come across for isCached
        // to hold after the merge.
        mine.setItemStatus("theirsDownloaded", CacheItem.Status.ERROR);
        final AudioCacheMap theirs = new AudioCacheMap(10, null);
        theirs.setItemStatus("both", CacheItem.Status.READY);
        theirs.setItemFlag("theirsDownloaded", true);
        // This key is absent from mine, so the merge copies it even with a CANCELLED status.
        theirs.setItemStatus("theirsOnly", CacheItem.Status.CANCELLED);

        mine.mergeFrom(theirs);
        assertTrue(mine.isCached("both"));
        assertEquals(CacheItem.Status.DOWNLOADED, mine.getItemStatus("both"));
        assertTrue(mine.isCached("theirsDownloaded"));
        assertEquals(CacheItem.Status.CANCELLED, mine.getItemStatus("theirsOnly"));
    }
}
