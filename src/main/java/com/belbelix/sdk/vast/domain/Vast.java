package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Xml;

import com.belbelix.sdk.vast.util.VASTLog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The first InLine ad of a VAST document: its impression and error urls, and the media files,
 * tracking events and icons of its Linear creative, and its companions.
 */
public class Vast {

    @NonNull
    public final List<String> impressionUrls;
    @NonNull
    public final List<String> errorUrls;
    @NonNull
    public final List<MediaFile> mediaFiles;
    /**
     * Tracking urls of the Linear creative by event name (start, complete, ...).
     */
    @NonNull
    public final Map<String, List<String>> trackingEvents;
    @NonNull
    public final List<Resource> icons;
    @NonNull
    public final List<Resource> companions;

    private Vast(@NonNull final List<String> impressionUrls, @NonNull final List<String> errorUrls,
            @NonNull final List<MediaFile> mediaFiles,
            @NonNull final Map<String, List<String>> trackingEvents,
            @NonNull final List<Resource> icons, @NonNull final List<Resource> companions) {
        this.impressionUrls = Collections.unmodifiableList(impressionUrls);
        this.errorUrls = Collections.unmodifiableList(errorUrls);
        this.mediaFiles = Collections.unmodifiableList(mediaFiles);
        this.trackingEvents = Collections.unmodifiableMap(trackingEvents);
        this.icons = Collections.unmodifiableList(icons);
        this.companions = Collections.unmodifiableList(companions);
    }

    /**
     * A MediaFile of the Linear creative.
     */
    public static class MediaFile {
        @NonNull
        public final String url;
        @Nullable
        public final String type;
        @Nullable
        public final String delivery;
        public final int width;
        public final int height;

        MediaFile(@NonNull final String url, @Nullable final String type,
                @Nullable final String delivery, final int width, final int height) {
            this.url = url;
            this.type = type;
            this.delivery = delivery;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * An icon or companion given by a static image resource.
     */
    public static class Resource {
        @NonNull
        public final String url;
        public final int width;
        public final int height;

        Resource(@NonNull final String url, final int width, final int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Parses a VAST document.
     *
     * @return the first InLine ad (empty when there is none), or null when the xml is not VAST
     */
    @Nullable
    public static Vast process(@NonNull final String xml) {
        try {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            // nextTag skips leading whitespace. Any root other than VAST gives null, while a VAST
            // root without an InLine ad gives an empty result.
            if (parser.nextTag() != XmlPullParser.START_TAG || !"VAST".equals(parser.getName())) {
                return null;
            }
            // The reader starts at the VAST start tag already reached, so that tag is on its path.
            return new Reader().read(parser);
        } catch (XmlPullParserException | IOException e) {
            VASTLog.e("Failed to parse VAST: " + e.getMessage());
            return null;
        }
    }

    /**
     * Single-use. Its lists become the fields of the returned Vast.
     */
    private static final class Reader {

        private final List<String> impressionUrls = new ArrayList<>();
        private final List<String> errorUrls = new ArrayList<>();
        private final List<MediaFile> mediaFiles = new ArrayList<>();
        private final Map<String, List<String>> trackingEvents = new HashMap<>();
        private final List<Resource> icons = new ArrayList<>();
        private final List<Resource> companions = new ArrayList<>();

        /**
         * path and attributes are parallel stacks with one entry per open element, so index i of
         * both refers to the same element.
         */
        private final List<String> path = new ArrayList<>();
        /**
         * Holds the text of the innermost element since its start tag or its last child's end tag.
         */
        private final StringBuilder text = new StringBuilder();
        private final List<Map<String, String>> attributes = new ArrayList<>();

        @NonNull
        Vast read(@NonNull final XmlPullParser parser) throws XmlPullParserException, IOException {
            // Once the first InLine closes, later InLine ads are ignored. Elements outside any
            // InLine are never collected.
            boolean inLineRead = false;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    path.add(parser.getName());
                    final Map<String, String> attrs = new HashMap<>();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    attributes.add(attrs);
                    // Reset on every start tag, so a parent keeps only the text after its last
                    // child. Leaf elements such as Impression keep all of theirs.
                    text.setLength(0);
                } else if (event == XmlPullParser.TEXT) {
                    // A value can arrive as several text events, CDATA sections included, so they
                    // are appended.
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    final String name = parser.getName();
                    // Handled before the pop, so the ending element is still the last entry of
                    // path and attributes. The InLine end tag itself also passes this check.
                    if (!inLineRead && path.contains("InLine")) {
                        onEnd(name, text.toString().trim(), attributes.get(attributes.size() - 1));
                    }
                    if ("InLine".equals(name)) {
                        inLineRead = true;
                    }
                    path.remove(path.size() - 1);
                    attributes.remove(attributes.size() - 1);
                    text.setLength(0);
                }
                event = parser.next();
            }
            // Returned even when no InLine was found, with every list empty.
            return new Vast(impressionUrls, errorUrls, mediaFiles, trackingEvents, icons, companions);
        }

        private void onEnd(@NonNull final String name, @NonNull final String value,
                @NonNull final Map<String, String> attrs) {
            // The last path entry is the element itself, so its parent sits one below. It is empty
            // only at the root.
            final String parent = path.size() > 1 ? path.get(path.size() - 2) : "";
            // Impression and Error count only directly under InLine. Empty values are skipped
            // everywhere.
            if ("Impression".equals(name) && "InLine".equals(parent) && !TextUtils.isEmpty(value)) {
                impressionUrls.add(value);
            } else if ("Error".equals(name) && "InLine".equals(parent) && !TextUtils.isEmpty(value)) {
                errorUrls.add(value);
            } else if ("MediaFile".equals(name) && path.contains("Linear") && !TextUtils.isEmpty(value)) {
                mediaFiles.add(new MediaFile(value, attrs.get("type"), attrs.get("delivery"),
                        toInt(attrs.get("width")), toInt(attrs.get("height"))));
            } else if ("Tracking".equals(name) && "TrackingEvents".equals(parent)
                    && "Linear".equals(path.get(path.size() - 3)) && !TextUtils.isEmpty(value)
                    && attrs.get("event") != null) {
                final String eventName = attrs.get("event");
                // Urls of the same event accumulate in document order.
                List<String> urls = trackingEvents.get(eventName);
                if (urls == null) {
                    urls = new ArrayList<>();
                    trackingEvents.put(eventName, urls);
                }
                urls.add(value);
            } else if ("StaticResource".equals(name) && !TextUtils.isEmpty(value)) {
                // Width and height come from the enclosing Icon or Companion, one level up, not
                // from StaticResource itself.
                final Map<String, String> owner = attributes.get(attributes.size() - 2);
                final Resource resource = new Resource(value,
                        toInt(owner.get("width")), toInt(owner.get("height")));
                // Static resources under any other parent are ignored.
                if ("Icon".equals(parent)) {
                    icons.add(resource);
                } else if ("Companion".equals(parent)) {
                    companions.add(resource);
                }
            }
        }

        /**
         * Trims before parsing, so "480 " gives 480. A missing or non-numeric value such as "100%"
         * gives 0.
         */
        private static int toInt(@Nullable final String value) {
            try {
                return value == null ? 0 : Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }
}
