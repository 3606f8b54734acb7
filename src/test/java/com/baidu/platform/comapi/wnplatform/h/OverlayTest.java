/*
 * Robolectric tests with native graphics. They pass an activity and parallel x, y and kind arrays
 * to calls, then check the MarkerOptions that getAllItem returns: positions, icon size and icon
 * pixels. The second test sets a label mode before each call and compares every icon with a bitmap
 * that drawn renders from the city layout.
 */
package com.baidu.platform.comapi.wnplatform.h;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.autobro.xxc.R;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.platform.comapi.wnplatform.a_2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Real drawing (native graphics), so that a marker's icon shows what was drawn on it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest {
    private Activity activity;

    @Before
    public void makeActivity() {
        // A fresh activity per test supplies the context and layout inflater that the calls and
        // drawn need.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void routeGuideMarkersGoAtEachPointWithAKnownKind() {
        a.b().a(activity, new int[]{116, 117, 118}, new int[]{39, 40, 41}, new int[]{0, 1, 3});
        List<MarkerOptions> markers = a.b().getAllItem();
        // Three points go in but two markers are expected; since the first two positions are
        // checked in order, the point of kind 3 is expected to give none.
        assertEquals(2, markers.size());
        for (int i = 0; i < 2; i++) {
            // Latitude comes from the second array and longitude from the first, compared exactly
            // with delta 0.
            assertEquals(39 + i, markers.get(i).getPosition().latitude, 0);
            assertEquals(116 + i, markers.get(i).getPosition().longitude, 0);
            Bitmap icon = markers.get(i).getIcon().getBitmap();
            assertEquals(32, icon.getWidth());
            assertEquals(64, icon.getHeight());
        }
        Bitmap front = markers.get(0).getIcon().getBitmap();
        assertFalse("each kind has its own icons", front.sameAs(markers.get(1).getIcon().getBitmap()));
        // The pixels at (16,24) and (16,40) must differ, and the lower one must not be transparent
        // 0, so the icon is expected to have two distinct halves.
        assertTrue("up icon above, down icon below", front.getPixel(16, 24) != front.getPixel(16, 40) && front.getPixel(16, 40) != 0);

        // A later call with one point must leave exactly one marker, so earlier markers are not
        // kept.
        a.b().a(activity, new int[]{120}, new int[]{30}, new int[]{2});
        assertEquals(1, a.b().getAllItem().size());
    }

    @Test
    public void cityMarkersAreLabelledWithTheirIndexInModeTwoElseWithTheWayPointSign() {
        int[] x = {116, 117, 118};
        int[] y = {39, 40, 41};
        // The label mode is set before the call; with mode 2 each icon must match the layout drawn
        // with its 1-based index.
        a_2.a().setLabelMode(2);
        c.b().a(activity, x, y, new int[]{1, 2, 3});
        List<MarkerOptions> markers = c.b().getAllItem();
        assertEquals(3, markers.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(y[i], markers.get(i).getPosition().latitude, 0);
            assertTrue("labelled " + (i + 1), markers.get(i).getIcon().getBitmap().sameAs(drawn(String.valueOf(i + 1))));
        }
        // Guards against sameAs passing for any label: the first icon must not match the one drawn
        // with "2".
        assertFalse(markers.get(0).getIcon().getBitmap().sameAs(drawn("2")));

        // With mode 0 every marker must carry the same fixed sign label, whatever its index.
        a_2.a().setLabelMode(0);
        c.b().a(activity, x, y, new int[]{1, 2, 3});
        assertEquals(3, c.b().getAllItem().size());
        for (MarkerOptions marker : c.b().getAllItem()) {
            assertTrue(marker.getIcon().getBitmap().sameAs(drawn("途")));
        }
    }

    /** The city layout drawn with this label. */
    private Bitmap drawn(String label) {
        View view = activity.getLayoutInflater().inflate(R.layout.mo_ui_action_selector_citys, null);
        ((TextView) view.findViewById(R.id.city_index)).setText(label);
        // UNSPECIFIED specs let the layout take its natural size, which becomes the bitmap's size.
        // sameAs also compares dimensions, so a match needs the same size.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
