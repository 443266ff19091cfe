/*
 * Removes dialog 3 and clears pending track info on outer, then fills its track-info fields with
 * the item's title and description and blank artist, album, year and Shoutcast values before
 * showing dialog 2.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio554480 outer;
    final AudioItem item;

	ShowTrackInfoRunnable(Audio554480 outer, AudioItem item) {
        this.outer= outer;
        this.item= item;
	}

	@Override
	public final void run() {
        outer.removeDialog(3);
        outer.clearPendingTrackInfo();
        outer.trackInfoTitle= item.title;
        outer.trackInfoArtist= "";
        outer.trackInfoAlbum= "";
        outer.trackInfoYear= "";
        outer.trackInfoShoutcast= "";
        outer.trackInfoDescription= item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo= true;
        outer.showDialog(2);
    }
}
