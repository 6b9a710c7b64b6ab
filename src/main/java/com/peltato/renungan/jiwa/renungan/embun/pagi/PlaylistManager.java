/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while cancel requests are caught on the main thread in onStartCommand. Each request records its
 * progress as a PlaylistStatus, both in a volatile field and in shared preferences, so other
 * components can poll it through loadStatus and its helpers. Each request ends with a local
 * broadcast that carries that status. Loads read a file through a Playlist.Serializer and check
 * its age, expands rebuild the current playlist from four string-array resources with a
 * Playlist.Builder, and saves write a playlist back; finished playlists go to the static current
 * playlist and to AudioService.
 */
package com.peltato.renungan.jiwa.renungan.embun.pagi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * The cancel flags and these fields are volatile because onStartCommand and onDestroy write
     * them on the main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled = false;

    /**
     * Set in onCreate, so the send methods may only run after the service has been created.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The latest status; sendError and sendPlaylistNotLoaded report it, so it must be set before
     * they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the serializer of the latest load or save, so onStartCommand and onDestroy can flag it
     * from the main thread.
     */
    private volatile Playlist.Serializer serializer;
    /**
     * The builder of the latest expand, kept so that it can be cancelled in the same way.
     */
    private volatile Playlist.Builder expander;

    /**
     * Static, so the playlist outlives each short-lived service instance and is shared with
     * callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    //ACTIONS

    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    /**
     * Needs the four resource id extras, and optionally a file name and the save flag.
     */
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    /**
     * Saves the shared current playlist under EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    /**
     * Acted on at once in onStartCommand instead of being queued as work.
     */
    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

    //BROADCASTERS

    private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and without a cancel, with NOT_FOUND, STALE or
     * ERROR_LOADING in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for cancels and failures of every action, with the status that tells which one.
     */
    private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

    //EXTRAS

    private static final String EXTRA_STATUS = "com.peltato.renungan.jiwa.renungan.embun.pagi.PlaylistManager.extra.STATUS";
    /**
     * The file name, used both in requests and in the broadcasts that answer them.
     */
    private static final String EXTRA_FILENAME = "com.peltato.renungan.jiwa.renungan.embun.pagi.PlaylistManager.extra.FILENAME";
    /**
     * Resource id of a string array; the four arrays are read index by index into tracks.
     */
    private static final String EXTRA_FILES_RES_ID = "com.peltato.renungan.jiwa.renungan.embun.pagi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.peltato.renungan.jiwa.renungan.embun.pagi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.peltato.renungan.jiwa.renungan.embun.pagi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.peltato.renungan.jiwa.renungan.embun.pagi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.peltato.renungan.jiwa.renungan.embun.pagi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.peltato.renungan.jiwa.renungan.embun.pagi.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read with getLongExtra, so it must be put as a long; an int extra is not found and the
     * one-day default applies.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.peltato.renungan.jiwa.renungan.embun.pagi.PlaylistManager.extra.MAX_AGE_MILLISECS";


    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Null until a load succeeds or a caller sets one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller supply the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context wrapper, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, wrapper, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero turns off the staleness check in loadPlaylist, so a load started here accepts a
        // cache of any age. An intent without this extra gets the one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet, as before the first request has run.
     */
    static PlaylistStatus loadStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = wrapper.getSharedPreferences(
                "com.peltato.renungan.jiwa.renungan.embun.pagi.Audioplayer_1579671431_ae6bec2784.PlaylistManager",
                Context.MODE_PRIVATE);
        // The stored string must be a PlaylistStatus constant name; valueOf throws
        // IllegalArgumentException for anything else. The key and file name must match saveStatus.
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        // Reads the preferences on every call, so it reflects the last status written by any
        // instance.
        PlaylistStatus status = loadStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = loadStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = loadStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The serializer is not flagged while saving, so a save in progress is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING &&
                serializer != null && (serializer.state == Playlist.Serializer.State.PENDING
                || serializer.state == Playlist.Serializer.State.RUNNING)) {
            serializer.state = Playlist.Serializer.State.CANCELLED;
        }

        // An expand that is still PENDING or RUNNING is cancelled, so addTracks stops at its next
        // track.
        if (expander != null && (expander.state == Playlist.Builder.State.PENDING
                || expander.state == Playlist.Builder.State.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before anything is read, so pollers see the load as soon as it
                // starts.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name fails at once with ERROR_LOADING and never touches a file.
                if (fileName != null && !"".equals(fileName)) {
                    // Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself; a cancel checked below
                    // can still override that.
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read. Either the serializer or the
                    // expander may carry the cancel flag.
                    if (cancelled || (serializer != null && serializer.isCancelled()) || (expander != null && expander.isCancelled())) {
                        //must be newly canceled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(fileName, null);

                    } else if (playlist != null) {
                        sendPlaylistLoaded(playlist, fileName);
                    } else {
                        sendPlaylistNotLoaded(fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first, so isExpanding and isLoadingOrExpanding report true
                // while the resources are read.
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the shared current playlist, so a load or a setCurrentPlaylist call
                // must have come first.
                Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {
                    // Kept for the error broadcasts below.
                    String playlistId = playlist.id;

                    // A missing extra gives resource id 0. getStringArray then throws
                    // Resources.NotFoundException, so callers must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off. A null name passes this check but is
                    // then rejected by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;

                    // A cancel that has already arrived skips the resource reads entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);

                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // A new builder keeps only the id and name, and all tracks come from
                            // the resources, so expanding replaces the track list instead of
                            // adding to it.
                            expander = new Playlist.Builder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The playback state is copied over, so expanding keeps the
                                // current track, modes and position.
                                expander.currentTrack = playlist.currentTrack;
                                expander.repeatMode = playlist.repeatMode;
                                expander.shuffle = playlist.shuffle;
                                expander.playbackPosition = playlist.playbackPosition;
                                // A cancel during addTracks still builds a partial playlist, but
                                // the cancel check that follows discards it.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        //must be canceled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        sendPlaylistExpanded(expandedPlaylist);

                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }

                    } else if (!cancelled) {
                        // Reached when no playlist was built and no cancel was seen, for example
                        // when getResources gave null; a cancel seen before the resource reads has
                        // already been reported and is not reported again.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }

                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a file name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Set here and again by savePlaylist when it starts writing.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared current playlist; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), fileName);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread rather than queued, so it can flag the
            // serializer or builder while onHandleIntent is still busy on the worker thread. The
            // intent still goes to super, but no branch of onHandleIntent matches it.
            if (ACTION_CANCEL.equals(action)) {
                // Stays true for this instance; loads and expands check it, but saves do not.
                cancelled = true;
                if (serializer != null) {
                    // Serializer has no cancel method, so its state is written directly.
                    serializer.state = Playlist.Serializer.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service; its onDestroy then also flags any pending or running work.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Each load gets a new serializer, stored in the field so that a cancel can reach it while
        // read runs.
        serializer = new Playlist.Serializer();

        if (serializer != null) {
            // The time is taken before the read, so a slow read does not add to the measured age.
            long now = System.currentTimeMillis();

            try {
                // Reads the whole file even when it is then judged stale.
                serializer.read(this, fileName);
                // skipped when cancelled or when retrieving the content failed
                if (!serializer.isCancelled() && serializer.state != Playlist.Serializer.State.FAILED) {
                    long age = now - serializer.timestamp;
                    // A maxAgeMillisecs of zero or less accepts any age. Otherwise a cache is
                    // stale when it is older than the limit or its timestamp lies in the future.
                    // For example, with the one-day default of 86,400,000 ms, a file written 25
                    // hours ago has age 90,000,000 and is reported STALE, with no playlist
                    // returned.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        //stale cache
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        // Copies the builder that was read into a new playlist; the static current
                        // playlist is set only later, when the loaded broadcast is sent.
                        playlist = new Playlist(serializer, this);
                        setStatus(PlaylistStatus.FRESH);
                        // This happens before onHandleIntent checks for a cancel, so AudioService
                        // holds the playlist even when the load is then reported as
                        // CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is not an error broadcast; it comes back as a null playlist, and
                // the caller reports it through the not-loaded broadcast with NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name ends in ERROR_SAVING with an error broadcast,
        // and nothing is written.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);

        } else {
            setStatus(PlaylistStatus.SAVING);
            // The serializer takes the playlist at construction; its state stays RUNNING after a
            // successful write.
            serializer = new Playlist.Serializer(playlist);
            if (serializer == null) {
                //should not reach here
                return;
            }
            try {
                serializer.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(fileName);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(fileName, null);
            }
        }
    }

    /**
     * The field feeds the broadcast extras, and the preference lets other components read the
     * status through loadStatus. commit writes synchronously, so a read that follows sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * The preferences file name and key must match loadStatus; each call overwrites the stored
     * name.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences(
                "com.peltato.renungan.jiwa.renungan.embun.pagi.Audioplayer_1579671431_ae6bec2784.PlaylistManager",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        if (preferences != null &&
                (editor = preferences.edit()) != null) {
            editor.putString(key, status.name());
            editor.commit();
        }
    }

    /**
     * Only a non-null playlist is announced; the broadcast carries the file name and id rather
     * than the playlist, so receivers fetch it through getCurrentPlaylist.
     */
    private void sendPlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before the broadcast is sent, so receivers calling
            // getCurrentPlaylist get the one just loaded.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending, so an ACTION_SAVE queued after this saves the expanded
            // playlist.
            currentPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the status set at this moment, so callers must set it first; the file name and id are
     * added only when known.
     */
    private void sendError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every action and broadcast name is built from this prefix, so senders and receivers must
     * agree on it.
     */
    public static String getPackagePrefix() {
        return "com.peltato.renungan.jiwa.renungan.embun.pagi.Audioplayer_1579671431_ae6bec2784.PlaylistManager.";
    }
}
