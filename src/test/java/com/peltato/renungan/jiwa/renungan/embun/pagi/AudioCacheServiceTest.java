/*
 * Checks AudioCacheService end to end: downloads from a local HTTP server, deletion, saving and
 * loading cache maps, item updates from bound clients, and eviction at capacity. Each test gets a
 * fresh AppHost and a service that setup has started with ACTION_START. A test then sends intents
 * through host.start or calls the service directly, and calls host.settle before checking, because
 * downloads, deletes and saves finish on background tasks. Results are read from the broadcasts
 * AppHost recorded, from files on disk and from the items the service reports.
 */
package com.peltato.renungan.jiwa.renungan.embun.pagi;

import static com.peltato.renungan.jiwa.renungan.embun.pagi.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * 150000 bytes, the size that the last progress notification must reach when a download
     * completes.
     */
    private static final byte[] AUDIO = new byte[150000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per test, so each test gets a new host, with empty
     * broadcast and notification lists and a new broadcast manager.
     */
    private final AppHost host = new AppHost();
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void start() throws Exception {
        // Refilled with the same seed before every test, so the server always sends identical
        // bytes.
        new Random(1).nextBytes(AUDIO);
        // /track.mp3 is audio, /page.mp3 a web page, anything else is not found.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any path other than /track.mp3 gets the small HTML body. /missing.mp3 gets it with
        // status 404, /page.mp3 gets it with status 200 and an HTML content type, and any other
        // path gets it with status 200 labelled audio/mpeg.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/track.mp3") ? AUDIO : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The controller's get() gives the service instance, on which onCreate and one
        // onStartCommand have already run.
        service = (AudioCacheService) host.start(intent(ACTION_START)).get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private Intent intent(String action) {
        return new Intent(action, null, app, AudioCacheService.class);
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Returns the most recent matching broadcast, or null if there is none, in which case the
     * caller fails with a NullPointerException rather than an assertion.
     */
    private static Intent last(String action) {
        Intent found = null;
        for (Intent intent : AppHost.broadcasts) {
            if (intent.getAction().equals(action)) {
                found = intent;
            }
        }
        return found;
    }

    /** A file at the item's place in the cache, marked cached, as a download leaves it. */
    private File cached(String key) throws Exception {
        // The directory is created first, since nothing may have been written to the cache yet.
        File file = new File(service.getCacheDirectory(), key + ".mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        service.cacheMap.setFileName(key, file.getName());
        service.setItemPinned(key, true);
        return file;
    }

    @Test
    public void startCreatesTheNotificationChannel() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The channel with id "audio_cache" exists as soon as the setup's ACTION_START has run.
        assertEquals(app.getString(R.string.audio_manager_notification_channel), manager.getNotificationChannel("audio_cache").getName());
    }

    @Test
    public void downloadFetchesIntoTheCacheOnce() throws Exception {
        String uri = uri("/track.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.start(intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay));
        host.settle();

        assertEquals(uri, last(BROADCAST_DOWNLOADING).getStringExtra(EXTRA_FROM_URI));
        String path = last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, service.getCachePath(uri));
        assertTrue(service.isInCache(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        // The last notification shows full progress, 150000 bytes.
        Notification progress = AppHost.notifications.get(AppHost.notifications.size() - 1);
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The same URI again: nothing is fetched, the earlier path is reported, and the item's
        // status moves from DOWNLOADED to READY.
        host.start(intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri));
        host.settle();
        assertEquals(path, last(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadGivesErrorAndLeavesNoFile() throws Exception {
        // Two ways a download can fail: a 404 status, and a 200 response whose content type is
        // text/html. The error message must name the cause.
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            String uri = uri(path);
            host.start(intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri));
            host.settle();
            Intent error = last(BROADCAST_ERROR);
            assertEquals(uri, error.getStringExtra(EXTRA_FILE));
            assertTrue(error.getStringExtra(EXTRA_ERROR_MESSAGE).contains(path.equals("/page.mp3") ? "text/html" : "404"));
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
            // The map still yields a path for the failed URI, and no partial file may be left
            // there.
            assertFalse(new File(service.cacheMap.getPath(uri)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());

        // Without storage nothing is queued, and the service does not enter the foreground.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(service.queueDownload(uri("/track.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
        File file = cached("a");
        host.start(intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, "a"));
        host.settle();
        assertEquals(file.getAbsolutePath(), last(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.isInCache("a"));
        // The item survives the delete with status READY; only its file and cached flag go.
        assertEquals(CacheItem.Status.READY, service.getCacheItem("a").status);

        int sent = AppHost.broadcasts.size();
        // A second delete of the same key returns false and sends no broadcast.
        assertFalse(service.deleteCached("a"));
        assertEquals(sent, AppHost.broadcasts.size());

        File folder = cached("b");
        // The file is replaced by a non-empty folder of the same name, so the delete fails and the
        // entry must stay cached.
        folder.delete();
        new File(folder, "inside").mkdirs();
        host.start(intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, "b"));
        host.settle();
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getAbsolutePath()),
                last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
        assertTrue(service.isInCache("b"));

        // A delete that ends after the service is destroyed still clears the entry in its map.
        File late = cached("c");
        // The map is captured before destroy so it can still be checked afterwards.
        AudioCacheMap map = service.cacheMap;
        assertTrue(service.deleteCached("c"));
        // Destroys the service while the delete queued at 449 may still be pending; settle then
        // lets that delete finish.
        host.start(intent(ACTION_START)).destroy();
        host.settle();
        assertFalse(late.exists());
        assertFalse(map.isInCache("c"));
    }

    @Test
    public void saveWritesTheMapWhenAskedOrChanged() throws Exception {
        // Marks the map as changed before the first save.
        service.setItemStatus("a", CacheItem.Status.QUEUED);
        Intent save = intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "save.cache");
        host.start(save);
        host.settle();
        assertEquals("save.cache", last(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertTrue(app.getFileStreamPath("save.cache").exists());

        // With only-if-changed, the save at 466 follows no change and must send nothing, while the
        // save at 470 follows a status change and must send SAVED.
        save.putExtra(EXTRA_ONLY_IF_CHANGED, true);
        host.start(save);
        host.settle();
        Thread.sleep(5);
        service.setItemStatus("a", CacheItem.Status.READY);
        host.start(save);
        host.settle();
        // Two SAVED broadcasts in total: the unconditional save and the save after the change.
        assertEquals(2, AppHost.broadcasts.stream().filter(intent -> intent.getAction().equals(BROADCAST_SAVED)).count());
    }

    @Test
    public void selectLoadsASavedMapAndLoadMergesAnother() throws Exception {
        service.setItemValueStatus("a", 5, CacheItem.Status.DOWNLOADED);
        service.setItemPinned("b", true);
        host.start(intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "one.cache"));
        host.settle();
        // A new process knows no maps.
        AudioCacheService.registerCacheMap("one.cache", null);

        // A second host in the same test clears the recorded broadcasts and builds a new broadcast
        // manager.
        AppHost next = new AppHost();
        AudioCacheService fresh = (AudioCacheService) next.start(intent(ACTION_START)).get();
        fresh.selectCache("one.cache", false);
        next.settle();
        assertEquals("one.cache", last(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertEquals(5, fresh.getCacheItem("a").value);
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getCacheItem("a").status);
        assertTrue(fresh.isInCache("b"));

        // Selecting a file that was never saved gives an ERROR broadcast and leaves an empty
        // current map.
        fresh.selectCache("none.cache", false);
        next.settle();
        assertNotNull(last(BROADCAST_ERROR));
        assertFalse(fresh.hasItem("b"));

        // Merging brings item b back into the current map, and the file it came from is deleted.
        next.start(intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "one.cache").putExtra(EXTRA_MERGE_AND_DELETE, true));
        next.settle();
        assertTrue(fresh.isInCache("b"));
        assertFalse(app.getFileStreamPath("one.cache").exists());
    }

    @Test
    public void downloadForAnEarlierCacheFileIsRecordedInIt() throws Exception {
        String uri = uri("/track.mp3");
        service.selectCache("first.cache", false);
        // Queued while first.cache is current; the switch to second.cache happens before the
        // download runs.
        service.queueDownload(uri);
        service.selectCache("second.cache", false);
        host.settle();
        assertEquals(uri, last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        // The finished download is recorded in first.cache's map, not in the map that is current
        // when it ends.
        assertFalse(service.hasItem(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The last download's end saves the changed current map.
        assertEquals("second.cache", last(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));

        // Forgetting the registered map forces a reload from disk, which shows that the download
        // was saved into first.cache.
        AudioCacheService.registerCacheMap("first.cache", null);
        service.selectCache("first.cache", false);
        host.settle();
        assertTrue(service.isInCache(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientsSetAndReadItems() throws Exception {
        // onBind gives the ServiceBinder, whose service is the provider interface that clients
        // call.
        AudioCacheProvider cache = ((ServiceBinder<AudioCacheProvider>) service.onBind(intent(ACTION_START))).getService();
        cache.setItemStatus("a", CacheItem.Status.QUEUED);
        cache.setItemValueStatus("a", 3, CacheItem.Status.ERROR);
        cache.setItemValue("a", 7);
        cache.setItemPinned("a", true);
        host.settle();
        // Four setter calls produce exactly two broadcasts, both STATUS_CHANGE, and nothing else.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE"), AppHost.actions());
        assertEquals(7, cache.getCacheItem("a").value);
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem("a").status);
        // Pinning marks the item as in the cache even though no file name was ever set for it.
        assertTrue(cache.isInCache("a"));
        assertEquals("", cache.getCachePath("a"));
        assertFalse(cache.hasItem("b"));
    }

    @Test
    public void mapOverCapacityDropsItsEldestItemAndFile() throws Exception {
        File file = cached("eldest");
        // Adding capacity new items on top of "eldest" gives capacity + 1 entries, so the eldest
        // is evicted and its file deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            service.setItemValue("key" + i, i);
        }
        host.settle();
        assertFalse(service.hasItem("eldest"));
        assertFalse(file.exists());
        assertEquals(file.getAbsolutePath(), last(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
    }

    @Test
    public void setItemIntentSetsTheStatus() throws Exception {
        // The status is passed by its enum name and is parsed back into CacheItem.Status; the
        // broadcast echoes that name.
        host.start(intent(ACTION_SET_ITEM).putExtra(EXTRA_FROM_URI, "a").putExtra(EXTRA_STATUS, "QUEUED"));
        host.settle();
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem("a").status);
        assertEquals("QUEUED", last(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_STATUS));
    }
}
