/*
 * Ends Audio554485's wait for track info when it could not be obtained, closing the progress
 * dialog and telling the user.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.widget.Toast;

final class Audio554485_TrackInfoFailedRunnable implements Runnable {
    final Audio554485 audio;

    Audio554485_TrackInfoFailedRunnable(Audio554485 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Removes the progress dialog and reports the failure in a long toast.
        this.audio.removeDialog(Audio554485.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
