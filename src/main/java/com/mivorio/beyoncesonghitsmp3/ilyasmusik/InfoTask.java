package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks, which the screens keep while one runs so they can
 * cancel it.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
