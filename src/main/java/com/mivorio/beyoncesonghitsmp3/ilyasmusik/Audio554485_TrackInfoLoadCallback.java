/*
 * Passes one item's LiveInfoTask results back to Audio554485: the parsed ShoutcastInfo through
 * onLoaded, and the string of a failed response into the activity's lastBadHtml.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

final class Audio554485_TrackInfoLoadCallback implements LiveInfoTask.LoadCallback {
	final Audio554485 audio;
	final AudioItem item;

	Audio554485_TrackInfoLoadCallback(Audio554485 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo result) {
		// Forwards each load result for this item to the activity.
		this.audio.onShoutcastInfoLoaded(this.item, result);
	}

	/**
	 * Every other response code is ignored here.
	 */
	@Override
	public final void onResponse(String html, int responseCode) {
		if (responseCode == LiveInfoTask.CODE_BAD_PAGE || responseCode == LiveInfoTask.CODE_FETCH_FAILED) {
			// For these two codes the task hands over the stream url, kept as the last bad one.
			this.audio.lastBadHtml = html;
		}
	}
}
