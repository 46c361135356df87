/*
 * A plain holder; TrackInfoLoader fills all three fields.
 */
package com.valvoria.laguviavallenoffline;

/**
 * The tags read from a track file. A tag the file lacks is null.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String genre;
}
