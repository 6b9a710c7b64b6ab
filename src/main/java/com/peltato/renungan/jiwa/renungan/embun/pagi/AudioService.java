/*
 * Holds one playlist shared across threads in a volatile static field. Each callback simply
 * replaces it, so the latest load or expansion wins.
 */
package com.peltato.renungan.jiwa.renungan.embun.pagi;

/**
 * The player's side of playlists, as far as this project holds it: the playlist manager hands it
 * each playlist that it loads or expands, and it keeps the last one as the playlist that the player
 * works on. The player itself is not part of this project.
 */
final class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
