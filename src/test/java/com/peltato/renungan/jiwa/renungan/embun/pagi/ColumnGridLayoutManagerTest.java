/*
 * Checks that ColumnGridLayoutManager, built for 2 columns, changes its span count to fit the
 * screen width once layout runs. spanCounts sets Robolectric screen qualifiers, attaches a
 * RecyclerView with eight blank items, and reads the span count before the main looper is idled,
 * after it, and after the view is detached and attached again. The test compares a wide landscape
 * screen with a portrait one.
 */
package com.peltato.renungan.jiwa.renungan.embun.pagi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Lays out a grid made for 2 columns: its span count before and after layout, and after it is
     * attached again.
     */
    private static int[] spanCounts(String qualifiers) {
        // Qualifiers must be set before the activity is created, so its resources and display
        // metrics use this screen size.
        RuntimeEnvironment.setQualifiers(qualifiers);
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(layoutManager);
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}

            @Override
            public int getItemCount() {
                return 8;
            }
        });
        activity.setContentView(view);
        // Layout is still pending here, so this read shows the constructor's 2.
        int before = layoutManager.getSpanCount();
        // Idling the main looper runs the queued measure and layout passes, where the span count
        // is recalculated.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        int after = layoutManager.getSpanCount();
        // Swapping in a plain View detaches the RecyclerView, so the next setContentView attaches
        // it again and lays it out afresh.
        activity.setContentView(new View(activity));
        activity.setContentView(view);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return new int[] {before, after, layoutManager.getSpanCount()};
    }

    @Test
    public void columnsFitTheWidthOnceLaidOut() {
        // The worked example in calculateSpanCount: 1920 wide, reference 1080, 2 columns give 4.
        int[] wide = spanCounts("w1920dp-h1080dp-land-mdpi");
        assertEquals(2, wide[0]);
        assertEquals(4, wide[1]);
        // Attached again, the search starts from 2 columns once more, not from 4.
        assertEquals(4, wide[2]);
        // At 1080 wide the width equals the reference, so 2 columns stay 2.
        assertEquals(2, spanCounts("w1080dp-h1920dp-port-mdpi")[1]);
    }
}
