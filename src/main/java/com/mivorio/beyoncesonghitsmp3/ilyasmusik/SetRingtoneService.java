/*
 * Handles each request on the IntentService's worker thread. It picks the public folder from the
 * type and names the file after the track's url. On Android 10 and later it writes the audio
 * through MediaStore; earlier it writes the file first and then inserts it. It then sets the sound
 * as the default and reads it back to check. Every failure ends in one catch, which removes the
 * MediaStore row and the file made so far before ERROR is sent. openAudio chooses the source, and
 * copy moves the bytes and closes both streams.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes one track the default ringtone, notification or alarm sound. The track's audio is copied
 * from the assets (under AUDIO_FOLDER), from the download cache, or from its URL into the public
 * folder for that kind of sound, added to MediaStore and set as the default for RINGTONE_TYPE (a
 * RingtoneManager type: 1, 2 or 4). The result is a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.mivorio.beyoncesonghitsmp3.ilyasmusik.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type given it is a ringtone. Any type other than notification or alarm is
        // written to the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the error action and becomes RINGTONE_SET only after every step has succeeded.
        String result = PREFIX + "ERROR";
        ContentResolver resolver = getContentResolver();
        // Kept outside the try so the catch can undo what was made before the failure.
        File file = null;
        Uri uri = null;
        try
        {
            String directory = Environment.DIRECTORY_RINGTONES;
            if (type == RingtoneManager.TYPE_NOTIFICATION)
            {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            }
            else if (type == RingtoneManager.TYPE_ALARM)
            {
                directory = Environment.DIRECTORY_ALARMS;
            }
            String name = getFileName(item);
            // The MIME type comes from the name's extension, so a name ending in .mp3 gives
            // audio/mpeg. With no known extension, audio/mpeg is used.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            // The title falls back to the file name when the track has none.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // For types 1, 2 and 4 exactly one of the three flags is true; IS_MUSIC is always
            // cleared.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // From Android 10 MediaStore makes the file in the public folder and the copy is written
            // through it; before, the file is written there first and then added by its path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(openAudio(item, folder), resolver.openOutputStream(uri));
            }
            else
            {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked; a missing folder makes the FileOutputStream
                // below throw, and the catch sends ERROR.
                dir.mkdirs();
                file = new File(dir, name);
                copy(openAudio(item, folder), new FileOutputStream(file));
                // Size is read after copy has closed the stream, so it is the full written length.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // The system ignores a sound it cannot read; then it is not the default.
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type)))
            {
                throw new IOException("Not taken as the default sound: " + uri);
            }
            result = PREFIX + "RINGTONE_SET";
        }
        catch (Exception e)
        {
            // Any exception, including a runtime one, leaves result as ERROR.
            e.printStackTrace();
            if (uri != null)
            {
                // On Android 10 and later only uri is ever set. Before that, file is set first and
                // uri only once the insert has returned.
                resolver.delete(uri, null, null);
            }
            if (file != null)
            {
                file.delete();
            }
        }
        // Sent for both outcomes through LocalBroadcastManager, so only receivers in this process
        // hear it.
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The last part of the track's address, without a query; the title when that part is empty.
     */
    private static String getFileName(AudioItem item)
    {
        // Example: a url ending in /audio/sample.mp3?x=1 gives sample.mp3, and a url ending in a
        // slash gives the title.
        String name = item.url;
        int query = name.indexOf('?');
        if (query >= 0)
        {
            name = name.substring(0, query);
        }
        // lastIndexOf gives -1 when there is no slash, so then the whole text is kept.
        name = name.substring(name.lastIndexOf('/') + 1);
        return name.length() > 0 ? name : item.title;
    }

    /**
     * Assets are read under the playlist folder; a remote track is read from its cached copy when
     * the cache holds one and from its URL otherwise.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            // With a null or empty folder, the asset is read from the root of the assets.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        // A cached copy is read from disk, so the track is not fetched again.
        String cachedPath = AudioService.getCachedFilePath(item.url);
        if (cachedPath != null)
        {
            return new FileInputStream(cachedPath);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        int code = connection.getResponseCode();
        // Any answer but 200 closes the connection and fails the request with the code in the
        // message.
        if (code != HttpURLConnection.HTTP_OK)
        {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.url);
        }
        // copy closes this stream when it is done.
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            // Reads 8192 bytes at a time; read returns -1 only at the end of the stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            // Both streams are closed even when a read or a write fails.
            out.close();
            in.close();
        }
    }
}
