/*
 * Robolectric tests for three custom views: an open/close button, an entrance button and a time
 * range seek bar. Each test builds a host activity and fixes the view's size through the show
 * helper. It then drives the view only through its public calls and asserts the resulting state.
 * The button test also advances the main looper clock so that delayed work can finish between
 * taps.
 */
package com.pelrario.customcontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.pelrario.customcontrols.Button.OpenCloseButton;
import com.pelrario.customcontrols.Button.OpenEntranceButton;
import com.pelrario.customcontrols.SeekBar.TimeRangeSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomControlsTest {

    /**
     * Attaches the view as activity content 200 px tall. It then measures and lays it out with
     * exact specs, so the sizes are final before any assertion, and returns the same view.
     */
    private static <T extends View> T show(T view, int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(view, new FrameLayout.LayoutParams(width, 200));
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, 200);
        return view;
    }

    @Test
    public void openCloseButtonInflatesItsPinnedLayoutAndToggles() {
        // The context activity is never set up; show places the button in a second, set-up
        // activity.
        OpenCloseButton button = show(new OpenCloseButton(Robolectric.buildActivity(Activity.class).get(), null), 200);
        assertNotNull(button.findViewById(ControlIds.ViewIds.view_area));
        assertNotNull(button.findViewById(ControlIds.ViewIds.image_key_base));
        // A one-element array lets the lambda bump a counter, since captured locals must be
        // effectively final.
        final int[] toggles = {0};
        button.setListner(() -> toggles[0]++);

        assertTrue(button.getIsLocked());
        button.performClick();
        assertEquals(1, toggles[0]);
        assertFalse(button.getIsLocked());
        // A second tap while the animation runs is ignored.
        button.performClick();
        assertFalse(button.getIsLocked());
        // Advances the paused main looper by 3 seconds, running the delayed tasks queued by the
        // first tap so the next tap counts.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        button.performClick();
        assertTrue(button.getIsLocked());
        assertEquals(2, toggles[0]);
    }

    @Test
    public void openEntranceButtonDrawsItsOutlineAroundTheImageWhereverItStands() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OpenEntranceButton button = new OpenEntranceButton(activity, null);
        FrameLayout parent = new FrameLayout(activity);
        // A 400 px wide child with right gravity in a 1000 px wide parent is laid out at x 600 to
        // 1000.
        parent.addView(button, new FrameLayout.LayoutParams(400, 200, Gravity.RIGHT));
        show(parent, 1000);
        button.setLeftWidthRatio(1);
        RectF bounds = new RectF();
        // The private path is read by reflection; computeBounds with exact true gives the tight
        // left edge.
        ReflectionHelpers.<Path>getField(button, "leftPath").computeBounds(bounds, true);
        // Expects the outline to start 100 px left of the image, within 1 px, while the button
        // sits away from its parent's origin.
        assertEquals(button.findViewById(R.id.image_open_entrance_button).getLeft() - 100, bounds.left, 1);
    }

    @Test
    public void timeRangeSeekBarKeepsItsThumbsApartAndIgnoresBadTimes() {
        TimeRangeSeekBar bar = show(new TimeRangeSeekBar(Robolectric.buildActivity(Activity.class).get()), 1000);
        bar.setMaxTime(18, 0);
        bar.setMinTime(9, 30);
        assertEquals("09:30", bar.getMinThumbTimeString());
        assertEquals("18:00", bar.getMaxThumbTimeString());
        // 9 h is 32,400,000 ms and 30 min is 1,800,000 ms, giving 34,200,000.
        assertEquals(9 * 3600000L + 1800000L, bar.getMinThumbTimeDate().getTime());
        // A later layout pass, here one that moves the bar down, keeps the range.
        bar.layout(0, 10, 1000, 210);
        assertEquals("09:30", bar.getMinThumbTimeString());
        assertEquals("18:00", bar.getMaxThumbTimeString());

        // Hour 25 is out of range, so the earlier minimum must survive.
        bar.setMinTime(25, 0);
        assertEquals("09:30", bar.getMinThumbTimeString());
        // Pulling the max thumb below the min thumb pushes the min thumb aside.
        bar.setMaxTime(9, 0);
        // Only strict ordering is checked, not the exact times either thumb lands on.
        assertTrue(bar.getMinThumbValue() < bar.getMaxThumbValue());
    }
}
