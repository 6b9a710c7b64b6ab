/*
 * Saves one registered cache map per request on the service's worker thread and reports the result
 * as a local broadcast. It stays a foreground service for its whole life, and AudioCacheUpdater
 * extends it to reuse that setup and the cancel flag. A file name with no registered map gives
 * ERROR and leaves the file untouched.
 */
package com.peltato.renungan.jiwa.renungan.embun.pagi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME to that file in the app's
 * files, on its worker thread, and answers with SAVED, CANCELLED when the service is stopped
 * first, or ERROR, each with EXTRA_FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	/**
	 * Package-visible so the subclass can read it, and volatile because onDestroy sets it on the
	 * main thread while the worker thread reads it.
	 */
	volatile boolean cancelled = false;

	public AudioCacheSaver() {
		super( "AudioCacheSaver" );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must enter the foreground while it works.
		startForeground( R.id.audio_cache_saver_notification, new NotificationCompat.Builder( this, "audio_cache" )
			.setSmallIcon( android.R.drawable.stat_notify_sync ).build() );
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		String fileName = intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap( fileName );
		String result = "ERROR";

		// Checked only before writing; a write that is already running is not interrupted.
		if( cancelled ) {
			result = "CANCELLED";
		} else if( cacheMap != null ) {
			try {
				cacheMap.write( this, fileName );
				result = "SAVED";
			} catch( IOException e ) {
				e.printStackTrace();
			}
		}

		Intent resultIntent = new Intent( "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheSaver.broadcast." + result );
		resultIntent.addCategory( Intent.CATEGORY_DEFAULT );
		resultIntent.putExtra( AudioCacheService.EXTRA_FILENAME, fileName );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( resultIntent );
	}
}
