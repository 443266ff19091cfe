/*
 * Runs as an AsyncTask: doInBackground keeps the url, the page and the code in fields, and
 * onPostExecute hands them to the callback on the main thread. No failure reaches the caller as an
 * exception; it sets a negative code and returns null.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the SHOUTcast status page (/7.html) of a live stream's host and reads its figures. The
 * page body is "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
 * songtitle"; the song title may hold commas. execute() takes the stream url.
 */
final class LiveInfoTask extends InfoTask<String, ShoutcastInfo>
{
    /** The status page could not be fetched: an exception or an answer other than 200. */
    static final int CODE_FETCH_FAILED = -1;
    /** The page came but holds no status line. */
    static final int CODE_BAD_PAGE = -3;

    /**
     * onResponse comes first, with the page and its HTTP code; for the failure codes (negative) it
     * gets the stream url instead, which the screens keep as the last bad one. onLoaded follows
     * with the figures, or null when there are none.
     */
    interface LoadCallback
    {
        void onLoaded(ShoutcastInfo info);

        void onResponse(String html, int code);
    }

    private final LoadCallback callback;
    private String url;
    private String html;
    private int code;

    LiveInfoTask(LoadCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params)
    {
        url = params[0];
        try
        {
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            try
            {
                // SHOUTcast servers send the stream itself, not the page, to agents other than a browser.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                {
                    // The exception is caught below, so a non-200 answer also ends as
                    // CODE_FETCH_FAILED, and the callback gets the url rather than this code.
                    throw new IOException(statusUrl + " answered " + code);
                }
                html = read(connection.getInputStream());
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            code = CODE_FETCH_FAILED;
            return null;
        }
        try
        {
            // Reached only once a page has been read; code keeps 200 when the figures parse.
            ShoutcastInfo info = parse(html);
            if (info == null)
            {
                code = CODE_BAD_PAGE;
            }
            return info;
        }
        catch (NumberFormatException e)
        {
            code = CODE_BAD_PAGE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        // Runs only if the task was not cancelled; a cancelled AsyncTask calls onCancelled
        // instead, so then neither callback fires.
        callback.onResponse(code < 0 ? url : html, code);
        callback.onLoaded(info);
    }

    private static String read(InputStream in) throws IOException
    {
        // Closing the reader in the finally block also closes the connection's stream.
        Reader reader = new InputStreamReader(in, "UTF-8");
        try
        {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1)
            {
                sb.append(buffer, 0, count);
            }
            return sb.toString();
        }
        finally
        {
            reader.close();
        }
    }

    /**
     * The figures between <body> and </body>, or null when the page has no seven fields there.
     */
    private static ShoutcastInfo parse(String html)
    {
        String lower = html.toLowerCase(Locale.US);
        // The search runs in a lower-cased copy so that <BODY> also matches, while the substring
        // is cut from the original page; with no <body>, start is -1 and the null return below
        // follows.
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0)
        {
            return null;
        }
        // start + 6 skips the six characters of <body>; the limit of 7 keeps commas in the title,
        // so "12,1,30,100,9,128,Artist, Song" gives a seventh field of "Artist, Song".
        String[] fields = html.substring(start + 6, end).split(",", 7);
        if (fields.length < 7)
        {
            return null;
        }
        // Each figure is trimmed before parsing, and fromHtml turns entities in the title such as
        // &amp; back into characters.
        return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                Html.fromHtml(fields[6]).toString().trim());
    }
}
