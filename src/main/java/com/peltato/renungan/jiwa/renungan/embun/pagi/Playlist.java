/*
 * Holds a playlist as a fixed identity and track list plus mutable playback state, and moves it
 * between memory, a binary file and string-array resources. Builder gathers tracks and state and
 * is the only way into the private constructor, which copies the track list so that later builder
 * changes do not reach a built playlist. Serializer writes the fields in a fixed order with
 * DataOutputStream and reads them back into a Builder. Both classes extend Task, whose volatile
 * state lets another thread cancel them between tracks.
 */
package com.peltato.renungan.jiwa.renungan.embun.pagi;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its tracks and the player's place in them. A Serializer reads and writes it in the
 * app's files; a Builder makes it from track lists.
 */
public class Playlist {

    /**
     * Its four strings are written as modified UTF-8, so each must be non-null and encode to at
     * most 65535 bytes, or write throws.
     */
    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String name;
    public final List<Track> tracks;
    /**
     * Mutable so the player can update its place; write saves whatever values are here at the time
     * it runs.
     */
    public int currentTrack;
    public int repeatMode;
    public boolean shuffle;
    public long playbackPosition;

    private Playlist(Builder builder) {
        id = builder.id;
        name = builder.name;
        // A copy wrapped read-only, so the tracks never change after build.
        tracks = Collections.unmodifiableList(new ArrayList<>(builder.tracks));
        currentTrack = builder.currentTrack;
        repeatMode = builder.repeatMode;
        shuffle = builder.shuffle;
        playbackPosition = builder.playbackPosition;
    }

    /**
     * The playlist that the serializer read.
     */
    public Playlist(Serializer serializer, Context context) {
        // Must follow a read that returned normally, which leaves the builder that this copies;
        // the context is not used.
        this(serializer.read);
    }

    /**
     * The state that the manager sets and reads on a serializer or builder, from the main thread
     * while the work runs on its worker thread.
     */
    abstract static class Task {
        /**
         * No state marks success: a task that finishes normally stays RUNNING.
         */
        public enum State { PENDING, RUNNING, CANCELLED, FAILED }

        /**
         * Volatile because one thread sets CANCELLED while another thread runs the task.
         */
        public volatile State state = State.PENDING;

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    public static class Serializer extends Task {
        /**
         * Milliseconds since the epoch, set by write just before writing and by read from the
         * file.
         */
        public long timestamp;
        private final Playlist playlist;
        private Builder read;

        public Serializer() {
            this(null);
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads a playlist and the time it was written. A cancel stops it between tracks.
         */
        public void read(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
                // The read order must match write exactly: timestamp, id, name, current track,
                // repeat mode, shuffle, position, track count, then four strings per track.
                timestamp = in.readLong();
                Builder builder = new Builder(in.readUTF(), in.readUTF());
                builder.currentTrack = in.readInt();
                builder.repeatMode = in.readInt();
                builder.shuffle = in.readBoolean();
                builder.playbackPosition = in.readLong();
                // A count of zero or less reads no tracks. A cancel ends the loop early, but read
                // still stores the partial builder and returns normally, so callers check
                // isCancelled afterwards.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    builder.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                read = builder;
            } catch (IOException e) {
                // FAILED is set before rethrowing so that a thread watching state sees the
                // failure; this includes FileNotFoundException for a missing file.
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist that it was given, with the time of writing.
         */
        public void write(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            // Taken before the file is opened, so it marks when the write started.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any existing file of that name.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                out.writeUTF(playlist.id);
                out.writeUTF(playlist.name);
                out.writeInt(playlist.currentTrack);
                out.writeInt(playlist.repeatMode);
                out.writeBoolean(playlist.shuffle);
                out.writeLong(playlist.playbackPosition);
                // The count comes before the tracks so that read knows how many to take.
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.type);
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }
    }

    public static class Builder extends Task {
        /**
         * Set only at construction; tracks grows through addTracks and Serializer.read.
         */
        final String id;
        final String name;
        final List<Track> tracks = new ArrayList<>();
        public int currentTrack;
        public int repeatMode;
        public boolean shuffle;
        public long playbackPosition;

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track for each index of the four lists. A cancel stops it between tracks.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            // The other three arrays must have at least files.length entries, or the loop throws
            // ArrayIndexOutOfBoundsException; any extra entries in them are ignored.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Returns itself for chaining into build even after a cancel part-way through, so
            // callers check isCancelled.
            return this;
        }

        public Playlist build() {
            return new Playlist(this);
        }

        /**
         * The only setter of CANCELLED on a Builder; a Serializer is cancelled by writing its
         * state directly.
         */
        public void cancel() {
            state = State.CANCELLED;
        }
    }
}
