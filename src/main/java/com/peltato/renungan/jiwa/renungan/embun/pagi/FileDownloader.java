/*
 * Downloads one URI per intent over HttpURLConnection on the service's worker thread; intents are
 * queued and run one after another. A request must pass a status-code check and an optional
 * MIME-type exclusion list before any bytes are written. It then streams into the target file and
 * sends a progress broadcast after every buffer. The cancel flag is set only by onDestroy, so
 * stopping the service ends the current download between buffers.
 */
package com.peltato.renungan.jiwa.renungan.embun.pagi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches EXTRA_FROM_URI into EXTRA_TO_PATH on its worker thread, one download after another.
 * Each broadcast hands back the extras that the download was started with: DOWNLOADING, PROGRESS
 * with EXTRA_PROGRESS_BYTES and EXTRA_TOTAL_BYTES, then DOWNLOADED, or CANCELLED when the service
 * is stopped, or ERROR with EXTRA_ERROR_MESSAGE. A download that does not finish leaves no file.
 */
public class FileDownloader extends IntentService {

	private static final String BROADCAST_PREFIX = "com.peltato.renungan.jiwa.renungan.embun.pagi.FileDownloader.broadcast.";

	private volatile boolean cancelled = false;

	public FileDownloader() {
		super( "FileDownloader" );
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		String fromURI = intent.getStringExtra( AudioCacheService.EXTRA_FROM_URI );
		// EXTRA_TO_PATH must be present, because new File(null) throws NullPointerException before
		// any broadcast is sent.
		File file = new File( intent.getStringExtra( AudioCacheService.EXTRA_TO_PATH ) );
		HttpURLConnection connection = null;

		broadcast( "DOWNLOADING", intent );
		try {
			connection = (HttpURLConnection)new URL( fromURI ).openConnection();
			String accept = intent.getStringExtra( AudioCacheService.EXTRA_ACCEPT_HEADER );
			if( accept != null )
				connection.setRequestProperty( "Accept", accept );

			int code = connection.getResponseCode();
			// Any status outside 200 to 299 fails. For example, 404 gives 404 / 100 = 4, so the
			// request ends with ERROR carrying the code and message.
			if( code / 100 != 2 )
				throw new IOException( "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromURI );

			// Only the type itself counts, without parameters such as "; charset=utf-8".
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra( AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES );
			if( type != null && unacceptable != null && unacceptable.contains( type.split( ";" )[0].trim() ) )
				throw new IOException( "Unacceptable type " + type + ": " + fromURI );

			// getContentLength is -1 when the server sends no length, so EXTRA_TOTAL_BYTES may be
			// -1.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			try( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( file ) ) {
				byte[] buffer = new byte[65536];
				// The loop ends at end of stream, where read returns -1, or on a cancel; the
				// cancel check comes first, so no further read starts once the service is stopped.
				for( int count; !cancelled && (count = in.read( buffer )) > 0; ) {
					out.write( buffer, 0, count );
					progressBytes += count;
					// A copy of the request carries the progress extras, so the original intent
					// used by the final broadcast stays free of them.
					broadcast( "PROGRESS", new Intent( intent )
						.putExtra( AudioCacheService.EXTRA_PROGRESS_BYTES, progressBytes )
						.putExtra( AudioCacheService.EXTRA_TOTAL_BYTES, totalBytes ) );
				}
			}

			if( cancelled ) {
				file.delete();
				broadcast( "CANCELLED", intent );
			} else {
				broadcast( "DOWNLOADED", intent );
			}
		} catch( IOException e ) {
			// The failure may come before the file was opened, in which case this delete finds
			// nothing to remove.
			file.delete();
			broadcast( "ERROR", new Intent( intent ).putExtra( AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString() ) );
		} finally {
			if( connection != null )
				connection.disconnect();
		}
	}

	private void broadcast( String name, Intent intent ) {
		Intent result = new Intent( BROADCAST_PREFIX + name );
		result.addCategory( Intent.CATEGORY_DEFAULT );
		result.putExtras( intent );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( result );
	}
}
