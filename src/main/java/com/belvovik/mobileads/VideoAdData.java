package com.belvovik.mobileads;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * A video ad read from its VAST tag: the click-through link and, in the tag's extensions, an
 * optional reward:
 * {@code <Extension type="reward"><Reward enabled="true" amount="10" type="coins" image="url"/></Extension>}.
 */
public class VideoAdData extends AdData {

    public static final Parcelable.Creator<VideoAdData> CREATOR = new Parcelable.Creator<VideoAdData>() {
        @Override
        public VideoAdData createFromParcel(Parcel in) {
            final String clickThroughUrl = in.readString();
            // A 0 or 1 flag says whether a reward follows. The four reward fields are read in the
            // order writeToParcel writes them: enabled, amount, type, image url.
            final RewardConfig rewardConfig = in.readInt() == 0 ? null
                    : new RewardConfig(in.readInt() != 0, in.readInt(), in.readString(), in.readString());
            return new VideoAdData(clickThroughUrl, rewardConfig);
        }

        @Override
        public VideoAdData[] newArray(int size) {
            return new VideoAdData[size];
        }
    };

    /**
     * The reward a video gives when it is played to the end.
     */
    public static final class RewardConfig {
        final boolean enabled;
        private final int amount;
        @Nullable
        final String type;
        @Nullable
        final String imageUrl;

        RewardConfig(boolean enabled, int amount, @Nullable String type, @Nullable String imageUrl) {
            this.enabled = enabled;
            this.amount = amount;
            this.type = type;
            this.imageUrl = imageUrl;
        }

        public int getAmount() {
            return amount;
        }
    }

    @Nullable
    final String clickThroughUrl;

    @Nullable
    final RewardConfig rewardConfig;

    VideoAdData(@Nullable String clickThroughUrl, @Nullable RewardConfig rewardConfig) {
        this.clickThroughUrl = clickThroughUrl;
        this.rewardConfig = rewardConfig;
    }

    /**
     * Reads a VAST tag.
     *
     * @param xml the VAST XML
     * @return the video ad it describes
     * @throws XmlPullParserException if the XML is malformed
     * @throws IOException if the XML can't be read
     */
    @NonNull
    public static VideoAdData parse(@NonNull String xml) throws XmlPullParserException, IOException {
        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        String clickThroughUrl = null;
        RewardConfig rewardConfig = null;
        // Every start tag is checked wherever it sits in the document. When a tag appears more
        // than once, the last one wins.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if ("ClickThrough".equals(name)) {
                // nextText leaves the parser on the closing tag, so the loop's next() continues
                // after the element. trim drops the whitespace and line breaks around the link.
                clickThroughUrl = parser.nextText().trim();
            } else if ("Reward".equals(name)) {
                // enabled must be exactly "true"; any other value, or none, reads as false. A
                // missing amount becomes 0, and amount=" 10 " reads as 10.
                final String amount = parser.getAttributeValue(null, "amount");
                try {
                    rewardConfig = new RewardConfig(
                            "true".equals(parser.getAttributeValue(null, "enabled")),
                            amount == null ? 0 : Integer.parseInt(amount.trim()),
                            parser.getAttributeValue(null, "type"),
                            parser.getAttributeValue(null, "image"));
                } catch (NumberFormatException e) {
                    // An amount that is not an int, such as "ten" or "3000000000", fails the whole
                    // tag rather than dropping only the reward.
                    throw new XmlPullParserException("Bad reward amount: " + amount);
                }
            }
        }
        return new VideoAdData(clickThroughUrl, rewardConfig);
    }

    /**
     * True for any Reward element, even one with enabled="false". VideoAdView checks enabled
     * before granting the reward.
     */
    public boolean isRewardable() {
        return rewardConfig != null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(clickThroughUrl);
        // The presence flag comes before the fields; createFromParcel reads the fields only when
        // it is 1.
        dest.writeInt(rewardConfig == null ? 0 : 1);
        if (rewardConfig != null) {
            dest.writeInt(rewardConfig.enabled ? 1 : 0);
            dest.writeInt(rewardConfig.amount);
            dest.writeString(rewardConfig.type);
            dest.writeString(rewardConfig.imageUrl);
        }
    }
}
