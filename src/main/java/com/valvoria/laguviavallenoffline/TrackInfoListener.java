/*
 * One method, so a lambda can implement it.
 */
package com.valvoria.laguviavallenoffline;

/**
 * Told the track info to show.
 */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo trackInfo);
}
