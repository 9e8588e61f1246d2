/*
 * Keeps the RoomFragment's stage page dots in line with the pager. During a swipe the dots follow
 * the fractional position, but at most once per 200 ms unless the offset is exactly zero. A page
 * selection updates them at once; mLastScrollUpdate holds the time of the last scroll-driven
 * update.
 */
package com.solveria.typhoid.fragment;

import android.support.v4.view.ViewPager;

import com.solveria.typhoid.Util;

class RoomFragmentStagePageChangeListener implements ViewPager.OnPageChangeListener {

    private static final int SCROLL_UPDATE_FREQ_MS = 200;
    private long mLastScrollUpdate;
    final RoomFragment fragment;

    RoomFragmentStagePageChangeListener(RoomFragment fragment) {
        this.fragment = fragment;
        mLastScrollUpdate = 0L;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Throttle dot updates while scrolling, but always update once the page settles
        if(Util.now() - mLastScrollUpdate > SCROLL_UPDATE_FREQ_MS || positionOffset == 0.0F) {
            // Position plus offset gives a fractional page, e.g. 1 + 0.5 = 1.5 halfway between
            // pages 1 and 2; the second argument says whether any tiles exist.
            fragment.mRoomStagePageIndicator.updatePagerDots(position + positionOffset, fragment.getTileCount() > 0);
            mLastScrollUpdate = Util.now();
        }
    }

    @Override
    public void onPageSelected(int page) {
        fragment.mRoomStagePageIndicator.updatePagerDots(page, fragment.getTileCount() > 0);
    }
}
