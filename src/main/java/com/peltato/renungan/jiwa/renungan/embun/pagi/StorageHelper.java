/*
 * Offers one static check that compares the external storage state with Environment.MEDIA_MOUNTED.
 */
package com.peltato.renungan.jiwa.renungan.embun.pagi;

import android.os.Environment;

final class StorageHelper {

	/**
	 * Whether external storage, where the audio cache lies, is mounted for writing.
	 */
	static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}
}
