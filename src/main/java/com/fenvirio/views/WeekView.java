package com.fenvirio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.fenvirio.db.DaySummary;

import app.helper.ViewUtils;
import app.helper.WeekDates;

/**
 * The strip of one week's day tabs above the day pager: tab i is the day at day index
 * startDayIndex + i. Once bound with setViewPager it marks the pager's current day with the
 * indicator, passes the pager's page changes on to its listener, and a tapped day moves the pager
 * there.
 */
public class WeekView extends LinearLayout {

    private static final int DAYS_PER_WEEK = 7;

    private int[] indicatorColors = new int[0];
    private boolean distributeEvenly;
    private int startDayIndex;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorThickness;

    public WeekView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        indicatorThickness = ViewUtils.dpToPx(context, 3);
    }

    public void setSelectedIndicatorColors(int... colors) {
        indicatorColors = colors;
        invalidate();
    }

    /**
     * Even spread gives every tab the same share of the width; otherwise each tab is as wide as
     * its text.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setLayoutParams(tabLayoutParams());
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setStartDayIndex(int startDayIndex) {
        this.startDayIndex = startDayIndex;
        removeAllViews();
        for (int i = 0; i < DAYS_PER_WEEK; i++) {
            final int dayIndex = startDayIndex + i;
            DayTabView tab = new DayTabView(getContext(), WeekDates.dayAt(dayIndex));
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager != null) {
                        viewPager.setCurrentItem(dayIndex);
                    }
                }
            });
            addView(tab, tabLayoutParams());
        }
        refresh();
    }

    /**
     * Only one week is bound at a time: binding takes over the pager's page change listener.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.setOnPageChangeListener(new PageListener());
        refresh();
    }

    /**
     * Marks the tab of the pager's current day, or none when that day is in another week.
     */
    public void refresh() {
        int selected = selectedTab();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == selected);
        }
        invalidate();
    }

    /**
     * The summary is of this week, its rows in the order of the tabs.
     */
    public void showHoursTotal(DaySummary summary) {
        for (int i = 0; i < getChildCount(); i++) {
            ((DayTabView) getChildAt(i)).setTotalHoursText(summary.getRow(i).getFormattedHours());
        }
    }

    private int selectedTab() {
        if (viewPager == null) {
            return -1;
        }
        int tab = viewPager.getCurrentItem() - startDayIndex;
        return tab >= 0 && tab < getChildCount() ? tab : -1;
    }

    private LayoutParams tabLayoutParams() {
        return distributeEvenly ? new LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
                : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int selected = selectedTab();
        if (selected >= 0 && indicatorColors.length > 0) {
            View tab = getChildAt(selected);
            indicatorPaint.setColor(indicatorColors[selected % indicatorColors.length]);
            canvas.drawRect(tab.getLeft(), getHeight() - indicatorThickness, tab.getRight(), getHeight(), indicatorPaint);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            refresh();
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }
}
