/*
 * Lets bound clients read and change cache items by URI and start, queue or remove downloads
 * without holding the cache map itself. The status listener receives each status change together
 * with its key, and the download methods return a boolean whose meaning the implementing service
 * decides.
 */
package com.peltato.renungan.jiwa.renungan.embun.pagi;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to bound clients through its ServiceBinder.
 */
public interface AudioCacheProvider {

	interface StatusListener {
		void onStatusChanged( String key, CacheItem.Status status );
	}

	CacheItem getCacheItem( String key );

	boolean hasItem( String key );

	boolean isInCache( String key );

	String getCachePath( String key );

	String getCacheFileName( String key );

	String getCacheDirectory();

	void setItemStatus( String key, CacheItem.Status status );

	void setItemValueStatus( String key, int value, CacheItem.Status status );

	void setItemValue( String key, int value );

	void setItemPinned( String key, boolean pinned );

	boolean queueDownload( String fromURI );

	boolean downloadFile( String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent );

	boolean deleteCached( String fromURI );
}
