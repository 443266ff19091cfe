/*
 * Splits each request over two threads: onStartCommand records it at once on the main thread in
 * the shared requested and cancelled sets, while IntentService's single worker runs onHandleIntent
 * for queued intents in order. download() checks the cancelled set before connecting and between
 * reads, so a cancel takes effect within one buffer. Every answer is a local broadcast whose
 * action ends in the result name and which carries all the request's extras, so receivers can
 * match it to its FROM_URI and TO_PATH.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other. The answer sent with the request's
 * extras is DOWNLOADING once the server has accepted the request, PROGRESS while bytes arrive and
 * then exactly one of DOWNLOADED, CANCELLED or ERROR. A reply other than 200, or one whose type
 * is among UNACCEPTABLE_MIME_TYPES, is an ERROR; the file is written under a temporary name and
 * only a complete download gets TO_PATH. The CANCEL action stops the request for FROM_URI that is
 * queued or running, which then answers CANCELLED; with none, the cancel answers CANCELLED itself.
 */
public class FileDownloader extends IntentService
{
    private static final String CANCEL = "com.mivorio.beyoncesonghitsmp3.demostudio.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.mivorio.beyoncesonghitsmp3.demostudio.extra.";

    /** URIs of the download requests queued or running. */
    private final Set<String> requested = Collections.synchronizedSet(new HashSet<String>());

    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    private void send(String result, Intent request)
    {
        // Example: the result DOWNLOADED gives the action ending in broadcast.DOWNLOADED;
        // putExtras copies every extra of the request, including any ERROR_MESSAGE put on it
        // during the download.
        Intent broadcast = new Intent("com.mivorio.beyoncesonghitsmp3.demostudio.FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Runs on the main thread, so a cancel reaches the download running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String fileUri = intent.getStringExtra(EXTRA + "FROM_URI");

        // Collections.synchronizedSet locks on the set itself, so this block makes check-and-add
        // atomic with the removal in onHandleIntent; otherwise a cancel could leave a stale mark
        // that would cancel a later request for the same URI.
        synchronized (requested)
        {
            if (!CANCEL.equals(intent.getAction()))
            {
                requested.add(fileUri);
            }
            else if (requested.contains(fileUri))
            {
                cancelled.add(fileUri);
            }
            else
            {
                send("CANCELLED", intent);
            }
        }
        // The CANCEL intent is still queued for the worker, where onHandleIntent drops it
        // unprocessed.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (CANCEL.equals(intent.getAction()))
        {
            return;
        }
        String fileUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String result;

        try
        {
            result = download(intent, fileUri);
        }
        catch (IOException e)
        {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
            result = "ERROR";
        }
        synchronized (requested)
        {
            // Both entries are cleared together before the answer goes out, so a later request for
            // the same URI starts with no leftover cancel mark.
            requested.remove(fileUri);
            cancelled.remove(fileUri);
        }
        send(result, intent);
    }

    /**
     * Returns the name of the result broadcast. ERROR comes with ERROR_MESSAGE put on the request.
     */
    private String download(Intent intent, String fileUri) throws IOException
    {
        // A cancel recorded while the request waited in the queue ends it here, before any
        // connection is opened.
        if (cancelled.contains(fileUri))
        {
            return "CANCELLED";
        }
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Writing to TO_PATH plus .part, for example song.mp3.part, leaves any existing file at
        // TO_PATH untouched until the download is complete.
        File temp = new File(target.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(fileUri).openConnection();

        try
        {
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            // Connecting times out after 15 s and each read after 30 s of silence; either throws
            // an IOException, which onHandleIntent turns into ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                intent.putExtra(EXTRA + "ERROR_MESSAGE", "HTTP " + code + " " + connection.getResponseMessage());
                return "ERROR";
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null)
            {
                // Parameters are dropped and the case is folded, so "Text/HTML; charset=UTF-8"
                // becomes "text/html"; the listed types must therefore be lower case to match.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType))
                {
                    intent.putExtra(EXTRA + "ERROR_MESSAGE", "Unacceptable type " + mimeType);
                    return "ERROR";
                }
            }
            // The value is -1 when the server sends no usable length, and the size check below is
            // then skipped.
            long total = connection.getContentLengthLong();
            // Sent only after the status and type checks, so a refused request answers ERROR with
            // no DOWNLOADING before it.
            send("DOWNLOADING", intent);

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            long bytes = 0;
            long lastProgress = 0;

            try
            {
                byte[] buffer = new byte[16384];
                int count;

                while ((count = in.read(buffer)) != -1)
                {
                    // Returning here still runs both finally blocks, which close the streams,
                    // disconnect and delete the partial file.
                    if (cancelled.contains(fileUri))
                    {
                        return "CANCELLED";
                    }
                    out.write(buffer, 0, count);
                    bytes += count;

                    long now = System.currentTimeMillis();
                    // Limits PROGRESS to about two per second; lastProgress starts at 0, so the
                    // first chunk always sends one.
                    if (now - lastProgress >= 500)
                    {
                        lastProgress = now;
                        sendProgress(intent, bytes, total);
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            // Example: a total of 1000 with 800 bytes received answers ERROR with "Received 800 of
            // 1000 bytes"; with a total of -1, any count is accepted.
            if (total >= 0 && bytes != total)
            {
                intent.putExtra(EXTRA + "ERROR_MESSAGE", "Received " + bytes + " of " + total + " bytes");
                return "ERROR";
            }
            // The last PROGRESS reports bytes of bytes, so its total is right even when the length
            // was unknown.
            sendProgress(intent, bytes, bytes);
            // File.renameTo may not replace an existing file, so the old target is removed first.
            target.delete();
            if (!temp.renameTo(target))
            {
                intent.putExtra(EXTRA + "ERROR_MESSAGE", "Unable to write " + target.getPath());
                return "ERROR";
            }
            return "DOWNLOADED";
        }
        finally
        {
            connection.disconnect();
            temp.delete();
        }
    }

    private void sendProgress(Intent request, long bytes, long total)
    {
        // A copy, so PROGRESS_BYTES and TOTAL_BYTES stay off the request, whose extras the final
        // answer carries.
        Intent progress = new Intent(request);
        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        progress.putExtra(EXTRA + "TOTAL_BYTES", total);

        send("PROGRESS", progress);
    }
}
