/*
 * Updates the sticker tray's page dots from the pager's callbacks. Only onPageScrolled acts, and
 * it passes the whole-number position and ignores the offset, so the dots follow the leftmost
 * visible page.
 */
package com.solveria.typhoid.fragment;

import android.support.v4.view.ViewPager;

class RoomFragmentStickerPageChangeListener implements ViewPager.OnPageChangeListener {

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        fragment.updateStickerTrayDots(position);
    }

    @Override
    public void onPageSelected(int position) {
    }

    final RoomFragment fragment;

    RoomFragmentStickerPageChangeListener(RoomFragment fragment) {
        this.fragment = fragment;
    }
}
