package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one playlist, keyed by the songs' URIs, at most capacity of them: past it
 * the least recently used item goes, and its downloaded file is deleted. Downloads go to a
 * directory in the app's own storage.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDelete(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    // Added to an item's file path while it is being downloaded.
    static final String PARTIAL_SUFFIX = ".part";

    public DeleteCallback deleteListener;

    public StatusCallback statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final DeleteCallback deleteListener) {
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                if (eldest.getValue().downloaded) {
                    deleteFile(eldest.getKey());
                }
                return true;
            }
        };
    }

    private void deleteFile(final String key) {
        final String path = getFilePath(key);
        new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
            @Override
            public void onResult(final boolean deleted) {
                if (deleteListener != null) {
                    deleteListener.onDelete(key, path, deleted);
                }
            }
        }).execute(path);
    }

    // The item for the key, created when there is none.
    private CacheItem item(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setItemSize(final String key, final int sizeInBytes) {
        item(key).size = sizeInBytes;
    }

    public void setItemSizeWithStatus(final String key, final int sizeInBytes, final CacheItem.Status status) {
        setItemSize(key, sizeInBytes);
        setItemStatus(key, status);
    }

    public void setItemStatus(final String key, final CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setItemFlag(final String key, final boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public CacheItem.Status getItemStatus(final String key) {
        return getCacheItem(key).status;
    }

    public synchronized CacheItem getCacheItem(final String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean hasCacheEntry(final String key) {
        return items.containsKey(key);
    }

    public boolean isCached(final String key) {
        return getCacheItem(key).downloaded;
    }

    public String getCacheDirectory() {
        return new File(AudioPlayerApplication.getContext().getFilesDir(), "audio").getPath();
    }

    /**
     * Where the item is downloaded to: a name made of the URI's hash and its last segment.
     */
    public String getFilePath(final String key) {
        return new File(getCacheDirectory(),
                Integer.toHexString(key.hashCode()) + "_" + key.substring(key.lastIndexOf('/') + 1)).getPath();
    }

    public String createPartialPath(final String key) {
        return getFilePath(key) + PARTIAL_SUFFIX;
    }

    public synchronized void setPartialPath(final String key, final String partialPath) {
        item(key).partialPath = partialPath;
    }

    public String getPartialPath(final String key) {
        return getCacheItem(key).partialPath;
    }

    /**
     * Takes the other map's items that this one lacks, and its downloaded ones.
     */
    public void mergeFrom(final AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                synchronized (this) {
                    final CacheItem mine = items.get(entry.getKey());
                    if (mine == null || (entry.getValue().downloaded && !mine.downloaded)) {
                        items.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * Writes the items, least recently used first, a line each: status, size, downloaded flag
     * and key, tab-separated.
     */
    public synchronized void write(final OutputStream out) throws IOException {
        final Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            writer.write(item.status.name() + '\t' + item.size + '\t' + item.downloaded + '\t' + entry.getKey() + '\n');
        }
        writer.flush();
    }

    /**
     * Reads a map that write wrote.
     */
    public static AudioCacheMap read(final InputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            final String[] fields = line.split("\t", 4);
            try {
                if (fields.length != 4) {
                    throw new IllegalArgumentException(line);
                }
                final CacheItem item = map.item(fields[3]);
                item.status = CacheItem.Status.valueOf(fields[0]);
                item.size = Integer.parseInt(fields[1]);
                item.downloaded = Boolean.parseBoolean(fields[2]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Unreadable cache entry: " + line, e);
            }
        }
        return map;
    }
}
