/*
 * Receives a parsed track's details, which may be null.
 */
package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

public interface InfoCallback {
    void onInfo(TrackDetails trackDetails);
}
