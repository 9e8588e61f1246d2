/*
 * Draws a two-part pager indicator, chat then stage, each with a small dot and a label. The caller
 * passes updatePagerDots the scroll offset between the pages and whether the stage is live, and it
 * turns these into per-page colours and opacities for drawPagerDots. That method paints both dots
 * into reused bitmaps and fades the labels out after each update. It also pulses the stage dot
 * while the chat page is fully shown and the stage is active. The arrays use index 0 for chat and
 * 1 for stage throughout.
 */
package com.solveria.typhoid.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solveria.typhoid.R;
import com.solveria.typhoid.Util;

/**
 * Used to indicate current page when flipping between chat / stage.
 */
public class RoomStagePageIndicator extends LinearLayout {
    private final static String TAG = Util.getLogTag(RoomStagePageIndicator.class);

    private TextView mChatText;
    private TextView mStageText;
    private ImageView mChatDot;
    private ImageView mStageDot;
    private AlphaAnimation mStageDotAnimation;
    /**
     * One pending label fade per page, index 0 for chat and 1 for stage, kept so a fade can be
     * cancelled once its label is fully hidden.
     */
    private ViewPropertyAnimator[] mTextFadeOut;

    public RoomStagePageIndicator(Context context) {
        super(context);
        init();
    }
    
    public RoomStagePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Shared by both constructors; the inflated layout must supply the four ids looked up below.
     */
    private void init() {
        inflate(getContext(), R.layout.room_stage_page_indicator, this);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        mChatText = (TextView)findViewById(R.id.chatText);
        mStageText = (TextView)findViewById(R.id.stageText);
        mChatDot = (ImageView)findViewById(R.id.chatDot);
        mStageDot = (ImageView)findViewById(R.id.stageDot);
        mTextFadeOut = new ViewPropertyAnimator[2];
    }

    /**
     * 
     * @param pageOffset     Range: 0.0 -> 1.0
     * @param stageActive
     */
    public void updatePagerDots(float pageOffset, boolean stageActive) {
        // Do fadein / fadeout of text instantly
        int color = getContext().getResources().getColor(R.color.emperor);
        // Only the stage dot and label change colour, and only while the stage is active; chat
        // always uses the base colour.
        int stageActiveColor = getContext().getResources().getColor(R.color.cerulean);
        final int[] dotColors = new int[] {color,
                                           (stageActive ? stageActiveColor : color)};
        final int[] textColors = new int[] {color,
                                            (stageActive ? stageActiveColor : color)};
        // For example, offset 0.25 gives chat 0.75 and stage 0.25, and offset 0 shows chat fully
        // and hides the stage label.
        final float[] alphas = new float[] {1 - pageOffset,
                                                pageOffset};
        // Pulsing needs an offset of exactly 0 together with an active stage.
        drawPagerDots(dotColors, textColors, alphas, pageOffset == 0 && stageActive);
    }

    private void drawPagerDots(final int[] dotColors, final int[] textColors, final float[] alphas, boolean pulsateStage) {
        final ImageView[] dots = new ImageView[] {mChatDot, mStageDot};
        final TextView[] texts = new TextView[] {mChatText, mStageText};
        if (pulsateStage) {
            // Created on the first pulse and reused by later calls.
            if (mStageDotAnimation == null) {
                // Create new animation
                mStageDotAnimation = new AlphaAnimation(1f, 0.3f);
                mStageDotAnimation.setDuration(1000);
                mStageDotAnimation.setInterpolator(getContext(), android.R.anim.linear_interpolator);
                mStageDotAnimation.setRepeatCount(Animation.INFINITE);
                mStageDotAnimation.setRepeatMode(Animation.REVERSE);
                mStageDotAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Make the stage dot fully opaque when pulsing starts
                        dots[1].setAlpha(1f);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {}
                });
            }
            
            mStageDot.startAnimation(mStageDotAnimation);
        } else if (mStageDotAnimation != null && mStageDotAnimation.hasStarted() && !mStageDotAnimation.hasEnded()) {
            mStageDotAnimation.cancel();
            mStageDotAnimation.reset();
        }
        int dim = Util.getDp(getContext(), 8);
        int radius = Util.getDp(getContext(), 3);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        // A dot bitmap is created only when the ImageView has no bitmap drawable; after that it is
        // erased and redrawn on each call as an 8dp square with a 3dp-radius circle at its centre.
        for (int p = 0; p < 2; p++) {
            Bitmap bmp = null;
            Drawable drawable = dots[p].getDrawable();
            if (drawable instanceof BitmapDrawable) {
                bmp = ((BitmapDrawable)drawable).getBitmap();
            }
            if (bmp == null) {
                bmp = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
                dots[p].setImageBitmap(bmp);
            }
            bmp.eraseColor(Color.TRANSPARENT);
            Canvas c = new Canvas(bmp);
            paint.setColor(dotColors[p]);
            c.drawCircle(dim / 2, dim / 2, radius, paint);
            // A pulsing stage dot keeps the full alpha set when its pulse started. Other dots
            // never drop below 0.3, so at offset 0.25 the stage dot shows at 0.3.
            if (!pulsateStage || p != 1) {
                dots[p].setAlpha(Math.max(0.3f, alphas[p]));
            }
            dots[p].invalidate();

            texts[p].setAlpha(alphas[p]);
            texts[p].setTextColor(textColors[p]);
            // A visible label is set to its page alpha and then animated to transparent over two
            // seconds with accelerating speed; a label already at zero instead cancels any fade
            // still pending.
            if (alphas[p] > 0) {
                mTextFadeOut[p] = texts[p].animate().alpha(0).setDuration(2000).setInterpolator(new AccelerateInterpolator(2f));
            } else if (mTextFadeOut[p] != null) {
                mTextFadeOut[p].cancel();
            }
        }

    }

}
