/*
 * Loads one saved cache file into memory on the service's worker thread and reports the outcome as
 * a local broadcast whose action ends in the result name. The new map is registered with
 * AudioCacheService only when the read succeeded and the service was not stopped, so a failed or
 * cancelled load never replaces a registered map. The merge-and-delete flag is not used here; it
 * is only passed back so the receiver can act on it.
 */
package com.peltato.renungan.jiwa.renungan.embun.pagi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME from the app's files into a new AudioCacheMap, registers it
 * under that name and answers with LOADED; FILE_NOT_FOUND, ERROR for a file that can't be read,
 * or CANCELLED when the service is stopped first. Each answer hands back EXTRA_FILENAME and
 * EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * Set by onDestroy on the main thread and read on the worker thread after the read, hence
	 * volatile.
	 */
	private volatile boolean cancelled = false;

	public AudioCacheLoader() {
		super( "AudioCacheLoader" );
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		String fileName = intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
		// A fresh map with no delete listener, so items that are evicted past the default capacity
		// while reading have their files deleted without anyone being told.
		AudioCacheMap cacheMap = new AudioCacheMap( AudioCacheService.getDefaultCapacity(), null );
		String result = "LOADED";

		try {
			cacheMap.read( this, fileName );
		} catch( FileNotFoundException e ) {
			result = "FILE_NOT_FOUND";
		} catch( IOException e ) {
			e.printStackTrace();
			result = "ERROR";
		}

		// A cancel overrides any read result, so a stopped service never registers a map, even one
		// that was read whole.
		if( cancelled )
			result = "CANCELLED";
		else if( result.equals( "LOADED" ) )
			AudioCacheService.registerCacheMap( fileName, cacheMap );

		Intent resultIntent = new Intent( "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheLoader.broadcast." + result );
		resultIntent.addCategory( Intent.CATEGORY_DEFAULT );
		resultIntent.putExtra( AudioCacheService.EXTRA_FILENAME, fileName );
		resultIntent.putExtra( AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra( AudioCacheService.EXTRA_MERGE_AND_DELETE, false ) );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( resultIntent );
	}
}
