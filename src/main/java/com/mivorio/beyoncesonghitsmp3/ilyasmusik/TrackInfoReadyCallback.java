/*
 * Once track info is delivered, removes dialog 3, clears pending info, fills outer's track-info
 * fields from the item and the result, and shows dialog 2, with the Shoutcast field always left
 * blank.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio554480 outer;
    final AudioItem item;

	TrackInfoReadyCallback(Audio554480 outer, AudioItem item) {
        this.outer= outer;
        this.item= item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearPendingTrackInfo();
        outer.trackInfoTitle= item.title;
        // A null trackInfo still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
                outer.trackInfoArtist= trackInfo.artist;
                outer.trackInfoAlbum= trackInfo.album;
                outer.trackInfoYear= trackInfo.year;
            } else {
                outer.trackInfoArtist= "";
                outer.trackInfoAlbum= "";
                outer.trackInfoYear= "";
        }							
        outer.trackInfoShoutcast= "";
        outer.trackInfoDescription= item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo= true;
        outer.showDialog(2);
    }
}
