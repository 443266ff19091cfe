/*
 * Removes dialog 3 on outer and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio554480 outer;

	TrackInfoFailedRunnable(Audio554480 outer) {
        this.outer= outer;
	}

	@Override
	public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
