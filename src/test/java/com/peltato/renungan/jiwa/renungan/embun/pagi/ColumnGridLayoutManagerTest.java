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

    /** Lays out a grid made for 2 columns, returning its span count before and after layout. */
    private static int[] spanCounts(String qualifiers) {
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
        int before = layoutManager.getSpanCount();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return new int[] {before, layoutManager.getSpanCount()};
    }

    @Test
    public void columnsFitTheWidthOnceLaidOut() {
        // The worked example in calculateSpanCount: 1920 wide, reference 1080, 2 columns give 4.
        assertEquals(2, spanCounts("w1920dp-h1080dp-land-mdpi")[0]);
        assertEquals(4, spanCounts("w1920dp-h1080dp-land-mdpi")[1]);
        assertEquals(2, spanCounts("w1080dp-h1920dp-port-mdpi")[1]);
    }
}
