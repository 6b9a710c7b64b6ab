/*
 * Wraps a single File.delete in an AsyncTask. Only the first path given is used, and the boolean
 * returned by delete goes to the listener, which must not be null.
 */
package com.peltato.renungan.jiwa.renungan.embun.pagi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given path off the main thread, then tells its listener on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	public interface Listener {
		void onFinished( boolean success );
	}

	private final Listener listener;

	public DeleteFileTask( Listener listener ) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground( String... paths ) {
		return new File( paths[0] ).delete();
	}

	@Override
	protected void onPostExecute( Boolean success ) {
		listener.onFinished( success );
	}
}
