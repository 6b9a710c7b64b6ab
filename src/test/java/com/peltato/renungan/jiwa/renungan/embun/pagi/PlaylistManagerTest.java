/*
 * Sends PlaylistManager intents through AppHost and checks the broadcasts it sends back and the
 * shared current playlist. Each intent is started and then settled, after which AppHost.broadcasts
 * and AppHost.actions hold the replies in order. The tests cover expanding then saving and loading
 * back in a fresh host, the status of each save and load outcome, and a cancel that stops a later
 * load and expand. The current playlist and AudioService.playlist are static, so they carry over
 * between runs and each test sets them first.
 */
package com.peltato.renungan.jiwa.renungan.embun.pagi;

import static com.peltato.renungan.jiwa.renungan.embun.pagi.PlaylistManager.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every extra key is this prefix plus a name such as FILENAME, STATUS or MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.peltato.renungan.jiwa.renungan.embun.pagi.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Not final, because the first test replaces it to start over with a new manager.
     */
    private AppHost host = new AppHost();

    private Intent intent(String action) {
        // The action is getPackagePrefix() plus "action." and a name, as in "action.SAVE", and the
        // intent is aimed at PlaylistManager.
        return new Intent(getPackagePrefix() + "action." + action, null, app, PlaylistManager.class);
    }

    /**
     * Names four array resources: files, titles, descriptions and track types. The test resources
     * give two tracks.
     */
    private Intent expand() {
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private void run(Intent intent) throws Exception {
        host.start(intent);
        // Settling lets the started work finish, so assertions see its broadcasts.
        host.settle();
    }

    /** The last broadcast's action without its prefix, and its status. */
    private static String last() {
        // Both lists use the same index, so actions and broadcasts match one to one. A save with
        // no status yields "PLAYLIST_SAVED null".
        Intent intent = AppHost.broadcasts.get(AppHost.broadcasts.size() - 1);
        return AppHost.actions().get(AppHost.broadcasts.size() - 1) + " " + intent.getStringExtra(EXTRA + "STATUS");
    }

    private static Playlist playlist(String id) {
        // Every field is set away from its default, so a round trip proves each one is stored.
        Playlist.Builder builder = new Playlist.Builder(id, "Morning");
        builder.currentTrack = 1;
        builder.repeatMode = 2;
        builder.shuffle = true;
        builder.playbackPosition = 1234;
        return builder.build();
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadedBack() throws Exception {
        setCurrentPlaylist(playlist("p1"));
        // With SAVE_AFTER_EXPANDING set, one intent expands and then saves, giving two broadcasts
        // in that order.
        run(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "p1.playlist"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), AppHost.actions());
        assertEquals(PlaylistStatus.SAVED, loadStatus(app));
        assertEquals(2, AudioService.playlist.tracks.size());

        // A new process, with a new manager and no playlist.
        setCurrentPlaylist(null);
        host = new AppHost();
        run(createLoadIntent(app, "p1.playlist"));
        assertEquals("PLAYLIST_LOADED null", last());
        assertEquals(PlaylistStatus.FRESH, loadStatus(app));
        assertFalse(isLoadingOrExpanding(app) || isSavingOrExpanding(app));
        Playlist loaded = getCurrentPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertEquals("p1", loaded.id);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)),
                Arrays.asList(loaded.tracks.get(0).title, loaded.tracks.get(1).title));
        assertEquals("track_2.mp3", loaded.tracks.get(1).file);
        assertEquals(1, loaded.currentTrack);
        assertEquals(2, loaded.repeatMode);
        assertTrue(loaded.shuffle);
        assertEquals(1234, loaded.playbackPosition);
    }

    @Test
    public void saveAndLoadReportEachOutcome() throws Exception {
        // Saving with no current playlist fails with an ERROR broadcast and the status
        // ERROR_SAVING.
        setCurrentPlaylist(null);
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "p2.playlist"));
        assertEquals("ERROR ERROR_SAVING", last());

        setCurrentPlaylist(playlist("p2"));
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "p2.playlist"));
        assertEquals("PLAYLIST_SAVED null", last());
        // The 5 ms sleep makes the file older than the 1 ms MAX_AGE_MILLISECS, so the load reports
        // STALE.
        Thread.sleep(5);
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "p2.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());

        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "none.playlist"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());

        // Two bytes are not a readable playlist, so this gives PLAYLIST_NOT_LOADED with
        // ERROR_LOADING, while a load with no filename gives a plain ERROR.
        Files.write(app.getFileStreamPath("bad.playlist").toPath(), new byte[] {1, 2});
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "bad.playlist"));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last());

        run(intent("LOAD"));
        assertEquals("ERROR ERROR_LOADING", last());
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        Playlist playlist = playlist("p3");
        setCurrentPlaylist(playlist);
        // The CANCEL is run first, and both the load and the expand after it report being
        // cancelled.
        run(intent("CANCEL"));
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "p3.playlist"));
        assertEquals("ERROR CANCELLED_LOADING", last());
        // Counting the broadcasts shows the expand sends exactly one reply, the cancellation
        // error, and no PLAYLIST_EXPANDED.
        int sent = AppHost.broadcasts.size();
        run(expand());
        assertEquals(sent + 1, AppHost.broadcasts.size());
        assertEquals("ERROR CANCELLED_EXPANDING", last());
        assertFalse(isExpanding(app));
        // The cancelled expand leaves the same playlist object in place.
        assertSame(playlist, getCurrentPlaylist());
    }
}
