/*
 * Closes Audio554485's progress dialog and opens its track info dialog, filled from the item alone
 * when no tags are read; every field is written before showDialog opens the dialog that shows
 * them.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

final class Audio554485_ShowTrackInfoRunnable implements Runnable {
    final Audio554485 audio;
    final AudioItem item;

    Audio554485_ShowTrackInfoRunnable(Audio554485 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio554485.DIALOG_GETTING_TRACK_INFO);
        // Called before the fields are written, in the same order as
        // Audio554485_TrackInfoReadyCallback uses.
        this.audio.clearPendingTrackInfo();
        // Used without track info: only the item's title and description are filled, and the other
        // fields are blank.
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        this.audio.showingTrackInfo = true;
        // Opened last, once every field it shows has been set.
        this.audio.showDialog(Audio554485.DIALOG_TRACK_INFO);
    }
}
