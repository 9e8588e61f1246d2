/*
 * Wraps a history item's content in a background picked from its message. Type 0 messages get a
 * blue rounded bubble if they are one's own and a white one otherwise, and every other type gets a
 * thin white border. A centered 60dp overlay icon sits on top, and convert switches among the
 * three drawables loaded once in the constructor.
 */
package com.solveria.typhoid.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solveria.typhoid.R;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.HistoryItem;

public class HistoryItemWithBorderView extends RelativeLayout {
    private Drawable mBlueBg;
    private Drawable mWhiteBg;
    private Drawable mNonTextBg;
    private boolean mFromMe;
    private ImageView mPlayInStageOverlay;

    public HistoryItemWithBorderView(Context context, HistoryItem item) {
        super(context);
        mBlueBg = context.getResources().getDrawable(R.drawable.rounded_edges_blue);
        mWhiteBg = context.getResources().getDrawable(R.drawable.rounded_edges_white);
        mNonTextBg = context.getResources().getDrawable(R.drawable.thin_white_border);

        mFromMe = item.message.isFromMe();
        setBackgroundDrawable(
                item.message.getType() == 0 ?
                        (mFromMe ? mBlueBg : mWhiteBg) :
                        mNonTextBg);

        mPlayInStageOverlay = new ImageView(context);
        mPlayInStageOverlay.setImageResource(R.drawable.play_in_cinema_icon);
        mPlayInStageOverlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                Util.getDp(context, 60), Util.getDp(context, 60));
        lp.addRule(CENTER_IN_PARENT);
        addView(mPlayInStageOverlay, lp);
    }

    public void convert(HistoryItem item) {
        mFromMe = item.message.isFromMe();
        setBackgroundDrawable(
                item.message.getType() == 0 ?
                        (mFromMe ? mBlueBg : mWhiteBg) :
                        mNonTextBg);
        // bringToFront keeps the overlay above children added after construction. It shows only
        // for messages that can be featured on stage, and until convert first runs it stays
        // visible.
        if (item.message.isFeatureableOnStage()) {
            mPlayInStageOverlay.bringToFront();
            mPlayInStageOverlay.setVisibility(View.VISIBLE);
        } else {
            mPlayInStageOverlay.setVisibility(View.GONE);
        }
    }
}
