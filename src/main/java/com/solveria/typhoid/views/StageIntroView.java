/*
 * Shows a four-page swipeable onboarding sequence on a black background. The inner adapter
 * inflates the first page from its own layout and the other three from one shared layout. It fills
 * each of those three with an image sized from the screen width and a caption. Every page has a
 * next button that advances the pager, and on the last page it fires an intro-completed
 * notification instead.
 */
package com.solveria.typhoid.views;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Util;

public class StageIntroView extends ViewPager {

    private static final String TAG = Util.getLogTag(StageIntroView.class);

    /**
     * A non-static inner class, so the page builders can read the enclosing view's mMetrics.
     */
    private class StageIntroPagerAdapter extends PagerAdapter {
        private static final int INTRO_PAGES = 4;

        /**
         * The pager that the next buttons advance; it is the same instance as the enclosing view.
         */
        private StageIntroView mView;

        public StageIntroPagerAdapter(StageIntroView view) {
            mView = view;
        }

        @Override
        public int getCount() {
            return INTRO_PAGES;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View v = null;
            LayoutInflater inflater = (LayoutInflater) container.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            switch (position) {
                case 0:
                    v = inflater.inflate(R.layout.stage_introduction, null);
                    break;
                case 1:
                    v = inflater.inflate(R.layout.stage_onboarding, null);
                    makeStageSynced(v);
                    break;
                case 2:
                    v = inflater.inflate(R.layout.stage_onboarding, null);
                    makeStageAddMedia(v);
                    break;
                case 3:
                    v = inflater.inflate(R.layout.stage_onboarding, null);
                    makeStageAddPeople(v);
                    break;
                default:
                    return v;
            }

            // Every page layout, including the first, must contain stageNextButton, since it is
            // dereferenced without a check.
            Button nextButton = (Button) v.findViewById(R.id.stageNextButton);

            if (position == 3) {
                nextButton.setText("Done");
            }

            // The listener captures this page's position, so page 1's button always moves to page
            // 2, wherever the pager happens to be when it is clicked.
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position < INTRO_PAGES - 1) {
                        mView.setCurrentItem(position + 1);
                    } else {
                        NotificationCenter.fire("a_cinemaIntroCompleted");
                    }
                }
            });

            v.setVisibility(View.VISIBLE);
            ((ViewPager) container).addView(v);
            return v;
        }

        private void makeStageSynced(View stageSynced) {
            int width = mMetrics.widthPixels;
            // wideScreenHeight/logicalHeight = actualHeight/actualWidth
            ImageView iv = (ImageView) stageSynced.findViewById(R.id.stageImage);
            iv.setImageResource(R.drawable.stage_synced);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Three quarters of the screen width, then height by the image's 632 by 810 ratio,
            // multiplying before dividing so integer truncation happens once: a 1080 px screen
            // gives 810 by 1038.
            rlp.width = width * 3 / 4;
            rlp.height = rlp.width * 810 / 632;
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            iv.setLayoutParams(rlp);

            TextView tv = (TextView) stageSynced.findViewById(R.id.stageText);
            tv.setText("Stage looks the same for everyone in the room");
            tv.setTypeface(AppState.INSTANCE.fontLight);
        }

        private void makeStageAddMedia(View stageAddMedia) {
            int width = mMetrics.widthPixels;
            // wideScreenHeight/logicalHeight = actualHeight/actualWidth
            ImageView iv = (ImageView) stageAddMedia.findViewById(R.id.stageImage);
            iv.setImageResource(R.drawable.stage_add_media);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Three fifths of the screen width at a 400 by 635 ratio: 1080 px gives 648 by 1028.
            rlp.width = width * 3 / 5;
            rlp.height = rlp.width * 635 / 400;
            rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            iv.setLayoutParams(rlp);

            TextView tv = (TextView) stageAddMedia.findViewById(R.id.stageText);
            tv.setText("Tap on photos and videos to share them on Stage");
            tv.setTypeface(AppState.INSTANCE.fontLight);
        }

        private void makeStageAddPeople(View stageAddPeople) {
            int width = mMetrics.widthPixels;
            // wideScreenHeight/logicalHeight = actualHeight/actualWidth
            ImageView iv = (ImageView) stageAddPeople.findViewById(R.id.stageImage);
            iv.setImageResource(R.drawable.stage_add_people);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // 330/480 of the width at a 335 by 405 ratio, aligned right rather than centred: 1080
            // px gives 742 by 897.
            rlp.width = width * 330 / 480;
            rlp.height = rlp.width * 405 / 335;
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            iv.setLayoutParams(rlp);

            TextView tv = (TextView) stageAddPeople.findViewById(R.id.stageText);
            tv.setText("Or, tap on people to put them on Stage");
            tv.setTypeface(AppState.INSTANCE.fontLight);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }

    private StageIntroPagerAdapter mPagerAdapter;
    /**
     * Filled in the constructor; the three onboarding page builders read its widthPixels, so it
     * must be set before any of pages 1 to 3 is instantiated.
     */
    private DisplayMetrics mMetrics;

    public StageIntroView(Context ctx) {
        super(ctx);
        this.setBackgroundColor(0xff000000);

        mPagerAdapter = new StageIntroPagerAdapter(this);
        this.setAdapter(mPagerAdapter);

        mMetrics = new DisplayMetrics();
        ((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
    }

}
