/*
 * Remembers only the latest playlist; a load and an expansion both replace it, and volatile makes
 * the new reference visible to other threads.
 */
package com.valvoria.laguviavallenoffline;

/**
 * Keeps the playlist that the audio service plays. The playlist services hand it each playlist
 * they load or expand.
 */
public class AudioService {

    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
