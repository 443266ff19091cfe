/*
 * Holds the figures read from a stream's status page. Every field is final, and EMPTY is the only
 * shared instance.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

/**
 * The figures of a SHOUTcast status page (/7.html) for a live stream. empty() is the one shared
 * instance the screens compare by identity to mean "no stream figures".
 */
final class ShoutcastInfo
{
    /**
     * All zeros with an empty title. Because screens compare by identity, a parsed page that
     * happens to be all zeros is still not the empty one.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /**
     * Listeners connected at the time the page was read.
     */
    final int currentListeners;
    /** Non-zero while the source is connected (online). */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Private behind getSongTitle, unlike the numeric fields, which the package reads directly.
     */
    private final String songTitle;

    /**
     * The arguments come in the order of the status page: current listeners, stream status, peak,
     * max and unique listeners, bitrate, song title (never null).
     */
    ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    /**
     * The song playing now, or "" when the server names none.
     */
    String getSongTitle()
    {
        return songTitle;
    }
}
