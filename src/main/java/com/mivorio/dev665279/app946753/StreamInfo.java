/*
 * Holds the numbers and song title of one SHOUTcast status line. parse() builds a new instance
 * from a 7.html page, or returns null for anything else, and empty() returns the shared
 * placeholder used when no data could be had.
 */
package com.mivorio.dev665279.app946753;

import android.text.Html;

/**
 * A live station's status as its SHOUTcast server reports it on /7.html. streamStatus is non-zero
 * while the station is on air.
 */
public class StreamInfo {
    /**
     * A single all-zero instance with an empty title, so a "no data" result has streamStatus 0,
     * the off-air value.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Initialised to "" so that EMPTY and every parsed instance return a non-null title.
     */
    private String songTitle = "";

    /**
     * Never null; empty when the server names no song.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The one instance that stands for "no data"; callers compare with it by reference.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Reads the line of a 7.html page, CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE, with its tags stripped and entities decoded. The song
     * title is the rest of the line, commas included. Null when the page is not such a line.
     */
    static StreamInfo parse(String html) {
        // The limit of 7 leaves every comma after the sixth in the last field:
        // "12,1,40,100,9,128,Artist - A, B" gives the title "Artist - A, B".
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        // Fewer than six commas means the text is not a status line.
        if (fields.length < 7)
            return null;

        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
