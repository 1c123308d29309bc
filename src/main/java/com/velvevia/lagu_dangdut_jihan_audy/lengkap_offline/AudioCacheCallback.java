package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

import android.app.PendingIntent;

/**
 * What the clients of {@link AudioCacheService} call through its binder.
 */
public interface AudioCacheCallback {

    void setCurrentFile(String filename);

    boolean queueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent intent);

    boolean isCached(String fromUri);

    String getFilePath(String key);

    boolean deleteCachedFile(String thatUri);

    void cancelDownload(String thatUri);
}
