/*
 * Shows a full-screen transparent dialog that borrows the shared space's live stage view so it can
 * be photographed. When shown, the stage moves from its parent into the preview frame as a square
 * the width of that frame, with a hidden image view laid over it. Tapping the shutter swaps the
 * live stage for a bitmap snapshot of it. On dismiss the stage is made visible again, the frame is
 * emptied and initializeView is called on the shared space view.
 */
package com.solveria.typhoid.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Util;

/* TODO: saving snapshot preview
   		 snapshot animation
*/
public class StageSnapshotPreview extends Dialog implements View.OnClickListener {
    public static final String TAG = Util.getLogTag(StageSnapshotPreview.class);

	private SharedSpaceView mSharedSpaceView;
	private Context mContext;
    private TextView mSnapshotHeader;
    private TextView mSnapshotPrompt;
    private ImageView mShutter;
	private FrameLayout mStagePreviewView;
    private ImageView mSnapshotImage;
	
	public StageSnapshotPreview(Context ctx, SharedSpaceView ssv) {
		super(ctx);
		mContext = ctx;
		mSharedSpaceView = ssv;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(R.layout.snapshot_preview);

		Window window = this.getWindow();
		// A transparent background and zero dim leave whatever is behind the dialog fully visible.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		window.setDimAmount(0.0f);

        mSnapshotHeader = (TextView) findViewById(R.id.snapshotHeader);
        mSnapshotHeader.setTypeface(AppState.INSTANCE.fontMedium);
        mSnapshotPrompt = (TextView) findViewById(R.id.snapshotPrompt);
        mSnapshotPrompt.setTypeface(AppState.INSTANCE.fontRegular);
        mShutter = (ImageView) findViewById(R.id.shutter);
        mShutter.setOnClickListener(this);

		mStagePreviewView = (FrameLayout) findViewById(R.id.stageView);
        mSnapshotImage = new ImageView(mContext);

		setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				RelativeLayout stage = mSharedSpaceView.getStageView();
				((ViewGroup) stage.getParent()).removeView(stage);

				// Read in onShow rather than the constructor, once the frame has been laid out;
				// the preview is square, so the width serves as both sides.
				int dim = mStagePreviewView.getWidth();
				mSharedSpaceView.setStageDim(dim);
				stage.setLayoutParams(new RelativeLayout.LayoutParams(dim, dim));
                mStagePreviewView.addView(stage);

                mSnapshotImage.setLayoutParams(new RelativeLayout.LayoutParams(dim, dim));
                mStagePreviewView.addView(mSnapshotImage);
                // Added after the stage so it draws on top once the shutter makes it visible.
                mSnapshotImage.setVisibility(View.GONE);
			}
		});

		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mSharedSpaceView.getStageView().setVisibility(View.VISIBLE);
				// Removes the borrowed stage and the snapshot image, so the next show starts from
				// an empty frame.
				mStagePreviewView.removeAllViews();
                mSharedSpaceView.initializeView();
			}
		});


	}

	public void onClick(View v) {
        if (v == mShutter) {
            // The snapshot uses the same square size the stage was given in onShow.
            Bitmap snapshot = mSharedSpaceView.snapshot(mSharedSpaceView.getStageDim(), true);
            mSnapshotImage.setImageBitmap(snapshot);
            mSnapshotImage.setVisibility(View.VISIBLE);
            mSharedSpaceView.getStageView().setVisibility(View.GONE);
        }
	}
}
