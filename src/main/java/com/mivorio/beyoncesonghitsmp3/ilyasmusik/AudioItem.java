/*
 * A track whose url, title, description and type never change after construction, while its tag
 * fields can be filled later. Two items are compared by url, title and type, not by reference. The
 * form of the url decides how AudioService opens the track: as an asset path, from a cached copy
 * or from its address. The Parcel layout writes and reads the seven fields in one fixed order.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. The url is an asset path (relative to the playlist folder), an http
 * file or a live stream address. It travels in intents and saved state as a Parcelable.
 */
public class AudioItem implements Parcelable
{
    /**
     * The track types of the resource arrays: file, stream and podcast.
     */
    public enum StreamInfo
    {
        FILE("file"),
        STREAM("stream"),
        PODCAST("podcast");

        /**
         * The lowercase name used in the resource arrays, distinct from the enum's name(), which
         * parcels use.
         */
        public final String type;

        StreamInfo(String type)
        {
            this.type = type;
        }

        /**
         * A live radio stream: it has no end and cannot be downloaded.
         */
        public boolean isLive()
        {
            return this == STREAM;
        }

        /**
         * Any type name that is not "stream" or "podcast" is an audio file.
         */
        public static StreamInfo fromType(String type)
        {
            // A null or unknown type, e.g. "mp3" or "", gives FILE rather than failing.
            if (STREAM.type.equals(type))
            {
                return STREAM;
            }
            if (PODCAST.type.equals(type))
            {
                return PODCAST;
            }
            return FILE;
        }
    }

    /**
     * Its url and title are empty, so isAsset and isRemote are both false for it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamInfo.FILE);

    public final String url;
    public final String title;
    public final String description;
    public final StreamInfo streamInfo;
    /**
     * Tag fields are not part of an item's identity and may be filled after construction.
     */
    public String artist;
    public String album;
    public String year;

    public AudioItem(String url, String title, String description, StreamInfo streamInfo)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.streamInfo = streamInfo;
    }

    protected AudioItem(Parcel in)
    {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        // valueOf reads back the name() that writeToParcel wrote; the read order must match the
        // write order exactly.
        streamInfo = StreamInfo.valueOf(in.readString());
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    /**
     * One shared item that no track of any playlist is the same as.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * True when both are null or both are the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Covers two nulls; a null and an item give false, because isSame rejects null.
        if (a == b)
        {
            return true;
        }
        return a != null && a.isSame(b);
    }

    /**
     * The same track: same url, title and type. Items rebuilt from a saved or expanded playlist
     * are the same as the ones they replace.
     */
    public boolean isSame(AudioItem other)
    {
        // Description and tags are ignored, so filling in tags never changes which track an item
        // is.
        return other != null && Objects.equals(url, other.url) && Objects.equals(title, other.title) && streamInfo == other.streamInfo;
    }

    /**
     * The url is a full address with a scheme (http, https, file...), not an asset path.
     */
    public boolean hasUrl()
    {
        return url != null && url.contains("://");
    }

    /**
     * The url is an http or https address: a file that can be downloaded, or a stream.
     */
    public boolean isRemote()
    {
        if (url == null)
        {
            return false;
        }
        // Locale.US keeps the lowercasing the same whatever the device language is.
        String lower = url.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * The url is a path in the app's assets, relative to the playlist folder.
     */
    public boolean isAsset()
    {
        // An empty or null url is neither an asset nor a full address.
        return url != null && url.length() > 0 && !hasUrl();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        // The enum travels by name, so reordering its constants keeps parcels readable, while
        // renaming them does not.
        dest.writeString(streamInfo.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
