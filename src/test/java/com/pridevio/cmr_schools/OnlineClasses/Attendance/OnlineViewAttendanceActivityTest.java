/*
 * Checks the online attendance screen's start and its action bar. Right after create, the shimmer
 * placeholder is already running. Once the activity is fully shown, the bar has its title, the up
 * arrow and the ab_bg colour, and tapping the up arrow finishes the activity. The lifecycle is
 * stepped by hand instead of with setup() so that the shimmer can be checked before start and
 * resume run.
 */
package com.pridevio.cmr_schools.OnlineClasses.Attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.pridevio.cmr_schools.Launch;
import com.pridevio.cmr_schools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineViewAttendanceActivityTest {

    @Test
    public void opensWithItsBarAndShimmerAndTheUpArrowClosesIt() throws Exception {
        ActivityController<OnlineViewAttendanceActivity> opening = Robolectric.buildActivity(OnlineViewAttendanceActivity.class).create();
        assertTrue(((ShimmerFrameLayout) opening.get().findViewById(R.id.shimmerFrame)).isShimmerStarted());
        AppCompatActivity screen = opening.start().postCreate(null).resume().visible().get();
        ActionBar bar = screen.getSupportActionBar();
        assertEquals("Online Attendance", bar.getTitle());
        // Masking keeps only the up flag, so other display options do not affect the check.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        View container = screen.findViewById(androidx.appcompat.R.id.action_bar_container);
        Bitmap drawn = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888);
        container.draw(new Canvas(drawn));
        // The background is read from drawn pixels at x = width - 1 and y = 1, which needs the
        // native graphics mode that the class annotation turns on.
        assertEquals(screen.getColor(R.color.ab_bg), drawn.getPixel(container.getWidth() - 1, 1));

        Launch.step(screen, "click=home");
        assertTrue(screen.isFinishing());
    }
}
