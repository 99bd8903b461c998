package com.belbelix.sdk.vast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.belbelix.sdk.nativeassets.network.VastLoadable;
import com.belbelix.sdk.nativeassets.utils.MediaStorage;
import com.belbelix.sdk.vast.R;
import com.belbelix.sdk.vast.VastMediaLoadingEventSubscriber;
import com.belbelix.sdk.vast.domain.VastModel;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each test gets a fresh loopback server, so hit counts never carry over between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeVastViewTest {

    /**
     * Hit counts by request path. The server's handler thread writes them while the test thread
     * reads them, hence the concurrent map and atomic counters.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from whatever port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.computeIfAbsent(exchange.getRequestURI().getPath(), k -> new AtomicInteger()).incrementAndGet();
            // A length of -1 sends the 200 with no body; only the request itself matters here.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task due by then. This is the
        // only way delayed view work runs in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    private final List<MediaPlayer> players = new ArrayList<>();
    private Activity activity;
    private FrameLayout parent;

    private NativeVastView show(String delivery) throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The host's window session does not report the app window visible: tell the view root.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getParent(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        String xml = "<VAST version=\"3.0\"><Ad><InLine><Impression>" + base + "/imp</Impression>"
                + "<Creatives><Creative><Linear><TrackingEvents>"
                + "<Tracking event=\"start\">" + base + "/start</Tracking>"
                + "<Tracking event=\"complete\">" + base + "/complete</Tracking>"
                + "</TrackingEvents><MediaFiles><MediaFile delivery=\"" + delivery + "\" type=\"video/mp4\">"
                + base + "/video.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
        VastLoadable loadable = new VastLoadable(activity, new MediaStorage(activity, 60000), xml);
        loadable.load();
        // Registered before the view exists, so every MediaPlayer the view creates lands in
        // players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        parent = new FrameLayout(activity);
        activity.setContentView(parent);
        NativeVastView view = new NativeVastView(activity);
        view.setVast(loadable.getResult());
        parent.addView(view, new FrameLayout.LayoutParams(320, 180));
        idle(100);

        PlayerTextureView surface = view.findViewById(R.id.avo_vast_surface);
        SurfaceTexture texture = new SurfaceTexture(0);
        surface.setSurfaceTexture(texture);
        // The texture-available callback is fired by hand, with the same 320x180 size as the
        // layout params.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 180);
        return view;
    }

    @Test
    public void playsTracksPausesWhenHiddenAndTogglesControls() throws Exception {
        // A 5000 ms clip with no preparation delay, registered under the exact URL that the VAST
        // MediaFile gives.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/video.mp4"),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        NativeVastView view = show("streaming");
        final int[] errors = new int[1];
        view.setListener(new NativeVastView.Listener() {
            public void onStarted() { }
            public void onError() { errors[0]++; }
            public void onCompleted() { }
            public void onClick() { }
        });
        idle(500);
        assertEquals(1, players.size());
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());

        parent.setVisibility(View.INVISIBLE);
        idle(500);
        assertFalse(player.isPlaying());
        parent.setVisibility(View.VISIBLE);
        idle(500);
        assertTrue(player.isPlaying());

        ControlsView controls = null;
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof ControlsView) {
                controls = (ControlsView) view.getChildAt(i);
            }
        }
        // Playback starts muted (volume 0), and each mute click flips between 0 and 1.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        controls.muteButton.performClick();
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        controls.muteButton.performClick();
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);

        // Fullscreen moves the view under android.R.id.content and unmutes. Leaving it restores
        // both the earlier parent and the muted state.
        controls.fullscreenButton.performClick();
        assertSame(activity.findViewById(android.R.id.content), view.getParent());
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        controls.fullscreenButton.performClick();
        assertSame(parent, view.getParent());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        // moved to another container, it goes fullscreen and back there again
        FrameLayout other = new FrameLayout(activity);
        parent.addView(other);
        parent.removeView(view);
        other.addView(view, new FrameLayout.LayoutParams(320, 180));
        controls.fullscreenButton.performClick();
        assertSame(activity.findViewById(android.R.id.content), view.getParent());
        controls.fullscreenButton.performClick();
        assertSame(other, view.getParent());
        assertEquals(0, errors[0]);

        // 6000 ms runs past the 5000 ms clip, so playback has finished.
        idle(6000);
        assertFalse(player.isPlaying());
        // Tracking pings reach the server from other threads. This waits up to 400 x 50 ms = 20 s
        // for /complete, then 200 ms more so a duplicate ping would still be counted.
        for (int i = 0; i < 400 && hits("/complete") == 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        assertEquals(1, hits("/imp"));
        assertEquals(1, hits("/start"));
        assertEquals(1, hits("/complete"));
    }

    @Test
    public void keepsItsShapeWhereTheHeightIsUnlimited() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NativeVastView view = new NativeVastView(host);
        RelativeLayout box = new RelativeLayout(host);
        box.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ScrollView scroll = new ScrollView(host);
        scroll.addView(box);
        host.setContentView(scroll);
        idle(100);
        assertTrue(view.getWidth() > 0);
        // 0.5625 is 9/16, so a width of 320 gives a height of 180. The ScrollView leaves the
        // height unlimited, so the height can only come from the width.
        assertEquals((int) (0.5625f * view.getWidth()), view.getHeight());
    }

    @Test
    public void waitsForItsMediaToBeCachedThenPlaysTheFile() throws Exception {
        // The file need not exist; the shadow player looks up media by the data source built from
        // its Uri.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cached.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        show("progressive");

        // A loaded event for a different media URL must not start a player.
        VastMediaLoadingEventSubscriber.sendLoaded(activity, base + "/other.mp4", "/elsewhere");
        idle(500);
        assertTrue(players.isEmpty());
        // Only the event for this ad's own URL starts playback, and it plays from the given local
        // path.
        VastMediaLoadingEventSubscriber.sendLoaded(activity, base + "/video.mp4", file.getPath());
        idle(500);
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
    }
}
