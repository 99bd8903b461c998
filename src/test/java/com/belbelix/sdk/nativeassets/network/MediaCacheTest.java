package com.belbelix.sdk.nativeassets.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belbelix.sdk.nativeassets.utils.MediaStorage;
import com.belbelix.sdk.utils.HashUtils;
import com.belbelix.sdk.vast.EventManager;
import com.belbelix.sdk.vast.VastMediaLoadingEventSubscriber;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaCacheTest {

    /**
     * Eight known bytes to compare against the stored file.
     */
    private static final byte[] VIDEO = {0, 1, 2, 3, 4, 5, 6, 7};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The directory MediaStorage writes into. The tests read it to check what was stored.
     */
    private final File cacheDir = new File(context.getCacheDir(), "mediaCache");
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port. The base URL is then built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/video.mp4");
            // A length of -1 tells HttpServer there is no body. Every path except /video.mp4 gets
            // a 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? VIDEO.length : -1);
            if (found) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(VIDEO);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadsIntoStorageAndSendsLoadedEventForItsUrl() throws Exception {
        String url = base + "/video.mp4";
        // Entries live 60000 ms (one minute).
        MediaStorageLoadable loadable = new MediaStorageLoadable(new MediaStorage(context, 60000), url);
        loadable.load();

        // A stored file is named by the MD5 of its URL.
        File cached = new File(cacheDir, HashUtils.asMD5(url));
        assertEquals(cached.getAbsolutePath(), loadable.getResult());
        assertArrayEquals(VIDEO, Files.readAllBytes(cached.toPath()));
        // A second instance finds the file, so the lookup depends on what is on disk rather than
        // on the instance.
        assertEquals(cached.getAbsolutePath(), new MediaStorage(context, 60000).getCacheUrl(url));

        List<String> events = new ArrayList<>();
        VastMediaLoadingEventSubscriber subscriber = new VastMediaLoadingEventSubscriber(url);
        subscriber.setListener(new VastMediaLoadingEventSubscriber.Listener() {
            @Override
            public void onLoaded(String loadedUrl, String path) {
                events.add("loaded " + path);
            }

            @Override
            public void onError(String errorUrl, String reason) {
                events.add("error " + reason);
            }
        });
        EventManager.getInstance().subscribe(subscriber, VastMediaLoadingEventSubscriber.getEventActions());
        // Sent for another URL, so the subscriber must ignore it.
        VastMediaLoadingEventSubscriber.sendLoaded(context, base + "/other.mp4", "/elsewhere");
        VastMediaLoadingEventSubscriber.sendLoaded(context, url, loadable.getResult());
        VastMediaLoadingEventSubscriber.sendError(context, url, "gone");
        // Delivery is posted to the main looper, so nothing arrives until it idles.
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // EventManager is a shared instance. Unsubscribing keeps this subscriber out of later
        // tests.
        EventManager.getInstance().unsubscribe(subscriber);
        assertEquals(List.of("loaded " + loadable.getResult(), "error gone"), events);
    }

    @Test
    public void notFoundStoresNothing() {
        MediaStorageLoadable loadable = new MediaStorageLoadable(new MediaStorage(context, 60000), base + "/missing.mp4");
        try {
            loadable.load();
            fail();
        } catch (Exception expected) {
            // The 404 must surface as an IOException.
            assertTrue(expected instanceof IOException);
        }
        assertNull(loadable.getResult());
        // The list is null when the directory was never created.
        String[] files = cacheDir.list();
        assertTrue(files == null || files.length == 0);
    }

    @Test
    public void entryOlderThanTtlIsEvicted() throws Exception {
        MediaStorage storage = new MediaStorage(context, 60000);
        String old = storage.save(new ByteArrayInputStream(VIDEO), "http://h.example/old.mp4");
        // Backdates the entry by 120000 ms, twice the 60000 ms TTL. commit writes synchronously,
        // so the next save already sees the old time.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("avo_core_cache_last_modified_" + old, System.currentTimeMillis() - 120000)
                .commit();

        // Saving another entry is what sweeps out the expired one.
        String fresh = storage.save(new ByteArrayInputStream(VIDEO), "http://h.example/new.mp4");

        assertFalse(new File(old).exists());
        assertNull(storage.getCacheUrl("http://h.example/old.mp4"));
        assertEquals(fresh, storage.getCacheUrl("http://h.example/new.mp4"));
    }
}
