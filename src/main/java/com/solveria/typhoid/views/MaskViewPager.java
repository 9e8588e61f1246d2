/*
 * Horizontal pager for choosing between a live camera preview and a set of SuperAvatar masks. Page
 * 0 holds the camera layout and pages 1 to n hold one SuperAvatarView per mask id, so a mask's
 * index is always its page minus one. The id list and views are built once from SuperAvatarView's
 * id set, which fixes their order for the pager's lifetime. refreshState syncs the page with the
 * tray avatar's mask. Taps and drags go to the tray avatar's floating avatar unless its tile is in
 * an action sheet.
 */
package com.solveria.typhoid.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MaskViewPager extends ViewPager {

    private static final String TAG = Util.getLogTag(MaskViewPager.class);

    private Context mContext;
    private AvatarView mTrayAvatar;
    private List<String> mSuperAvatarIds;
    /**
     * Parallel to mSuperAvatarIds: entry i is the view for id i, shown on page i + 1.
     */
    private List<SuperAvatarView> mSuperAvatars;
    private MaskPagerAdapter mMaskAdapter;
    private RelativeLayout mCameraLayout;
    private TextureView mCameraSurface;
    private MotionEvent mDownEvent;
    private long mLastTouchEventReported;

    public MaskViewPager(Context ctx, AvatarView trayAvatar) {
        super(ctx);
        mContext = ctx;
        mTrayAvatar = trayAvatar;
        Set<String> maskIds = SuperAvatarView.getSuperAvatarIds();
        mSuperAvatarIds = new ArrayList<String>(maskIds.size());
        mSuperAvatars = new ArrayList<SuperAvatarView>(maskIds.size());
        for (String id : maskIds) {
            mSuperAvatarIds.add(id);
            SuperAvatarView sav = new SuperAvatarView(mContext);
            sav.useSuperAvatar(id);
            sav.showVolume(0);
            mSuperAvatars.add(sav);
        }
        mMaskAdapter = new MaskPagerAdapter(ctx);
        setAdapter(mMaskAdapter);
        // A limit equal to the mask count keeps all n + 1 pages instantiated from any position, so
        // masks keep their state while swiping.
        setOffscreenPageLimit(mSuperAvatarIds.size());
        mCameraLayout = new RelativeLayout(mContext);
        // The camera layout outlives any one surface: setCameraSurface swaps its single child, and
        // the adapter adds this same layout as page 0.
        mCameraLayout.setLayoutParams(matchParentParams());
        mCameraLayout.setBackgroundColor(Color.BLACK);
    }

    public String getCurrentMaskId() {
        // first page is the camera preview, not a SuperAvatar
        int i = getCurrentItem();
        if (i == 0) {
            return null;
        }
        return mSuperAvatarIds.get(i - 1);
    }

    /** Show volume on the currently selected mask. */
    public void showVolume(float level) {
        int i = getCurrentItem();
        if (i != 0) {
            mSuperAvatars.get(i - 1).showVolume(level);
        }
    }

    public void refreshState() {
        // Reset and use mTrayAvatar.getSuperAvatarId() to set the mask page
        int maskPage = 0;
        // Example: with ids [a, b, c] and the tray avatar using b, the loop ends with maskPage 2.
        // An id missing from the list leaves it at 0, the camera page. Every mask's volume is
        // zeroed along the way.
        for (int i = 0; i < mSuperAvatarIds.size(); i++) {
            String id = mSuperAvatarIds.get(i);
            if (id.equals(mTrayAvatar.getSuperAvatarId())) {
                // position 0 is preview, so offset mask ids
                maskPage = i + 1;
            }
            mSuperAvatars.get(i).showVolume(0);
        }
        setCurrentItem(maskPage);
        mMaskAdapter.notifyDataSetChanged();
    }

    public void requestPublisherPreview(boolean refreshState) {
        NotificationCenter.fire(
                "a_publisherUpdatePreview",
                mTrayAvatar.getRoomId(), Boolean.valueOf(refreshState),
                null);
    }

    public void setCameraSurface(TextureView surface) {
        // Removing first means the layout holds at most one surface; passing null leaves the
        // camera page showing its black background.
        mCameraLayout.removeAllViews();
        this.mCameraSurface = surface;
        if (surface != null) {
            mCameraSurface.setVisibility(View.VISIBLE);
            mCameraLayout.addView(surface, matchParentParams());
        }
    }

    public TextureView getCameraSurface() {
        return mCameraSurface;
    }

    /* *********************
       *** Touch events  ***
       ********************* */

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A copy of each down event is kept so onTouchEvent can compare the later up event with
        // it; the previous copy is recycled first to release it.
        if (!mTrayAvatar.isTileInActionSheet() && event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mDownEvent != null) {
                mDownEvent.recycle();
            }
            mDownEvent = MotionEvent.obtainNoHistory(event);
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTrayAvatar.isTileInActionSheet()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A tap clicks the floating avatar and returns its result without handing the up
                // event to the pager.
                if (Util.isClick(mContext, event, mDownEvent)) {
                    return mTrayAvatar.getFloatingAvatar().performClick();
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // on move events, click the floating avatar at most once a second
                long now = Util.now();
                if (now - mLastTouchEventReported > 1000) {
                    mTrayAvatar.getFloatingAvatar().performClick();
                    mLastTouchEventReported = now;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /* *******************
       *** Pager stuff ***
       ******************* */

    class MaskPagerAdapter extends PagerAdapter {

        @SuppressWarnings("unused")
        public MaskPagerAdapter(Context ctx) {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v;
            if (position == 0) {
                // page 1 - a camera preview
                if (mCameraSurface == null) {
                    // With no surface set yet, fires the preview request with the refresh flag
                    // true. The layout is added anyway and stays black until a surface arrives.
                    requestPublisherPreview(true);
                }
                container.addView(mCameraLayout, android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                v = mCameraLayout;
            } else {
                // pages 2, 3, 4, ... - SuperAvatars
                SuperAvatarView sav = mSuperAvatars.get(position - 1);
                container.addView(sav,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                v = sav;
            }
            return v;
        }

        @Override
        public int getCount() {
            // +1 for camera page
            return mSuperAvatarIds.size() + 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Marking every page as changed makes notifyDataSetChanged in refreshState destroy and
            // re-create them all.
            return POSITION_NONE;
        }

    }

    /* ***********************
       *** Layout helpers  ***
       *********************** */

    private static RelativeLayout.LayoutParams matchParentParams() {
        // Returns a new params object on each call, so no two children share one.
        return new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

}
