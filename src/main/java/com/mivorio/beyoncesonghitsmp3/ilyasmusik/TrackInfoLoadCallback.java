package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

final class TrackInfoLoadCallback implements LiveInfoTask.LoadCallback {
    final Audio554480 outer;
    final AudioItem item;

	TrackInfoLoadCallback(Audio554480 outer, AudioItem item) {
        this.outer= outer;
        this.item= item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
        outer.onShoutcastInfoLoaded(item, info);
    }

	@Override
	public final void onResponse(String html, int callbackStatus) {
        // Only CODE_BAD_PAGE and CODE_FETCH_FAILED keep what the task hands over for them, the
        // stream url, in lastBadHtml. Every other status is ignored.
        switch(callbackStatus) {
        case LiveInfoTask.CODE_BAD_PAGE:
        case LiveInfoTask.CODE_FETCH_FAILED:
            outer.lastBadHtml= html;
            return;
        }
    }
}
