package com.zenvetec.musicedcosta;

/** A track's tags as read from the file; a tag the file lacks is "". */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
