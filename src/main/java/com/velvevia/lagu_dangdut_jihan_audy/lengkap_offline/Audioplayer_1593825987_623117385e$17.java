package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

final class Audioplayer_1593825987_623117385e$17 implements InfoCallback {

    final Audioplayer_1593825987_623117385e this$0;
    final AudioItem item;

    Audioplayer_1593825987_623117385e$17(Audioplayer_1593825987_623117385e audioplayer1, AudioItem audioitem) {
        this$0 = audioplayer1;
        item = audioitem;
    }

    @Override
    public final void onInfo(TrackDetails trackdetails) {
        this$0.removeDialog(3);
        Audioplayer_1593825987_623117385e.clearTrackInfo(this$0);
        this$0.infoTitle = item.title;
        // With null details the dialog is still shown. Artist, album and genre are blanked so
        // values from an earlier track don't appear.
        if (trackdetails != null) {
            this$0.infoArtist = trackdetails.artist;
            this$0.infoAlbum = trackdetails.album;
            this$0.infoGenre = trackdetails.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoExtra = "";
        this$0.infoPath = item.path;
        Audioplayer_1593825987_623117385e.completeTrackInfo(this$0);
        // infoReady is set only after every info field is filled, just before the dialog is shown.
        this$0.infoReady = true;
        Audioplayer_1593825987_623117385e.removeTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
