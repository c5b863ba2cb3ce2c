/*
 * Shows the tutorial as swipeable pages of centered text, one per entry in a string-array
 * resource, in a ViewPager built in code rather than from a layout. Each page view is created when
 * the pager needs it and removed when it drops it. The start of the tutorial and each page shown
 * are reported to Mint, and each page is also reported to Google Analytics as its own screen
 * through the application's shared tracker.
 */
package com.calrevio.gmailwidget.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.analytics.GAHelper;
import com.calrevio.gmailwidget.analytics.MintHelper;
import com.calrevio.gmailwidget.app.AnalyticsApplication;

/**
 * A few pages on placing, configuring and using the widget, swiped through.
 */
public class TutorialActivity extends AppCompatActivity {

    /**
     * Set in onCreate before the first trackPage call, which uses it.
     */
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MintHelper.logEvent(MintHelper.Events.TUTORIAL_STARTED);
        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();

        final String[] pages = getResources().getStringArray(R.array.tutorial_pages);
        ViewPager pager = new ViewPager(this);
        // A view without an id does not save its state, so the pager needs one to come back on the
        // same page after the activity is recreated.
        pager.setId(R.id.tutorial_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page object is the TextView itself, so a view matches only its own object.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Built fresh each time the pager asks; destroyItem below takes it out of the
                // container again.
                TextView page = new TextView(TutorialActivity.this);
                page.setText(pages[position]);
                page.setGravity(Gravity.CENTER);
                // With no unit given, the size is in scaled pixels, so it follows the user's font
                // scale.
                page.setTextSize(20);
                int padding = getResources().getDimensionPixelSize(R.dimen.tutorial_padding);
                page.setPadding(padding, padding, padding, padding);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                trackPage(position);
            }
        });
        setContentView(pager);
        // The listener only fires on a change of page, so the first page is reported here by hand.
        trackPage(0);
    }

    private void trackPage(int position) {
        MintHelper.logEvent(MintHelper.Events.TUTORIAL_VIEW_PAGE);
        // Screen names count from 1: position 2 is reported as the TUTORIAL name followed by "3".
        GAHelper.trackScreenView(mTracker, GAHelper.Screens.TUTORIAL + (position + 1));
    }
}
