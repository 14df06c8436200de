/*
 * Builds a scrollable row of tab labels, one TextView per adapter page of a ViewPager, and keeps
 * the highlighted label in step with the pager. setViewPager reads the adapter, so the pager must
 * have one first. It rebuilds the row, routes label clicks to setCurrentItem and listens for page
 * changes. Both paths end in selectTab, which restyles every label and scrolls to the chosen one.
 */
package ru.melvivex.main.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The strip of tab titles above a ViewPager: one tab per page, titled by the adapter's
 * getPageTitle. A tap on a tab shows its page, and the tab of the page shown is selected and
 * drawn in the header colour, whether the page came by a tap or a swipe.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private static final int SELECTED_BACKGROUND = Color.rgb(0x00, 0x4D, 0x40);
    private static final int NORMAL_BACKGROUND = Color.rgb(0xE0, 0xE0, 0xE0);
    private static final int NORMAL_TEXT = Color.rgb(0x21, 0x21, 0x21);

    /**
     * Sole child of the scroll view; its child i is the tab of page i.
     */
    private final LinearLayout mTabStrip;
    private ViewPager mViewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the scroll view's width when the tabs together are narrower, so
        // the tab weights can spread them out.
        setFillViewport(true);
        mTabStrip = new LinearLayout(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setViewPager(ViewPager viewPager) {
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        PagerAdapter adapter = viewPager.getAdapter();
        // 12 dp in pixels, truncated by the cast: density 2.0 gives 24, while density 1.33 gives
        // 15.96 and so 15.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Weight 1 with wrapped width: each tab keeps its text width and any spare width is
            // split equally among the tabs.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // onPageSelected reports only later changes, so the page already shown is styled here.
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            TextView tab = (TextView) mTabStrip.getChildAt(i);
            boolean selected = i == position;
            tab.setSelected(selected);
            tab.setBackgroundColor(selected ? SELECTED_BACKGROUND : NORMAL_BACKGROUND);
            tab.setTextColor(selected ? Color.WHITE : NORMAL_TEXT);
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
        // getChildAt gives null for a position outside the strip, such as any position when the
        // adapter is empty, and then the scroll is skipped.
        View tab = mTabStrip.getChildAt(position);
        if (tab != null) {
            smoothScrollTo(tab.getLeft(), 0);
        }
    }
}
