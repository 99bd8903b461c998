package com.belbelix.sdk.nativeassets.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.belbelix.sdk.nativeassets.utils.MediaStorage;
import com.belbelix.sdk.vast.domain.CacheStatus;
import com.belbelix.sdk.vast.domain.VastModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VastLoadableTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A one-minute TTL store, shared by both loads within a test so the second one can find the
     * cached file.
     */
    private final MediaStorage storage = new MediaStorage(context, 60000);

    /**
     * Builds a minimal VAST 3.0 inline ad: one linear creative with the given media files, plus a
     * companion with its own tracking.
     */
    static String vast(String mediaFiles) {
        return "<?xml version=\"1.0\"?><VAST version=\"3.0\"><Ad id=\"1\"><InLine>"
                + "<AdSystem>t</AdSystem><AdTitle>t</AdTitle>"
                + "<Impression><![CDATA[http://h.example/imp]]></Impression>"
                + "<Error>http://h.example/err</Error><Creatives><Creative><Linear>"
                + "<Duration>00:00:01</Duration><TrackingEvents>"
                + "<Tracking event=\"start\">http://h.example/start</Tracking></TrackingEvents>"
                + "<MediaFiles>" + mediaFiles + "</MediaFiles></Linear></Creative>"
                + "<Creative><CompanionAds><Companion width=\"300\" height=\"250\">"
                + "<StaticResource creativeType=\"image/png\">http://h.example/c.png</StaticResource>"
                + "<TrackingEvents><Tracking event=\"start\">http://h.example/companion</Tracking>"
                + "</TrackingEvents></Companion></CompanionAds></Creative>"
                + "</Creatives></InLine></Ad></VAST>";
    }

    private VastModel load(String xml) throws Exception {
        VastLoadable loadable = new VastLoadable(context, storage, xml);
        loadable.load();
        return loadable.getResult();
    }

    @Test
    public void parsesPicksMp4AndUsesCache() throws Exception {
        // The webm comes first, and the mp4 URL sits in CDATA with padding spaces. The mp4 must
        // win and come out trimmed.
        String xml = vast("<MediaFile delivery=\"progressive\" type=\"video/webm\" width=\"640\" height=\"360\">"
                + "http://h.example/a.webm</MediaFile>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">"
                + "<![CDATA[ http://h.example/a.mp4 ]]></MediaFile>");

        VastModel model = load(xml);
        assertEquals("http://h.example/a.mp4", model.mediaModel.mediaUrl);
        // The file is not cached yet, so it is still loading and a subscriber must wait for its
        // load event.
        assertEquals(CacheStatus.Status.IS_LOADING, model.mediaModel.cacheStatus.status);
        assertTrue(model.mediaModel.isVastEventSubscriberRequired());
        assertEquals(Collections.singletonList("http://h.example/start"), model.trackingEvents.get("start"));
        assertEquals(Collections.singletonList("http://h.example/imp"), model.impressionUrls);
        assertEquals(Collections.singletonList("http://h.example/err"), model.errorUrls);

        // The file is saved under the mp4 URL, so the next load finds it cached and needs no
        // subscriber.
        String path = storage.save(new ByteArrayInputStream(new byte[]{1, 2, 3}), "http://h.example/a.mp4");
        model = load(xml);
        assertEquals(CacheStatus.Status.LOADED, model.mediaModel.cacheStatus.status);
        assertEquals(path, model.mediaModel.cacheStatus.url);
        assertFalse(model.mediaModel.isVastEventSubscriberRequired());
    }

    @Test
    public void streamingNoMediaAndBadXml() throws Exception {
        // Streaming delivery is not downloaded.
        VastModel streaming = load(vast("<MediaFile delivery=\"streaming\" type=\"video/mp4\">"
                + "http://h.example/s.mp4</MediaFile>"));
        assertEquals(CacheStatus.Status.STREAMING, streaming.mediaModel.cacheStatus.status);

        // Without an mp4 there is no playable video.
        VastModel noMp4 = load(vast("<MediaFile delivery=\"progressive\" type=\"video/webm\">"
                + "http://h.example/a.webm</MediaFile>"));
        assertFalse(noMp4.hasVideo());

        try {
            // Input that is not XML must fail as an IOException.
            load("not a vast document");
            fail();
        } catch (IOException expected) {
        }
    }
}
