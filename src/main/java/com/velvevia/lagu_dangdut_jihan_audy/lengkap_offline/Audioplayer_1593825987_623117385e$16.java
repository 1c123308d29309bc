package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

final class Audioplayer_1593825987_623117385e$16 implements TrackParser.LoadListener {

    final Audioplayer_1593825987_623117385e this$0;
    final AudioItem item;

    Audioplayer_1593825987_623117385e$16(Audioplayer_1593825987_623117385e audioplayer1, AudioItem audioitem) {
        this$0 = audioplayer1;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ParsedTrack parsedtrack) {
        Audioplayer_1593825987_623117385e.onTrackParsed(this$0, item, parsedtrack);
    }

    @Override
    public final void onMessage(String s, int i) {
        // Only messages with codes -3 or -1 are kept in loadMessage. Messages with other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this$0.loadMessage = s;
        }
    }
}
