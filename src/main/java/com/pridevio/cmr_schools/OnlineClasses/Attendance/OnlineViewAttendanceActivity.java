/*
 * Builds the online attendance screen: it styles the action bar with a back arrow, looks up the
 * list and shimmer views, then starts the shimmer loading animation. The shimmer field is set in
 * initViews, so onCreate has to call initViews before starting the shimmer. Tapping the action
 * bar's up button acts as a back press.
 */
package com.pridevio.cmr_schools.OnlineClasses.Attendance;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.pridevio.cmr_schools.R;

public class OnlineViewAttendanceActivity extends AppCompatActivity {

    /**
     * Null until initViews assigns it from the layout.
     */
    private ShimmerFrameLayout shimmerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_attendance);

        // Updating ActionBar.

        ActionBar actionBar = getSupportActionBar();

        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.ab_bg)));
        actionBar.setTitle("Online Attendance");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        actionBar.setDisplayShowTitleEnabled(true);
        // Replaces the default up arrow with the app's own left-arrow drawable.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_left_arrow);
        actionBar.setHomeButtonEnabled(true);

        // End ActionBar.

        initViews();

        shimmerLayout.startShimmer();
    }

    private void initViews() {
        RecyclerView rvAttendanceOnline = findViewById(R.id.rvAttendanceOnline);
        shimmerLayout = findViewById(R.id.shimmerFrame);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up button reports android.R.id.home. After the back press, the item still goes on to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
