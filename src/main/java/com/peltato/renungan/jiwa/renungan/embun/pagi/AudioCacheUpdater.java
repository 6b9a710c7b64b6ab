/*
 * Updates one item in a cache file on the worker thread. It uses the map that AudioCacheService
 * holds for that file when there is one, and otherwise reads the file into a new map. The item is
 * changed before the cancel check, so a registered map keeps the change even when the save is
 * skipped.
 */
package com.peltato.renungan.jiwa.renungan.embun.pagi;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer the current one: its one action,
 * SET_DOWNLOADED, marks EXTRA_KEY as downloaded and cached, with the file EXTRA_PATH, in the cache file
 * EXTRA_AUDIO_CACHE_FILENAME (its registered map, else the file as read) and saves that file.
 * It answers with SAVED, CANCELLED when the service is stopped first, or ERROR, each handing back
 * the extras that it was given. Like the saver, it works in the foreground.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

	@Override
	protected void onHandleIntent( Intent intent ) {
		String fileName = intent.getStringExtra( AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME );
		String key = intent.getStringExtra( AudioCacheService.EXTRA_KEY );
		String path = intent.getStringExtra( AudioCacheService.EXTRA_PATH );
		String result = "ERROR";

		try {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap( fileName );
			if( cacheMap == null ) {
				cacheMap = new AudioCacheMap( AudioCacheService.getDefaultCapacity(), null );
				try {
					// Any other read failure goes to the outer catch, so the answer is ERROR and
					// nothing is written.
					cacheMap.read( this, fileName );
				} catch( FileNotFoundException e ) {
					// The file is made by the save below.
				}
			}

			// Only the file's name is stored; getPath rebuilds the full path from the cache
			// directory.
			cacheMap.setFileName( key, new File( path ).getName() );
			cacheMap.setCached( key, true );
			cacheMap.setStatus( key, CacheItem.Status.DOWNLOADED );

			if( cancelled ) {
				result = "CANCELLED";
			} else {
				cacheMap.write( this, fileName );
				result = "SAVED";
			}
		} catch( IOException e ) {
			e.printStackTrace();
		}

		Intent resultIntent = new Intent( "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheUpdater.broadcast." + result );
		resultIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// Every extra of the request is copied back, so the receiver can tell which key and file
		// this answer is for.
		resultIntent.putExtras( intent );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( resultIntent );
	}
}
