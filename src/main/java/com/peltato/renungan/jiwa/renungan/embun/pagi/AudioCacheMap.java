/*
 * Keeps the cache state of each URI in an insertion-ordered map guarded by the object's own lock,
 * so services on different threads can share it. Setters create items on demand through item, and
 * every insert passes through removeEldestEntry, which evicts the earliest-added item once the
 * size exceeds capacity and hands its file to a DeleteFileTask. Whole-map saving and loading go
 * through Java serialization, and merge folds one map into another.
 */
package com.peltato.renungan.jiwa.renungan.embun.pagi;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache file, by key (the URI that each was downloaded from), eldest first.
 * Past its capacity the eldest item is dropped, and its cached file deleted and reported to the
 * listener. The services that save, load and update cache files read and write it whole.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted( String key, String path, boolean success );
	}

	/**
	 * Marks "no map yet". A capacity of 0 keeps it empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap( 0, null );

	/**
	 * Not final, so it can be set after construction; deleteFile reads it only when a background
	 * delete finishes, so the listener in place at that moment is the one told.
	 */
	DeleteListener listener;
	/**
	 * Called from setStatus while this map's lock is held, whenever it is not null.
	 */
	AudioCacheProvider.StatusListener statusListener;

	/**
	 * Upper bound on the number of items; with 0 every insert is evicted at once.
	 */
	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
		@Override
		protected boolean removeEldestEntry( Map.Entry<String, CacheItem> eldest ) {
			// Runs after each put. For example, with capacity 3 the fourth distinct key makes the
			// size 4, so the earliest-inserted entry is removed and its file deletion started.
			// Replacing the value of an existing key does not change its place in the order.
			if( size() <= capacity )
				return false;
			// The delete is started before the entry is removed; deleteFile only reads the key and
			// item that it is given.
			deleteFile( eldest.getKey(), eldest.getValue() );
			return true;
		}
	};

	public AudioCacheMap( int capacity, DeleteListener listener ) {
		this.capacity = capacity;
		this.listener = listener;
	}

	public synchronized boolean hasItem( String key ) {
		return items.containsKey( key );
	}

	/**
	 * An unknown key gives an empty item.
	 */
	public synchronized CacheItem getItem( String key ) {
		CacheItem item = items.get( key );
		// The empty item is a new object that is not stored in the map, so writing to it changes
		// nothing; items are created only through the setters.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isInCache( String key ) {
		return getItem( key ).cached;
	}

	public synchronized String getFileName( String key ) {
		return getItem( key ).fileName;
	}

	/**
	 * The item's file in the cache directory, or "" while it has no file name.
	 */
	public synchronized String getPath( String key ) {
		return getPath( getItem( key ) );
	}

	public String getDirectory() {
		// Built on external storage from a fixed relative path rather than from a context, so
		// every caller gets the same directory.
		return new File( Environment.getExternalStorageDirectory(),
			"Android/data/com.peltato.renungan.jiwa.renungan.embun.pagi/cache/audio" ).getAbsolutePath();
	}

	/**
	 * The same URI always gets the same name. The extension of its last path segment is kept.
	 */
	public String createFileName( String key ) {
		// getLastPathSegment is null for a URI with no path, which gives no extension. For
		// example, a key ending in /day/01.mp3 gets the name-based UUID of the key's bytes
		// followed by .mp3.
		String segment = Uri.parse( key ).getLastPathSegment();
		int dot = segment != null ? segment.lastIndexOf( '.' ) : -1;
		return UUID.nameUUIDFromBytes( key.getBytes() ) + (dot >= 0 ? segment.substring( dot ) : "");
	}

	/**
	 * Each setter creates the item that it is given. Every status set is reported.
	 */
	public synchronized void setStatus( String key, CacheItem.Status status ) {
		// item creates the entry when it is missing, and that insert may evict the eldest item.
		item( key ).status = status;
		if( statusListener != null )
			statusListener.onStatusChanged( key, status );
	}

	public synchronized void setValueAndStatus( String key, int value, CacheItem.Status status ) {
		item( key ).value = value;
		// Goes through setStatus so that the status listener hears this change too.
		setStatus( key, status );
	}

	public synchronized void setValue( String key, int value ) {
		item( key ).value = value;
	}

	public synchronized void setCached( String key, boolean cached ) {
		item( key ).cached = cached;
	}

	public synchronized void setFileName( String key, String fileName ) {
		item( key ).fileName = fileName;
	}

	/**
	 * Takes the other map's items, which replace this map's items of the same keys.
	 */
	public synchronized void merge( AudioCacheMap other ) {
		synchronized( other ) {
			// putAll inserts each entry through put, so merged items can evict this map's eldest
			// entries; the CacheItem objects are then shared by both maps.
			items.putAll( other.items );
		}
	}

	/**
	 * Writes the items to fileName in the app's files.
	 */
	public synchronized void write( Context context, String fileName ) throws IOException {
		try( ObjectOutputStream out = new ObjectOutputStream( context.openFileOutput( fileName, Context.MODE_PRIVATE ) ) ) {
			// A plain LinkedHashMap copy is written because the anonymous subclass holds a
			// reference to this AudioCacheMap, which would otherwise have to be serialized as
			// well.
			out.writeObject( new LinkedHashMap<>( items ) );
		}
	}

	/**
	 * Adds the items of fileName in the app's files; FileNotFoundException when it is missing.
	 */
	@SuppressWarnings( "unchecked" )
	public synchronized void read( Context context, String fileName ) throws IOException {
		try( ObjectInputStream in = new ObjectInputStream( context.openFileInput( fileName ) ) ) {
			// Adds to the current items instead of replacing them, and goes through put, so items
			// past capacity are evicted eldest first and their files deleted.
			items.putAll( (Map<String, CacheItem>) in.readObject() );
		} catch( ClassNotFoundException | ClassCastException e ) {
			// A stream of another class or shape is reported as an IOException, so callers handle
			// a single failure type.
			throw new IOException( e );
		}
	}

	private CacheItem item( String key ) {
		CacheItem item = items.get( key );
		if( item == null ) {
			item = new CacheItem();
			items.put( key, item );
		}
		return item;
	}

	private String getPath( CacheItem item ) {
		// An item whose file name is still empty has no path.
		return item.fileName.length() > 0 ? new File( getDirectory(), item.fileName ).getAbsolutePath() : "";
	}

	private void deleteFile( final String key, CacheItem item ) {
		final String path = getPath( item );
		// Only an item marked cached whose file exists on disk is deleted; in every other case the
		// listener hears nothing.
		if( item.cached && new File( path ).exists() ) {
			// The task reports back on the main thread after the eviction has already happened, so
			// the listener gets the key of an item that is no longer in the map.
			new DeleteFileTask( new DeleteFileTask.Listener() {
				@Override
				public void onFinished( boolean success ) {
					if( listener != null )
						listener.onDeleted( key, path, success );
				}
			} ).execute( path );
		}
	}
}
