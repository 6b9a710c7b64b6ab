/*
 * Keeps the active audio cache, a map from audio URIs to cache entries for one named cache file,
 * and drives downloads, deletions, saves and loads by starting helper services. Those helpers
 * report back through local broadcasts, which four inner receivers match by exact action string;
 * the receivers are registered in onCreate and unregistered in onDestroy. Shared state includes
 * the active map and its file name, a static registry of maps by file name, the set of pending
 * download URIs, and a count of foreground starts. When that count returns to zero, unsaved
 * changes are saved and the service leaves the foreground. Each status change stamps
 * lastChangeTime and each confirmed save stamps lastSaveTime, so a save is due whenever the first
 * is later than the second.
 */
package com.peltato.renungan.jiwa.renungan.embun.pagi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheProvider {

	/**
	 * Actions accepted by onStartCommand. ACTION_START matches a branch that does no work, so it
	 * only gets the service started.
	 */
	public static final String ACTION_START = "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_DOWNLOAD = "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCache.action.DELETE";
	public static final String ACTION_SET_ITEM = "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCache.action.SET_ITEM";
	/**
	 * Actions this service sends through the local broadcast manager, from the broadcast methods
	 * below.
	 */
	public static final String BROADCAST_STATUS_CHANGE = "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ERROR = "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_DOWNLOADED = "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DELETED = "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_LOADED = "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCache.broadcast.CANCELLED";
	/**
	 * Extra keys shared by command intents, helper-service intents and outgoing broadcasts.
	 */
	public static final String EXTRA_OVERWRITE = "com.peltato.renungan.jiwa.renungan.embun.pagi.extra.OVERWRITE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.peltato.renungan.jiwa.renungan.embun.pagi.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_AUTOPLAY = "com.peltato.renungan.jiwa.renungan.embun.pagi.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.peltato.renungan.jiwa.renungan.embun.pagi.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_ERROR_MESSAGE = "com.peltato.renungan.jiwa.renungan.embun.pagi.extra.ERROR_MESSAGE";
	public static final String EXTRA_STATUS = "com.peltato.renungan.jiwa.renungan.embun.pagi.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.peltato.renungan.jiwa.renungan.embun.pagi.extra.FILENAME";
	public static final String EXTRA_MERGE_AND_DELETE = "com.peltato.renungan.jiwa.renungan.embun.pagi.extra.MERGE_AND_DELETE";
	public static final String EXTRA_FILE = "com.peltato.renungan.jiwa.renungan.embun.pagi.extra.FILE";
	public static final String EXTRA_FROM_URI = "com.peltato.renungan.jiwa.renungan.embun.pagi.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.peltato.renungan.jiwa.renungan.embun.pagi.extra.TO_PATH";
	public static String EXTRA_ACCEPT_HEADER = "com.peltato.renungan.jiwa.renungan.embun.pagi.extra.ACCEPT_HEADER";
	public static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.peltato.renungan.jiwa.renungan.embun.pagi.extra.UNACCEPTABLE_MIME_TYPES";
	public static String EXTRA_TIMESTAMP = "com.peltato.renungan.jiwa.renungan.embun.pagi.extra.TIMESTAMP";
	public static String EXTRA_AUDIO_CACHE_FILENAME = "com.peltato.renungan.jiwa.renungan.embun.pagi.extra.AUDIO_CACHE_FILENAME";
	public static String EXTRA_KEY = "com.peltato.renungan.jiwa.renungan.embun.pagi.extra.KEY";
	public static String EXTRA_PATH = "com.peltato.renungan.jiwa.renungan.embun.pagi.extra.PATH";
	public static String EXTRA_PROGRESS_BYTES = "com.peltato.renungan.jiwa.renungan.embun.pagi.extra.PROGRESS_BYTES";
	public static String EXTRA_TOTAL_BYTES = "com.peltato.renungan.jiwa.renungan.embun.pagi.extra.TOTAL_BYTES";
	/**
	 * Combined with a cache file name to form the boolean key that markNotFound writes into the
	 * PREF_NAME preferences, e.g. "notfound_" + "a.cache".
	 */
	public static String PREF_NOT_FOUND_PREFIX = "notfound_";
	public static String PREF_NAME = "AudioCacheService";

	/**
	 * Capacity given to every AudioCacheMap this service creates.
	 */
	private static final int DEFAULT_CAPACITY = 1024;

	/**
	 * Handles results from AudioCacheSaver. Only a result for savingFileName counts. Saved,
	 * cancelled and error results each clear savingFileName, so that name can be saved again, and
	 * then start any load waiting in pendingLoadName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if( "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheSaver.broadcast.SAVED".equals(action) ) {

				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// A result for a different name is ignored, e.g. a save of "a" that was replaced
				// by a save of "b". The same goes for any result while savingFileName is "".
				if( fileName != null && fileName.equals(savingFileName) ) {

					// Stamping lastSaveTime makes isPendingSave false until the next status change
					// moves lastChangeTime past it.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved( fileName );
					// startSave skips a name equal to savingFileName, so clearing it here is what
					// allows the next save.
					savingFileName = "";

					if( pendingLoadName != null && pendingLoadName.length() > 0 ) {
						loadCache( pendingLoadName );
						// loadCache clears pendingLoadName only when it actually starts a load.
						// This covers the case where the name was already loading and loadCache
						// did nothing.
						pendingLoadName = "";
					}
				}
			} else if( "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {

				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				if( fileName != null && fileName.equals(savingFileName) ) {

					// lastSaveTime is not stamped, so isPendingSave stays true and the next
					// saveIfChanged tries again.
					broadcastCancelled( fileName );
					savingFileName = "";

					if( pendingLoadName != null && pendingLoadName.length() > 0 ) {
						loadCache( pendingLoadName );
						pendingLoadName = "";
					}
				}
			} else if( "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheSaver.broadcast.ERROR".equals(action) ) {

				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				if( fileName != null && fileName.equals(savingFileName) ) {

					// Same as a cancel, except listeners get the generic error broadcast with an
					// empty EXTRA_FILE.
					broadcastError();
					savingFileName = "";

					if( pendingLoadName != null && pendingLoadName.length() > 0 ) {
						loadCache( pendingLoadName );
						pendingLoadName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheLoader in two modes chosen by EXTRA_MERGE_AND_DELETE. A plain
	 * load replaces the active map only when the name is still the current file. A
	 * merge-and-delete load folds the map of another file into the active one and then discards
	 * that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if( "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheLoader.broadcast.LOADED".equals(action) ) {

				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// A null or empty name is ignored for every outcome of LOADED.
				if( fileName != null && fileName.length() > 0 ) {

					boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

					if( mergeAndDelete ) {

						boolean changed = false;

						// Merge the loaded cache into the current one, then drop the loaded file
						if( fileName.length() > 0 && !fileName.equals(currentFileName) ) {

							// Reads the map registered under the loaded name. If none is
							// registered, nothing changes and no LOADED broadcast goes out.
							AudioCacheMap cacheMap = AudioCacheService.getCacheMap( fileName );
							if( cacheMap != null ) {

								// Rebinding both listeners sends this map's delete results and
								// status changes to this service.
								cacheMap.listener = mapCallback;
								cacheMap.statusListener = statusListener;

								// merge is called on the loaded map with the active map as its
								// argument. The loaded map then becomes the active one.
								if( cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null )
									cacheMap.merge( AudioCacheService.this.cacheMap );

								AudioCacheService.this.cacheMap = cacheMap;

								// Registering under currentFileName lets a later save or
								// selectCache of the current name find the combined map.
								// registerCacheMap ignores an empty name.
								AudioCacheService.registerCacheMap( AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap );

								// getFileStreamPath resolves the name in the app's private files
								// directory. The delete runs through DeleteFileTask and its result
								// is ignored.
								File cacheFile = AudioCacheService.this.getFileStreamPath(fileName);
								String cacheFilePath = cacheFile.getAbsolutePath();
								if( cacheFile.exists() ) {
									DeleteFileTask deleteTask = new DeleteFileTask( new DeleteFileTask.Listener() {
										@Override
										public void onFinished(boolean success) {}
									} );

									deleteTask.execute(cacheFilePath);
								}

								// Records the merged file as not found in preferences and removes
								// it from the registry, so getCacheMap no longer returns a map for
								// that name.
								AudioCacheService.markNotFound( AudioCacheService.this, fileName );
								if( fileName.length() > 0 && cacheMaps != null )
									cacheMaps.remove( fileName );

								changed = true;
							}
						}

						// Only an actual merge stamps lastChangeTime, which makes the combined map
						// due for saving.
						if( changed ) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded( fileName );
						}

					} else {

						// Only a load for the current file replaces the active map. A load for
						// another name only clears loadingFileName, so that name can load again.
						if( fileName.equals(AudioCacheService.this.currentFileName) ) {
							// loadingFileName is cleared only after this call. If no map is
							// registered, selectCache creates an empty map and calls loadCache,
							// which then sees the name as still loading and does not start a
							// second load.
							AudioCacheService.this.selectCache( fileName, true );
							if( fileName.equals(pendingLoadName) )
								pendingLoadName = "";

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded( fileName );

							loadingFileName = "";
						} else if( fileName.equals(loadingFileName) )
							loadingFileName = "";
					}
				}
			} else if( "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {

				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Only the load in flight counts. Clearing loadingFileName lets loadCache start
				// that name again.
				if( fileName != null && fileName.equals(AudioCacheService.this.loadingFileName) ) {

					broadcastCancelled( fileName );

					loadingFileName = "";
				}
			} else if( "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

				// In merge-and-delete mode a missing file is not an error; it is only marked in
				// preferences. markNotFound ignores a null or empty name.
				if( mergeAndDelete ) {

					AudioCacheService.markNotFound(AudioCacheService.this, fileName);

				} else if( fileName != null && fileName.equals(AudioCacheService.this.loadingFileName) ) {

					broadcastError();
					loadingFileName = "";
				}
			} else if( "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheLoader.broadcast.ERROR".equals(action) ) {

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

				// Errors from merge-and-delete loads are dropped silently and leave
				// loadingFileName untouched.
				if( !mergeAndDelete && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName) ) {

					broadcastError();

					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Follows FileDownloader broadcasts. A download counts as this cache's when it was started for
	 * the current cache file, or when the active map already has its URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

			// The download was started for the cache file currently in use
			boolean shouldCache = false;
			// A download started while currentFileName was "a" that reports after a switch to "b"
			// gives shouldCache false.
			if( audioCacheFileName != null && audioCacheFileName.equals(currentFileName) ) {
				shouldCache = true;
			}

			// Marks the item as downloading and adds it to pendingDownloads, a set, so a repeated
			// add changes nothing. foregroundCount is not changed here.
			if( "com.peltato.renungan.jiwa.renungan.embun.pagi.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {

				String fromURI = intent.getStringExtra(EXTRA_FROM_URI);

				if( fromURI != null && fromURI.length() > 0 &&
					(shouldCache || cacheMap.hasItem(fromURI)) ) {

					String toPath = intent.getStringExtra(EXTRA_TO_PATH);

					cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADING);

					trackPendingDownload( fromURI );
					broadcastDownloading( fromURI, toPath );

				}
			}

			// Written as a separate if instead of an else-if, but the action strings differ, so at
			// most one branch runs per broadcast.
			if( "com.peltato.renungan.jiwa.renungan.embun.pagi.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {

				String fromURI = intent.getStringExtra(EXTRA_FROM_URI);

				if( fromURI != null && fromURI.length() > 0 ) {

					if( shouldCache || cacheMap.hasItem(fromURI) ) {

						String toPath = intent.getStringExtra(EXTRA_TO_PATH);

						// Each setStatus call goes through statusListener, which stamps
						// lastChangeTime so the new cached flag gets saved later.
						cacheMap.setCached( fromURI, true );
						cacheMap.setStatus( fromURI, CacheItem.Status.DOWNLOADED );

						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

						// If the PendingIntent was cancelled, the autoplay is skipped without any
						// error.
						if( autoplay ) {
							PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if( pendingIntent != null ) {
								try {
									pendingIntent.send();
								} catch( PendingIntent.CanceledException ignored ) {}
							}
						}

						// Read before the removal just below, because isPending checks the same
						// set.
						boolean wasPending = shouldCache || isPending( fromURI );

						// The set is set back to null when it becomes empty. isPending and
						// trackPendingDownload both handle null.
						if( pendingDownloads != null ) {

							pendingDownloads.remove( fromURI );
							if( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}

						broadcastDownloaded( fromURI, toPath );

						// Each download started by downloadFile added one to foregroundCount. With
						// two downloads the count goes 2, then 1 (still foreground), then 0: the
						// map is saved if changed and the notification is removed. Clamping at
						// zero absorbs finish events that outnumber starts.
						if( wasPending ) {

							foregroundCount--;

							if( foregroundCount <= 0 ) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground( true );
							}
						}
					}

					// Record the download in the cache file it was started for
					if( !shouldCache ) {
						// A download whose cache file is not the active one is handed to
						// AudioCacheUpdater to be recorded in that file. This also runs when the
						// active map has the URI, so both get updated. All original extras are
						// copied, then the key and path are set.
						String cacheKey = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
						String cacheURI = intent.getStringExtra(EXTRA_FROM_URI);
						String cachePath = intent.getStringExtra(EXTRA_TO_PATH);

						if( cacheKey != null && !cacheKey.isEmpty() &&
							cacheURI != null && !cacheURI.isEmpty() &&
							cachePath != null && !cachePath.isEmpty() ) {
							Intent updaterIntent = new Intent("com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheUpdater.action.SET_DOWNLOADED",
															  null,
															  AudioCacheService.this.getApplicationContext(),
															  AudioCacheUpdater.class);
							if( intent != null )
								updaterIntent.putExtras( intent.getExtras() );
							updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheKey);
							updaterIntent.putExtra(EXTRA_KEY, cacheURI);
							updaterIntent.putExtra(EXTRA_PATH, cachePath);
							// The updater's result comes back through AudioCacheUpdaterReceiver.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}

			} else if( "com.peltato.renungan.jiwa.renungan.embun.pagi.FileDownloader.broadcast.PROGRESS".equals(action) ) {

				// Progress only refreshes the notification and changes no cache state.
				String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if( fromURI != null && fromURI.length() > 0 &&
					(shouldCache || cacheMap.hasItem(fromURI)) ) {

					long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
					long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					// Reduces the path to its last segment after '/' or, failing that, '\\'.
					// "/x/audio/a1.mp3" gives "a1.mp3", "a1.mp3" stays as is, and a missing path
					// gives "".
					if( toPath == null )
						toPath = "";
					else {
						int index = toPath.lastIndexOf( '/' );
						if( index < 0 ) {
							index = toPath.lastIndexOf( '\\' );
						}
						if( index >= 0 ) {
							toPath = toPath.substring( index + 1 );
						}
					}

					// Built from the shared builder and posted under the same id used by
					// startForeground, so it replaces the foreground notification in place.
					Notification notification = getNotificationBuilder()
						.setContentText( toPath )
						.setProgress( (int)totalBytes, (int)progressBytes, false )
						.build();
					notificationManager.notify( R.id.audio_download_notification, notification );
				}
			} else if( "com.peltato.renungan.jiwa.renungan.embun.pagi.FileDownloader.broadcast.CANCELLED".equals(action) ) {

				String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if( fromURI != null && fromURI.length() > 0 &&
					(shouldCache || cacheMap.hasItem(fromURI)) ) {

					// Same pending and foreground bookkeeping as a finished download, but no
					// broadcast is sent and the cached flag is left as it was.
					cacheMap.setStatus(fromURI, CacheItem.Status.CANCELLED);

					if( shouldCache || isPending(fromURI) ) {
						if( pendingDownloads != null ) {
							pendingDownloads.remove( fromURI );

							if( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}
						foregroundCount--;

						if( foregroundCount <= 0 ) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			} else if( "com.peltato.renungan.jiwa.renungan.embun.pagi.FileDownloader.broadcast.ERROR".equals(action) ) {

				String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if( fromURI != null && fromURI.length() > 0 &&
					(shouldCache || cacheMap.hasItem(fromURI)) ) {

					cacheMap.setStatus(fromURI, CacheItem.Status.ERROR);

					// A non-empty message is broadcast together with its URI. Otherwise the
					// generic error with an empty EXTRA_FILE is sent.
					String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if( errorMsg != null && errorMsg.length() > 0 ) {
						broadcastErrorMessage( fromURI, errorMsg );
					} else {
						broadcastError();
					}

					if( shouldCache || isPending(fromURI) ) {
						if( pendingDownloads != null ) {
							pendingDownloads.remove( fromURI );

							if( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}

						foregroundCount--;

						if( foregroundCount <= 0 ) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, keyed by EXTRA_KEY, the URI of the download it
	 * recorded into another cache file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if( "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {

				String key = intent.getStringExtra(EXTRA_KEY);
				if( key != null && key.length() > 0 ) {

					String path = intent.getStringExtra(EXTRA_PATH);

					// The copied download extras bring EXTRA_AUTOPLAY and its PendingIntent here,
					// so playback can start once the record is saved.
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

					if( autoplay ) {
						PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if( pendingIntent != null ) {
							try {
								pendingIntent.send();
							} catch( PendingIntent.CanceledException ignored ) {}
						}
					}

					// Take a download started by downloadFile for cache "a" that finishes after a
					// switch to "b" when "b" lacks the URI. It stays pending until this point, so
					// its foreground count is released here. DOWNLOADED is broadcast in both
					// branches.
					if( isPending(key) ) {

						if( pendingDownloads != null ) {
							pendingDownloads.remove( key );
							if( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}

						broadcastDownloaded( key, path );

						foregroundCount--;

						if( foregroundCount <= 0 ) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground( true );
						}
					} else {
						broadcastDownloaded( key, path );
					}
				}

			} else if( "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {

				String key = intent.getStringExtra(EXTRA_KEY);
				if( key != null && key.length() > 0 ) {

					// Cancel and error only release pending and foreground bookkeeping. Listeners
					// get no broadcast.
					if( isPending(key) ) {

						if( pendingDownloads != null ) {
							pendingDownloads.remove( key );
							if( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}
						foregroundCount--;

						if( foregroundCount <= 0 ) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}

			} else if( "com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {

				String key = intent.getStringExtra(EXTRA_KEY);
				if( key != null && key.length() > 0 ) {

					if( isPending(key) ) {

						if( pendingDownloads != null ) {
							pendingDownloads.remove( key );
							if( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}

						foregroundCount--;

						if( foregroundCount <= 0 ) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			}
		}
	}

	/**
	 * Set in onCreate. All receiver registrations and outgoing broadcasts go through it, so they
	 * stay inside the app process.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Turns the map's delete results into DELETED or error broadcasts. It is attached to each map
	 * that becomes active.
	 */
	private AudioCacheMap.DeleteListener mapCallback = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String fileName, String path, boolean success) {
			if( success ) {
				broadcastDeleted( fileName, path );
			} else {
				broadcastErrorMessage( fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, path) );
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder around this service.
		return new ServiceBinder<>(this);
	}

	static int getDefaultCapacity() {
		return DEFAULT_CAPACITY;
	}

	/**
	 * "" until selectCache sets it. With an empty name, saveIfChanged does nothing and
	 * registerCacheMap ignores the map. downloadFile records it in each download request.
	 */
	String currentFileName = "";
	/**
	 * Created at construction, before onCreate. The statusListener field is declared further down
	 * and is still null here, which is why onCreate attaches it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap( getDefaultCapacity(), mapCallback );
	/**
	 * URIs whose downloads are counted in foregroundCount or reported as downloading. null
	 * whenever empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Millisecond stamps compared by isPendingSave.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * Static, so it is shared by every instance and outlives onDestroy. Created lazily as a
	 * ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private String pendingLoadName = "";
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in flight, or "" when none is running. Duplicate saves of that name are
	 * skipped.
	 */
	private String savingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the load in flight, or "" when none is running. Duplicate loads of that name are
	 * skipped.
	 */
	private String loadingFileName;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Number of startForeground calls not yet balanced by a finished, cancelled or failed
	 * download.
	 */
	private int foregroundCount;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Extra listener called after each status broadcast, when one is set.
	 */
	private AudioCacheProvider.StatusListener listener;

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );

		// Since Android O every notification needs a channel. The id "audio_cache" must match the
		// one in getNotificationBuilder.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			String NOTIFICATION_CHANNEL_ID = "audio_cache";
			NotificationChannel channel = new NotificationChannel( NOTIFICATION_CHANNEL_ID,
				getString( R.string.audio_manager_notification_channel ),
				NotificationManager.IMPORTANCE_LOW );
			channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			channel.setShowBadge( false );
			channel.enableLights( false );
			channel.enableVibration( false );
			notificationManager.createNotificationChannel( channel );
		}

		// Replaces a missing map, or the shared AudioCacheMap.EMPTY, with a fresh map of its own.
		if( cacheMap == null || cacheMap == AudioCacheMap.EMPTY )
			cacheMap = new AudioCacheMap( getDefaultCapacity(), mapCallback );

		cacheMap.statusListener = statusListener;

		// Each receiver is registered only if its field is null, so a second onCreate on the same
		// instance adds no duplicate registrations.
		if( downloaderReceiver == null ) {

			IntentFilter filter = new IntentFilter("com.peltato.renungan.jiwa.renungan.embun.pagi.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.peltato.renungan.jiwa.renungan.embun.pagi.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.peltato.renungan.jiwa.renungan.embun.pagi.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.peltato.renungan.jiwa.renungan.embun.pagi.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.peltato.renungan.jiwa.renungan.embun.pagi.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if( downloaderReceiver != null )
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if( saverReceiver == null ) {

			IntentFilter filter = new IntentFilter("com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if( saverReceiver != null ) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// savingFileName and loadingFileName start as "" here so the receivers' name
				// checks never match a null field.
				savingFileName = "";
			}
		}

		if( loaderReceiver == null ) {

			IntentFilter filter = new IntentFilter("com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if( loaderReceiver != null ) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if( updaterReceiver == null ) {

			IntentFilter filter = new IntentFilter("com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheUpdater.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if( updaterReceiver != null )
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {

		// Receivers are unregistered first, so no helper result reaches a service that is being
		// torn down.
		if( downloaderReceiver != null ) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if( saverReceiver != null ) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if( loaderReceiver != null ) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if( updaterReceiver != null ) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run before cacheMap is nulled below, because startSave skips a null map.
		// savingFileName was just cleared, so the save can always start, but its result is no
		// longer received.
		saveIfChanged();

		// The map can stay reachable through the static registry. Detaching its listeners stops
		// callbacks into this destroyed service.
		if( cacheMap != null ) {
			cacheMap.statusListener = null;
			cacheMap.listener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Dispatches by exact action. An unknown action does nothing and still returns
		// START_NOT_STICKY.
		String action = intent.getAction();

		if(action.equals(ACTION_START)) {

		} else if(action.equals(ACTION_SAVE_CACHE)) {

			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty or missing name falls back to currentFileName. If both are empty, saveCache
			// ignores the request.
			if( (fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0 )
				fileName = currentFileName;

			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

			// With EXTRA_ONLY_IF_CHANGED, nothing is saved unless a status change happened after
			// the last confirmed save.
			if( !onlyIfChanged || isPendingSave() )
				saveCache( fileName );

		} else if(action.equals(ACTION_LOAD_CACHE)) {

			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Same fallback as the save branch. loadCache ignores an empty name.
			if( (fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0 )
				fileName = currentFileName;

			// The loader hands EXTRA_MERGE_AND_DELETE back to the loader receiver.
			if( intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) )
				startService( new Intent(this, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, fileName).putExtra(EXTRA_MERGE_AND_DELETE, true) );
			else
				loadCache( fileName );

		} else if(action.equals(ACTION_SET_ITEM)) {

			String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
			String status = intent.getStringExtra(EXTRA_STATUS);

			// The extra must be an exact CacheItem.Status constant name, as written by
			// broadcastStatusChange. valueOf throws on anything else, and a missing extra does
			// nothing.
			if( status != null )
				setItemStatus( fromURI, CacheItem.Status.valueOf(status) );

		} else if(action.equals(ACTION_DOWNLOAD)) {

			String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

			PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			downloadFile( fromURI, overwrite, autoplay, pendingIntent );

		} else if(action.equals(ACTION_DELETE)) {

			String fromURI = intent.getStringExtra( EXTRA_FROM_URI);

			deleteCached( fromURI );
		}

		// START_NOT_STICKY: the system does not recreate the service after killing it unless a new
		// command arrives.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	/**
	 * These accessors fall back to empty defaults once onDestroy has set cacheMap to null.
	 */
	public final CacheItem getCacheItem( String key ) {
		return cacheMap != null ? cacheMap.getItem( key ) : CacheItem.empty();
	}

	public final boolean hasItem( String key ) {
		return cacheMap != null ? cacheMap.hasItem( key ) : false;
	}

	public final boolean isInCache( String key ) {
		return cacheMap != null ? cacheMap.isInCache( key ) : false;
	}

	public final String getCachePath( String key ) {
		return cacheMap != null ? cacheMap.getPath( key ) : "";
	}

	public final String getCacheFileName( String key ) {
		return cacheMap != null ? cacheMap.getFileName( key ) : "";
	}

	public final String getCacheDirectory() {
		return cacheMap != null ? cacheMap.getDirectory() : "";
	}

	public final void setItemStatus( String key, CacheItem.Status status ) {
		if( cacheMap != null ) {
			cacheMap.setStatus( key, status );
		}
	}

	public final void setItemValueStatus( String key, int value, CacheItem.Status status ) {
		if( cacheMap != null ) {
			cacheMap.setValueAndStatus( key, value, status );
		}
	}

	public final void setItemValue( String key, int value ) {
		if( cacheMap != null ) {
			cacheMap.setValue( key, value );
		}
	}

	/**
	 * Pinning maps onto the map's cached flag.
	 */
	public final void setItemPinned( String key, boolean pinned ) {
		if( cacheMap != null ) {
			cacheMap.setCached( key, pinned );
		}
	}

	/**
	 * A null map removes the entry. An empty name is ignored, and the registry is created on first
	 * use.
	 */
	public static void registerCacheMap( String fileName, AudioCacheMap cacheMap ) {
		if( fileName != null && fileName.length() > 0 ) {
			if( cacheMaps == null )
				cacheMaps = new ConcurrentHashMap<>();
			if( cacheMaps != null ) {
				if( cacheMap != null )
					cacheMaps.put( fileName, cacheMap );
				else
					cacheMaps.remove( fileName );
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or for an unregistered name.
	 */
	public static AudioCacheMap getCacheMap( String fileName ) {
		return fileName != null && fileName.length() > 0 && cacheMaps != null ?
			cacheMaps.get( fileName ) : null;
	}

	/**
	 * Writes "notfound_" + name as true. apply writes asynchronously and does not report failure.
	 */
	private static void markNotFound(Context context, String fileName) {
		if( fileName != null && fileName.length() > 0 ) {
			SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			if( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if( editor != null ) {
					editor.putBoolean( PREF_NOT_FOUND_PREFIX + fileName, true );
					editor.apply();
				}
			}
		}
	}

	/**
	 * Saves under currentFileName, so nothing is saved while it is empty.
	 */
	private void saveIfChanged() {
		if( isPendingSave() ) {
			startSave( currentFileName, cacheMap );
		}
	}

	private boolean isPendingSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Unlike saveIfChanged, this saves even when nothing has changed.
	 */
	final void saveCache( String fileName ) {
		startSave( fileName, cacheMap );
	}

	/**
	 * Registers the map under the name, then starts AudioCacheSaver with only that name. If a save
	 * of "a" is in flight, another "a" is skipped. A save of "b" replaces savingFileName, so the
	 * later "a" result is then ignored.
	 */
	private void startSave( String fileName, AudioCacheMap cacheMap ) {
		if( fileName != null && fileName.length() > 0 && cacheMap != null ) {
			if( !fileName.equals( savingFileName ) ) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				AudioCacheService.registerCacheMap( fileName, cacheMap );
				intent.putExtra(EXTRA_FILENAME, fileName);
				savingFileName = fileName;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Starts AudioCacheLoader unless this name is already loading. loadingFileName holds the name
	 * until the loader receiver clears it.
	 */
	final void loadCache( String fileName ) {

		if( fileName != null && fileName.length() > 0 ) {
			if( !fileName.equals(loadingFileName) ) {

				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, fileName);
				loadingFileName = fileName;
				startService(intent);

				if( fileName.equals(pendingLoadName) )
					pendingLoadName = "";
			}
		}
	}

	/**
	 * On a registry hit, the registered map becomes active, and with copyCurrent true the old map
	 * is merged into it first. On a miss, an empty map is registered under the name and a load is
	 * started; copyCurrent is ignored. currentFileName is updated last either way.
	 */
	final void selectCache( String fileName, boolean copyCurrent ) {
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap( fileName );
		if( cacheMap == null ) {
			this.cacheMap = new AudioCacheMap(getDefaultCapacity(), mapCallback);
			this.cacheMap.statusListener = statusListener;
			AudioCacheService.registerCacheMap(fileName, this.cacheMap);
			loadCache( fileName );
		} else {
			cacheMap.listener = mapCallback;
			cacheMap.statusListener = statusListener;
			if( copyCurrent && this.cacheMap != null && cacheMap != this.cacheMap )
				cacheMap.merge( this.cacheMap );
			this.cacheMap = cacheMap;
		}
		currentFileName = fileName;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if( notificationBuilder == null ) {
			// Built once and reused, so changes made to it stay for later builds. It uses the
			// channel created in onCreate.
			notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
				.setContentTitle( getString( R.string.status_downloading ) )
				.setCategory( NotificationCompat.CATEGORY_SERVICE )
				.setSmallIcon( android.R.drawable.stat_sys_download )
				.setTicker( "" )
				.setOnlyAlertOnce( true )
				.setOngoing( true )
				.setShowWhen( false );
		}
		return notificationBuilder;
	}

	/**
	 * Every status change from the active map stamps lastChangeTime, which makes a save due, then
	 * broadcasts the change.
	 */
	private AudioCacheProvider.StatusListener statusListener = new AudioCacheProvider.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange( key, status );
			if( listener != null )
				listener.onStatusChanged(key, status);
		}
	};

	/**
	 * Each call adds one to foregroundCount. Repeated startForeground calls with the same id
	 * replace a single notification.
	 */
	private void showForegroundNotification( Notification notification ) {
		foregroundCount++;
		startForeground( R.id.audio_download_notification, notification );
	}

	final void broadcastStatusChange( String key, CacheItem.Status status ) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name and the key as EXTRA_FILE, so receivers can rebuild
		// it with valueOf.
		intent.putExtra( EXTRA_STATUS, status.name() );
		intent.putExtra( EXTRA_FILE, key );
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( EXTRA_FILENAME, fileName );
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( EXTRA_FILENAME, fileName );
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( EXTRA_FILENAME, fileName );
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Generic error with no message and an empty EXTRA_FILE, unlike broadcastErrorMessage.
		intent.putExtra( EXTRA_FILE, "" );
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage( String file, String errorMsg ) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( EXTRA_ERROR_MESSAGE, errorMsg );
		intent.putExtra( EXTRA_FILE, file );
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( EXTRA_FROM_URI, key );
		intent.putExtra( EXTRA_TO_PATH, path );
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( EXTRA_FROM_URI, key );
		intent.putExtra( EXTRA_TO_PATH, path );
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( EXTRA_FROM_URI, key );
		intent.putExtra( EXTRA_TO_PATH, path );
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( EXTRA_FROM_URI, key );
		intent.putExtra( EXTRA_TO_PATH, path );
		localBroadcastManager.sendBroadcast(intent);
	}

	final boolean isPending( String key ) {
		// False for a null key or when no download is pending.
		return pendingDownloads != null && key != null ? pendingDownloads.contains( key ) : false;
	}

	private void trackPendingDownload( String key ) {
		// Created lazily as an ArraySet.
		if( pendingDownloads == null )
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add( key );
	}

	public final boolean queueDownload( String fromURI ) {
		// Download with no overwrite, no autoplay and no PendingIntent.
		return downloadFile( fromURI, false, false, null );
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file present, or a
	 * download was started. Returns false for a null or empty URI, after onDestroy, or when
	 * storage is unavailable.
	 */
	public final boolean downloadFile( String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent ) {

		// Checked first, so a second request neither starts another download nor raises
		// foregroundCount again.
		if( isPending(fromURI) )
			return true;

		if( cacheMap != null && fromURI != null && fromURI.length() > 0 ) {
			// A cache hit needs both the map's flag and the file on disk. If the file was removed,
			// the request falls through to a fresh download.
			if( !overwrite && cacheMap.isInCache(fromURI) ) {

				String toPath = cacheMap.getPath(fromURI);
				if( (new File(toPath)).exists() ) {

					cacheMap.setStatus(fromURI, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromURI, toPath);

					return true;
				}
			}

			// When storage is unavailable the method returns false and leaves the status
			// unchanged.
			if( StorageHelper.isAvailable() ) {

				cacheMap.setStatus(fromURI, CacheItem.Status.QUEUED);

				// Creates the cache directory if missing. The result is ignored, and an existing
				// directory is fine.
				new File(cacheMap.getDirectory()).mkdirs();

				// A new file name is created and stored before getPath is read just below, so
				// EXTRA_TO_PATH points at the new name.
				String filename = cacheMap.createFileName(fromURI);

				cacheMap.setFileName(fromURI, filename);

				Intent intent = new Intent( AudioCacheService.this, FileDownloader.class );
				intent.putExtra( EXTRA_FROM_URI, fromURI );
				intent.putExtra( EXTRA_TO_PATH, cacheMap.getPath( fromURI ) );
				intent.putExtra( EXTRA_ACCEPT_HEADER, "audio/*" );
				intent.putExtra( EXTRA_AUTOPLAY, autoplay );
				// Lets the downloader receiver tell whether the result belongs to the cache file
				// active at completion time.
				intent.putExtra( EXTRA_AUDIO_CACHE_FILENAME, currentFileName );
				intent.putExtra( EXTRA_TIMESTAMP, System.currentTimeMillis() );
				if( autoplayIntent != null )
					intent.putExtra( EXTRA_AUTOPLAY_INTENT, autoplayIntent );
				// The downloader always gets false here. The overwrite argument only bypasses the
				// cache-hit check above.
				intent.putExtra( EXTRA_OVERWRITE, false );

				// HTML responses are listed as unacceptable for the downloaded audio.
				ArrayList<String> unacceptableMIMETypes = new ArrayList<>();
				unacceptableMIMETypes.add( "text/html" );
				intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMIMETypes);

				// Raises foregroundCount before the download starts. The downloader and updater
				// receivers lower it when the download ends.
				showForegroundNotification( getNotificationBuilder().setContentText("").build() );
				AudioCacheService.this.startService( intent );

				trackPendingDownload( fromURI );

				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true once the URI is found in the cache, even if the path is empty or the
	 * asynchronous delete later fails. Otherwise it returns false.
	 */
	public final boolean deleteCached( final String fromURI ) {
		if( cacheMap != null && fromURI != null && fromURI.length() > 0 && StorageHelper.isAvailable() ) {

			if( cacheMap.isInCache(fromURI) ) {

				final String path = cacheMap.getPath(fromURI);
				if( path != null && path.length() > 0 ) {

					if( (new File(path)).exists() ) {

						// The map that holds the entry, which stays set after onDestroy or a cache switch.
						final AudioCacheMap map = cacheMap;
						// On success the entry is unpinned, set to READY and DELETED is broadcast.
						// On failure only an error message is sent.
						DeleteFileTask task = new DeleteFileTask( new DeleteFileTask.Listener() {
							@Override
							public void onFinished(boolean result) {
								if( result ) {
									map.setCached(fromURI, false);
									map.setStatus(fromURI, CacheItem.Status.READY);
									broadcastDeleted(fromURI, path);
								} else {
									broadcastErrorMessage( fromURI, getString( R.string.unable_to_delete_file, path ) );
								}
							}
						});

						task.execute(path);
					} else {

						// The file is already gone, so the entry is reset right away and no
						// DELETED broadcast is sent.
						cacheMap.setCached(fromURI, false);
						cacheMap.setStatus(fromURI, CacheItem.Status.READY);
					}
				}

				return true;
			}
		}
		return false;
	}
}
