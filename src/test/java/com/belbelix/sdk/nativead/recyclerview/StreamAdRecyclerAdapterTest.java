package com.belbelix.sdk.nativead.recyclerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbelix.sdk.AdTestServer;
import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.nativead.FullscreenNativeAdView;
import com.belbelix.sdk.nativead.ListNativeAdView;
import com.belbelix.sdk.nativead.NativeAdImpl;
import com.belbelix.sdk.nativead.NativeAdView;
import com.belbelix.sdk.nativead.R;
import com.belbelix.sdk.nativead.StreamTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StreamAdRecyclerAdapterTest {

    private AdTestServer server;
    private Activity activity;
    /**
     * A thread-safe list, so the callback can add events while the test thread polls it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new AdTestServer();
        StreamTestSupport.serve(server);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Rows are 100 px high, so the 1000 px test view shows ten of them. The count is mutable to
     * simulate content changes.
     */
    static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        int count = 30;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setHeight(100);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("row " + position);
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    /**
     * Idle, measure at 480×1000, then idle again. Posted notices run before the layout, and work
     * posted by the layout runs after it.
     */
    private static void layout(RecyclerView view) {
        shadowOf(Looper.getMainLooper()).idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void placesAdsInVisibleSlotsAndTranslatesContentChanges() {
        Rows rows = new Rows();
        // The ad loads before the adapter is attached, so it waits in the pool until a layout
        // reports visible slots.
        StreamAdRecyclerAdapter adapter = new StreamAdRecyclerAdapter.Builder().setAdapter(rows).setAdUnitId("feed")
                .setViewBuilder(ListNativeAdView.BUILDER).setStreamNativeAdCallback(StreamTestSupport.recorder(events))
                .build(activity);
        adapter.loadAd();
        AdTestServer.await(() -> events.contains("loaded"));
        assertTrue(server.received("/handshake"));

        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setAdapter(adapter);
        layout(recyclerView);
        // rows 0..9 are shown: the slot at 2 gets an ad, the one at 12 does not
        assertEquals(31, adapter.getItemCount());
        // Ad rows report negative view types. Content rows keep the wrapped adapter's type, which
        // is 0.
        assertTrue(adapter.getItemViewType(2) < 0);
        assertEquals(0, adapter.getItemViewType(3));
        // A second pass binds the ad row placed during the first.
        layout(recyclerView);
        View adView = recyclerView.getChildAt(2);
        assertTrue(adView instanceof NativeAdView);
        assertEquals("Feed ad", ((TextView) adView.findViewById(R.id.native_ad_title)).getText().toString());
        assertEquals("row 2", ((TextView) recyclerView.getChildAt(3)).getText().toString());

        // Scrolling to 10 brings slot 12 into view. With capacity max 2 a second ad fits, making
        // 30 + 2 = 32.
        recyclerView.scrollToPosition(10);
        layout(recyclerView);
        assertEquals(32, adapter.getItemCount());
        assertTrue(adapter.getItemViewType(12) < 0);

        // Records the notices the merged adapter forwards for content changes.
        List<String> notices = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notices.add("inserted " + positionStart + " " + itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notices.add("removed " + positionStart + " " + itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notices.add("moved " + fromPosition + " " + toPosition);
            }

            @Override
            public void onChanged() {
                notices.add("changed");
            }
        });
        // a row moved past no ad moves between its merged positions; past the ad at 2 the list refreshes
        rows.notifyItemMoved(5, 7);
        // Content 0 to 4 crosses the ad at merged 2, so it can't be one move and a "changed" is
        // sent instead.
        rows.notifyItemMoved(0, 4);
        rows.count = 32;
        // Content 5 is merged 6. Then 32 content rows plus 2 ads give 34.
        rows.notifyItemRangeInserted(5, 2);
        assertEquals(34, adapter.getItemCount());
        // the ad left past the end goes in the same notice as the content rows
        rows.count = 3;
        // Content 3..31 is merged 4..33. It removes 29 rows plus the ad at 12 in one notice of 30,
        // so 34 − 30 = 4: rows 0 and 1, the ad, row 2.
        rows.notifyItemRangeRemoved(3, 29);
        assertEquals(Arrays.asList("moved 6 8", "changed", "inserted 6 2", "removed 4 30"), notices);
        assertEquals(4, adapter.getItemCount());
        assertTrue(adapter.getItemViewType(2) < 0);
        adapter.destroy();
    }

    @Test
    public void failedSettingsLoadAndMissingParts() {
        // The unit id contains "fail", so the handshake gets a 500.
        StreamAdRecyclerAdapter adapter = new StreamAdRecyclerAdapter.Builder().setAdapter(new Rows())
                .setAdUnitId("feed-fail").setViewBuilder(ListNativeAdView.BUILDER)
                .setStreamNativeAdCallback(StreamTestSupport.recorder(events)).build(activity);
        adapter.loadAd();
        AdTestServer.await(() -> !events.isEmpty());
        assertEquals(Arrays.asList("load failed"), events);
        // A failed handshake stops loading before mediation is asked.
        assertFalse(server.received("/mediation"));

        // In turn: no adapter, no unit id, no view builder, and a fullscreen view builder that is
        // not fit for a feed.
        StreamAdRecyclerAdapter.Builder[] incomplete = {
                new StreamAdRecyclerAdapter.Builder().setAdUnitId("u").setViewBuilder(ListNativeAdView.BUILDER),
                new StreamAdRecyclerAdapter.Builder().setAdapter(new Rows()).setViewBuilder(ListNativeAdView.BUILDER),
                new StreamAdRecyclerAdapter.Builder().setAdapter(new Rows()).setAdUnitId("u"),
                new StreamAdRecyclerAdapter.Builder().setAdapter(new Rows()).setAdUnitId("u")
                        .setViewBuilder(FullscreenNativeAdView.BUILDER)};
        for (StreamAdRecyclerAdapter.Builder builder : incomplete) {
            try {
                builder.build(activity);
                // Reached only if build accepts the builder.
                fail();
            } catch (IllegalArgumentException expected) {
                // each missing or unfit part is refused
            }
        }
    }

    @Test
    public void evictsOldestAdsOutsideVisibleRange() throws Exception {
        // AdEvictor's limit: one ad per 6 MiB of heap, 5..50
        int limit = (int) Math.min(50, Math.max(5, Math.round(Runtime.getRuntime().maxMemory() / (6 * 1024 * 1024.0))));
        AdUnitStorage storage = AdUnitStorage.getInstance("evict", AdType.NATIVE);
        // First 0 and interval 1 make every merged position an ad slot.
        storage.setHandshake(new JSONObject("{\"inFeed\":{\"first\":0,\"interval\":1}}"));
        // Exactly limit + 4 ads, enough to fill slots 0..limit+3.
        PlacedAds placedAds = new PlacedAds(StreamTestSupport.sourceWithAds(activity, limit + 4), new AdPositions(storage));
        placedAds.updateCount(100);
        // Places ads at 0..3.
        placedAds.getDiffOperations(new VisibleRange(0, 3));
        NativeAdImpl oldest = placedAds.getAd(0);
        // Advancing the clock a second makes the ads at 0..3 strictly older than the next batch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Places limit more ads at 4..limit+3, giving 100 content rows plus limit + 4 ads.
        placedAds.getDiffOperations(new VisibleRange(4, limit + 3));
        assertEquals(100 + limit + 4, placedAds.totalCount());

        // limit + 3 ads are off screen: the 3 oldest of them go, the oldest one on screen stays
        List<DiffOperation> operations = placedAds.getDiffOperations(new VisibleRange(0, 0));
        assertNotNull(oldest);
        assertSame(oldest, placedAds.getAd(0));
        assertFalse(placedAds.isAdPosition(1) || placedAds.isAdPosition(2) || placedAds.isAdPosition(3));
        assertTrue(placedAds.isAdPosition(4) && placedAds.isAdPosition(limit + 3));
        // Example: with limit 50, the total goes from 154 to 151.
        assertEquals(100 + limit + 1, placedAds.totalCount());
        assertTrue(operations.get(0) instanceof DiffOperation.RemoveOperation);
    }
}
