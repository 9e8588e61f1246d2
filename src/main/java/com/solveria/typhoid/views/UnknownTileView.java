/*
 * Builds a placeholder tile on a dark grey background, with an image centered above white text
 * asking the user to update the app. The constructor does all the work by stacking an ImageView
 * and a TextView in a vertical LinearLayout centered in the tile. The overridden refresh does
 * nothing and both preview strings are empty.
 */
package com.solveria.typhoid.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solveria.typhoid.R;
import com.solveria.typhoid.Util;

public class UnknownTileView extends TileView {

    private static final String TAG = Util.getLogTag(UnknownTileView.class);

    private LinearLayout mLinearLayout;
    private ImageView mImage;
    private TextView mText;

    public UnknownTileView(Context ctx, String roomId, SharedSpaceView ssv) {
        super(ctx, roomId, ssv);


        setBackgroundColor(0xff262626);


        mLinearLayout = new LinearLayout(ctx);
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setGravity(Gravity.CENTER);
        // RelativeLayout params are used because the column is centered with CENTER_IN_PARENT. The
        // LinearLayout WRAP_CONTENT constant has the same value, since both come from
        // ViewGroup.LayoutParams.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mLinearLayout, rlp);


        mImage = new ImageView(ctx);
        mImage.setImageResource(R.drawable.unknown_tile);
        // 80 dp is converted to pixels and used as a minimum square size, so the image keeps its
        // size even when the drawable is smaller.
        int imageDim = Util.getDp(mContext, 80);
        mImage.setMinimumHeight(imageDim);
        mImage.setMinimumWidth(imageDim);
        mLinearLayout.addView(mImage);


        mText = new TextView(ctx);
        mText.setTextColor(0xffffffff);
        mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        mText.setText("Update app to see this tile");
        mText.setGravity(Gravity.CENTER);
        mLinearLayout.addView(mText);

    }

    /**
     * Nothing to refresh, because the tile's content is fixed at construction.
     */
    @Override
    protected void doRefreshTile() {

    }

    @Override
    public String getPreviewTitle() {
        // Returns empty strings rather than null for both preview title and prompt.
        return "";
    }

    @Override
    public String getPreviewPrompt() {
        return "";
    }
}
