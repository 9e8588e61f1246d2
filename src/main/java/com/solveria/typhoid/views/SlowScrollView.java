/*
 * Scrolls a ScrollView to a target over a chosen duration by driving the platform's own scroller,
 * which init reads from ScrollView's private mScroller field by reflection. customSmoothScrollBy
 * clamps the requested offset to the content bounds and starts that scroller. It falls back to the
 * stock smoothScrollBy when the field could not be read. The top and bottom helpers only compute
 * an offset and delegate.
 */
package com.solveria.typhoid.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;
import android.widget.ScrollView;

import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Util;

import java.lang.reflect.Field;

/**
 * ScrollView that "slow scrolls" to a specific point.
 *
 */
public class SlowScrollView extends ScrollView {
    private static final String TAG = Util.getLogTag(SlowScrollView.class);

    private static final int DEFAULT_SCROLL_TIME = 1000; // milliseconds.

    /**
     * Null when the reflection in init failed; customSmoothScrollBy checks it before each use.
     */
    private OverScroller mOverScroller;

    public SlowScrollView(Context context) {
        super(context);
        init();
    }

    @SuppressWarnings("unchecked")
    private void init() {
        try {
            Class parentOfMine = getClass();

            // Walks up from the runtime class, so a subclass of this view still reaches ScrollView
            // itself, the only class where getDeclaredField can find the field.
            do {
                parentOfMine = parentOfMine.getSuperclass();
            } while (!parentOfMine.getName().equals("android.widget.ScrollView"));
            OKLog.i(TAG, "class: " + parentOfMine.getName());
            Field field = parentOfMine.getDeclaredField("mScroller");
            field.setAccessible(true);
            mOverScroller = (OverScroller) field.get(this);

        } catch (Exception exception) {
            Util.logException(TAG, exception);
        }
    }

    public SlowScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SlowScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("NewApi")
    public void customSmoothScrollBy(int dx, int dy, int duration) {
        if (mOverScroller == null) {
            smoothScrollBy(dx, dy);
            return;
        }

        if (getChildCount() == 0) return;

        int width = getWidth() - getPaddingRight() - getPaddingLeft();
        int right = getChildAt(0).getWidth();
        int maxX = Math.max(0, right - width);
        int scrollX = getScrollX();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int bottom = getChildAt(0).getBottom();
        int maxY = Math.max(0, bottom - height);
        int scrollY = getScrollY();

        // Clamps the target into 0..maxY and turns it back into an offset: scrollY 100, dy -300
        // and maxY 500 give target 0 and dy -100.
        dx = Math.max(0, Math.min(scrollX + dx, maxX)) - scrollX;
        dy = Math.max(0, Math.min(scrollY + dy, maxY)) - scrollY;

        mOverScroller.startScroll(scrollX, scrollY, dx, dy, duration);
        // Requests a redraw so the scroll view's per-frame scroll step picks up the newly started
        // scroller.
        invalidate();
    }

    public void customScrollToBottom() {
        customScrollToBottom(DEFAULT_SCROLL_TIME);
    }

    public void customScrollToBottom(int duration) {
        if (getChildCount() == 0) return;
        // Child bottom minus scrollY overshoots by the viewport height, and the clamp trims it:
        // bottom 2000, height 800 and scrollY 300 give dy 1700, cut to 900.
        customSmoothScrollBy(0, getChildAt(0).getBottom() - getScrollY(), duration);
    }

    public void customScrollToTop() {
        customScrollToTop(DEFAULT_SCROLL_TIME);
    }

    public void customScrollToTop(int duration) {
        customSmoothScrollBy(0, 0 - getScrollY(), duration);
    }

    public void disableTouchScroll() {
        // Returning true consumes every touch before ScrollView sees it, so drags no longer scroll
        // but the custom scroll calls still move the view.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }
}
