package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules that the jobs rest on, below the services. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void aCancelledExpanderStopsAdding() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
        expander.cancel();
        final String[] one = {"x"};
        assertTrue(expander.expand(one, one, one, one).build().tracks.isEmpty());
        assertTrue(expander.isCancelled());
        assertFalse(expander.isRunning());
    }

    @Test
    public void mergeTakesMissingAndDownloadedEntriesOnly() {
        final AudioCacheMap mine = new AudioCacheMap(10, null);
        mine.setItemStatus("both", CacheItem.Status.DOWNLOADED);
        mine.setItemFlag("both", true);
        mine.setItemStatus("theirsDownloaded", CacheItem.Status.ERROR);
        final AudioCacheMap theirs = new AudioCacheMap(10, null);
        theirs.setItemStatus("both", CacheItem.Status.READY);
        theirs.setItemFlag("theirsDownloaded", true);
        theirs.setItemStatus("theirsOnly", CacheItem.Status.CANCELLED);

        mine.mergeFrom(theirs);
        assertTrue(mine.isCached("both"));
        assertEquals(CacheItem.Status.DOWNLOADED, mine.getItemStatus("both"));
        assertTrue(mine.isCached("theirsDownloaded"));
        assertEquals(CacheItem.Status.CANCELLED, mine.getItemStatus("theirsOnly"));
    }
}
