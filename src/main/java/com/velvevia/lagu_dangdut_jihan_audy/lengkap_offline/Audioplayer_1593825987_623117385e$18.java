package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

final class Audioplayer_1593825987_623117385e$18 implements Runnable {

    final Audioplayer_1593825987_623117385e this$0;
    final AudioItem item;

    Audioplayer_1593825987_623117385e$18(Audioplayer_1593825987_623117385e audioplayer1, AudioItem audioitem) {
        this$0 = audioplayer1;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1593825987_623117385e.clearTrackInfo(this$0);
        Audioplayer_1593825987_623117385e.removeTrackInfoDialog(this$0);
        // No details are available here, so only title and path come from item. The other fields
        // are blanked to hide earlier values.
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoExtra = "";
        this$0.infoPath = item.path;
        Audioplayer_1593825987_623117385e.completeTrackInfo(this$0);
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
}
