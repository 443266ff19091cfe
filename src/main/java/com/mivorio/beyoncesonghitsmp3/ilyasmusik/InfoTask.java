package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks, which the screens keep while one runs so they can
 * cancel it. A task made with a host reports to it; one made with its own callback has no host.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    final InfoTaskHost host;

    InfoTask(InfoTaskHost host)
    {
        this.host = host;
    }
}
