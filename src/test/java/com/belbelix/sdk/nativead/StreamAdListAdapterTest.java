package com.belbelix.sdk.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelix.sdk.AdTestServer;
import com.belbelix.sdk.mediation.StandaloneVisibilityChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StreamAdListAdapterTest {

    private AdTestServer server;
    private Activity activity;
    /**
     * A thread-safe list, so the callback can add events while the test thread reads them without
     * locking.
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
     * Idling before measuring runs posted work, such as data-change notices. Idling after runs
     * work that the layout posts. At 1000 px tall with 100 px rows, exactly rows 0..9 fit.
     */
    private static void layout(ListView view) {
        shadowOf(Looper.getMainLooper()).idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The wrapped adapter reads this field on every call. Changing it and then calling
     * notifyDataSetChanged makes the content shrink or grow.
     */
    private int rowCount = 30;

    private final BaseAdapter rows = new BaseAdapter() {
        @Override
        public int getCount() {
            return rowCount;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every call builds a new row of fixed 100 px height, so how many rows are visible
            // depends only on the list height.
            TextView view = new TextView(parent.getContext());
            view.setHeight(100);
            view.setText("row " + position);
            return view;
        }
    };

    @Test
    public void placesAdsInVisibleSlotsOfListView() {
        // a pool of one ad
        server.on("/handshake", body -> "{\"inFeed\":{\"capacity\":{\"min\":1,\"max\":1},\"first\":2,\"interval\":10}}");
        // With capacity min and max of 1, the pool never holds more than one ad. Slots start at 2
        // and repeat every 10: 2, 12, 22.
        StreamAdListAdapter adapter = new StreamAdListAdapter(activity, rows, "list", ListNativeAdView.BUILDER,
                StreamTestSupport.recorder(events));
        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        // The adapter learns the visible rows from scroll callbacks, and only slots in that range
        // get an ad.
        listView.setOnScrollListener(adapter);
        // The list is laid out before loading so the adapter already sees rows 0..9 when the ad
        // arrives.
        layout(listView);
        adapter.loadAd();
        // The count goes from 30 to 31 once the single ad is placed.
        AdTestServer.await(() -> adapter.getCount() > 30);
        // Laid out again so the inserted ad row gets a child view.
        layout(listView);

        // rows 0..9 are shown: the slot at 2 gets an ad, the one at 12 does not
        assertEquals(31, adapter.getCount());
        View adView = listView.getChildAt(2);
        assertTrue(adView instanceof NativeAdView);
        assertEquals("Feed ad", ((TextView) adView.findViewById(R.id.native_ad_title)).getText().toString());
        // The ad at 2 shifts the content down by one, so child 3 shows content row 2.
        assertEquals("row 2", ((TextView) listView.getChildAt(3)).getText().toString());
        // Merged position 12 is content row 11 because one ad precedes it. The slot stays empty
        // because the pool's only ad is in use.
        assertEquals("row 11", ((TextView) adapter.getView(12, null, listView)).getText().toString());

        // the rows shrink past the ad and grow again: the pool's ad comes back and still opens its page
        rowCount = 1;
        rows.notifyDataSetChanged();
        layout(listView);
        // With one content row, the slot at 2 is past the end and is left out of the count.
        assertEquals(1, adapter.getCount());
        rowCount = 30;
        rows.notifyDataSetChanged();
        layout(listView);
        // A second pass is needed before the returned ad's view sits at child 2 for the click.
        layout(listView);
        listView.getChildAt(2).findViewById(R.id.native_ad_title).performClick();
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("https://shop.example/app", opened.getDataString());
        adapter.destroy();
    }

    @Test
    public void keepsTheAdPlacedBeforeTheSourceRunsOut() {
        // A 204 for every ad request means the source cannot refill. Only the two seeded entries
        // exist.
        server.on("/ad", body -> 204);
        StreamAdSource source = StreamAdSource.getInstance(activity, "list-short");
        // a fresh ad, then one whose time is up
        for (long ttlMillis : new long[]{600000, 0}) {
            // The first entry lives 600000 ms (10 minutes). The second has 0 ms, so it has expired
            // by the time it is asked for.
            source.entries.add(new StreamAdSource.Entry(new NativeAdImpl(activity, "list-short", null, null,
                    new StandaloneVisibilityChecker(), null, false), ttlMillis));
        }
        StreamAdListAdapter adapter = new StreamAdListAdapter(activity, rows, "list-short", ListNativeAdView.BUILDER,
                StreamTestSupport.recorder(events));
        // rows 0..24 are shown: the slot at 2 gets the fresh ad, the source has none left for 12
        adapter.onScroll(null, 0, 25, 30);
        shadowOf(Looper.getMainLooper()).idle();
        adapter.loadAd();
        AdTestServer.await(() -> adapter.getCount() > 30);
        assertEquals(31, adapter.getCount());
        // The fresh entry fills slot 2. The expired one is not used for 12, so the count stays 31.
        assertTrue(adapter.isPlacedPosition(2));
        adapter.destroy();
    }
}
