/*
 * Receives the TrackInfo read for one item and shows it in Audio554485's track info dialog,
 * closing the progress dialog first; it fills the same fields as
 * Audio554485_ShowTrackInfoRunnable, plus artist, album and year when tags were read.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

final class Audio554485_TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio554485 audio;
	final AudioItem item;

	Audio554485_TrackInfoReadyCallback(Audio554485 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// The progress dialog is removed before the info dialog is shown with the fields set below.
		this.audio.removeDialog(Audio554485.DIALOG_GETTING_TRACK_INFO);
		this.audio.clearPendingTrackInfo();
		// Title and description always come from the item. Artist, album and year come from
		// trackInfo, or become empty strings when it is null.
		this.audio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Tags never fill the Shoutcast field, so it is blanked just as in the runnable.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.resetTrackInfoScroll();
		// Set before showDialog, as in Audio554485_ShowTrackInfoRunnable.
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio554485.DIALOG_TRACK_INFO);
	}
}
