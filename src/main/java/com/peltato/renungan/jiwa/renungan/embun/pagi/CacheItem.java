/*
 * A plain serializable record that AudioCacheMap stores and writes with its map; the fixed
 * serialVersionUID keeps saved files readable while the fields stay compatible.
 */
package com.peltato.renungan.jiwa.renungan.embun.pagi;

import java.io.Serializable;

/**
 * One URI of the audio cache: the name of its file in the cache directory, its status, a value
 * kept for the caller, and whether its file is in the cache.
 */
public class CacheItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String fileName = "";
	public Status status = Status.READY;
	public int value;
	public boolean cached;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
