/*
 * Shows one tile's preview view above a column of action buttons and a cancel image, letting the
 * user stage, resize, summon, view the profile of, or turn off the camera of the tile's subject.
 * The constructor binds the views, and updateButtons picks which buttons show, their labels, and
 * the operation types they will send. When the dialog is shown, the listener measures the laid-out
 * views, sizes the square tile and spreads any spare height, then moves the tile's preview view
 * into the dialog. A click dismisses first, which hands the preview view back to the tile, and
 * then posts a notification for the chosen action.
 */
package com.solveria.typhoid.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Tecate;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.Room;

import java.util.Arrays;
import java.util.List;

public class TilePreviewDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = Util.getLogTag(TilePreviewDialog.class);
    /**
     * APPLY_FILTER is set only for the user's own avatar when its preview mask is not the current
     * one; in that case the cancel button applies the mask instead of just closing.
     */
    private enum MyAvatarOp { NONE, APPLY_FILTER }
    private RelativeLayout mTilePreview;

    private Button mSummonBtn;
    private Button mResizeBtn;
    private Button mStageBtn;
    private Button mProfileBtn;
    private Button mTurnOffCameraBtn;
    private ImageView mCancelBtn;
    private TextView mTitle;
    private TextView mPrompt;
    private LinearLayout mTitleAndPrompt;
    private TileView mTile;
    /**
     * Clickability of the borrowed preview view before the dialog took it; dismiss restores it.
     */
    private boolean mWasClickable;
    /**
     * Set by updateButtons and sent with the resize notification; it stays NONE when the resize
     * button is hidden.
     */
    private SharedSpaceView.ResizeType mResizeType;
    private MyAvatarOp mMyAvatarOp = MyAvatarOp.NONE;

    /**
     * Set by updateButtons to ADD or REMOVE and sent with the stage notification; it stays NONE
     * when the stage button is hidden.
     */
    private Tecate.SharedSpaceUpdate.Type mStageOpType;
    private SharedSpaceView mSharedSpaceView;

    public TilePreviewDialog(final Context ctx, TileView v, SharedSpaceView sharedSpaceView) {
        super(ctx);
        mTile = v;
        // Saved before clicks are disabled, so the original value is the one that comes back.
        mWasClickable = mTile.getPreviewView().isClickable();
        mTile.getPreviewView().setClickable(false);
        mSharedSpaceView = sharedSpaceView;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);

        // Initialize sizes
        Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        DisplayMetrics disp = new DisplayMetrics();
        display.getMetrics(disp);

        // The layout must be set before any findViewById call below, or those lookups find
        // nothing.
        setContentView(R.layout.tile_preview);

        // Initialize a Window object
        final Window window = this.getWindow();

        // Set a transparent background
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Set fullscreen size
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.BOTTOM);
        window.setDimAmount(0);

        mTilePreview = (RelativeLayout) findViewById(R.id.tileView);

        mSummonBtn = (Button)  findViewById(R.id.summonButton);
        mResizeBtn = (Button)  findViewById(R.id.resizeButton);
        mStageBtn = (Button)   findViewById(R.id.stageButton);
        mProfileBtn = (Button) findViewById(R.id.profileButton);
        mTurnOffCameraBtn = (Button) findViewById(R.id.turnOffCameraButton);

        // This array serves both for wiring listeners and for summing button heights in onShow.
        // The cancel ImageView is left out and measured separately.
        final Button[] allButtons = {mSummonBtn, mResizeBtn, mStageBtn, mProfileBtn, mTurnOffCameraBtn};

        for( Button btn : allButtons ) {
            btn.setOnClickListener(this);
            btn.setTypeface(AppState.INSTANCE.fontRegular);
        }


        mCancelBtn = (ImageView) findViewById(R.id.cancelButton);
        mCancelBtn.setOnClickListener(this);

        mTitleAndPrompt = (LinearLayout) findViewById(R.id.titleAndPrompt);
        mTitle = (TextView) findViewById(R.id.title);
        mPrompt = (TextView) findViewById(R.id.prompt);

        mTitle.setTypeface(AppState.INSTANCE.fontRegular);
        mPrompt.setTypeface(AppState.INSTANCE.fontRegular);

        mTitle.setText(v.getPreviewTitle());
        mPrompt.setText(v.getPreviewPrompt());


        // Both types are reset to NONE before updateButtons, which only assigns them for the cases
        // where their button stays visible.
        mResizeType = SharedSpaceView.ResizeType.NONE;
        mStageOpType = Tecate.SharedSpaceUpdate.Type.NONE;

        updateButtons();

        final TilePreviewDialog tilePreviewDialog = this;
        // Sizing waits until the dialog is shown, so getHeight and getWidth read laid-out sizes.
        setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                int buttonsHeight = 0;
                for (Button b : allButtons) {
                    buttonsHeight += b.getHeight();
                }
                int windowHeight = window.getDecorView().getHeight();
                // The tile is square, and its side comes from the preview container's width.
                int tileDim = mTilePreview.getWidth();

                // Scale down the tile if it's too tall
                int tileDimWithButtons = tileDim + buttonsHeight;

                int heightWithoutCancelBtn = tileDimWithButtons + mTitleAndPrompt.getHeight();
                int heightWithoutMargin = heightWithoutCancelBtn + mCancelBtn.getHeight();
                // Spare vertical room once the tile, buttons, title block and cancel button are
                // stacked. Example: window 1000, tile 600, buttons 200, title 80, cancel 40 gives
                // 80.
                int totalHeightExtra = windowHeight - heightWithoutMargin;

                int bottomMargin = 0;
                if (totalHeightExtra < 0) {
                    // Not enough room: shrink the tile and the buttons
                    tileDim += totalHeightExtra / 2;
                    for (Button b : allButtons) {
                        b.getLayoutParams().width = tileDim;
                    }
                } else {
                    // Bottom margins are tried from largest to smallest, and the first one that
                    // fits and passes the title check wins. Zero always fits here because extra is
                    // non-negative in this branch.
                    List<Integer> paddings = Arrays.asList(
                            Util.getDp(ctx, 10),
                            Util.getDp(ctx, 5),
                            0
                    );
                    for (int padding : paddings) {
                        if (totalHeightExtra >= padding) {
                            // Skip a non-zero margin if the title would be at least as tall as the padded cancel button
                            if (padding != 0) {
                                int freeComputedSpace = totalHeightExtra - padding;
                                int availableCancelBtnSpace = freeComputedSpace / 2;
                                // A non-zero margin is skipped when the title block is at least as
                                // tall as the cancel button plus its share of the leftover space.
                                // Example: extra 100, margin 20 leaves 80, so the share is 40.
                                // With cancel 48 and title 90, 90 >= 88 and the smaller margin is
                                // tried next.
                                if (mTitleAndPrompt.getHeight() >= (mCancelBtn.getHeight() + availableCancelBtnSpace)) {
                                    continue;
                                }
                            }

                            bottomMargin = padding;

                            // What is left after the margin is split between the cancel button and
                            // the title block. Each half is then split again between top and
                            // bottom. Example: extra 100, margin 20 gives 40 each. The cancel
                            // button grows by 40 with 20 of padding above and 20 below, and the
                            // title gets margins of 20 and 20.
                            int spaceEachSide = (totalHeightExtra - bottomMargin) / 2;

                            ViewGroup.LayoutParams layoutParams = mCancelBtn.getLayoutParams();
                            layoutParams.height += spaceEachSide;
                            mCancelBtn.setPadding(0,
                                    mCancelBtn.getPaddingTop() + spaceEachSide / 2,
                                    0,
                                    mCancelBtn.getPaddingBottom() + spaceEachSide / 2);

                            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) mTitleAndPrompt.getLayoutParams();
                            layoutParams1.setMargins(0,
                                    spaceEachSide / 2,
                                    0,
                                    spaceEachSide / 2);

                            break;
                        }
                    }
                }

                // The -2 values are WRAP_CONTENT but are overwritten at once by tileDim. The same
                // params object is given to both the container and the preview view.
                final LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(-2, -2);
                llp.height = tileDim;
                llp.width = tileDim;
                llp.setMargins(0, 0, 0, bottomMargin);

                // Place the tile in the preview area
                mTile.setTilePreviewDialog(tilePreviewDialog);
                mTilePreview.setLayoutParams(llp);
                mTile.getPreviewView().setLayoutParams(llp);

                View toAdd = mTile.getPreviewView();
                // A view can have only one parent, so addView would fail if the preview view were
                // still attached elsewhere. The leftover parent is logged and then detached.
                if (toAdd.getParent() != null) {
                    OKLog.w(TAG, "ActionSheet Tile " + toAdd + " has a parent " + toAdd.getParent());
                    Util.logException(new Throwable("Tile " + toAdd + " already has parent " + toAdd.getParent()));
                    ((ViewGroup) toAdd.getParent()).removeView(toAdd);
                }
                mTilePreview.addView(toAdd);
            }
        });
    }

    @Override
    public void onClick(final View v) {
        // The preview view is returned to the tile before the action runs. The action is posted to
        // the handler so it runs after this click has been handled.
        dismiss();
        AppState.INSTANCE.handler.post(new Runnable() {
            @Override
            public void run() {
                if (v == mStageBtn) {
                    NotificationCenter.fire("a_sharedspace_tile_updated", mTile.getRoomId(), mTile, mStageOpType);
                } else if (v == mResizeBtn) {
                    NotificationCenter.fire("a_sharedspace_resize_tile", mTile.getRoomId(), mTile, mResizeType);
                } else if (v == mSummonBtn) {
                    // The casts to AvatarView rely on updateButtons showing summon, profile and
                    // turn-off-camera only when the tile is an AvatarView.
                    NotificationCenter.fire("a_roomSummonUser", mTile.getRoomId(), ((AvatarView) mTile).getUserId(), null);
                } else if (v == mProfileBtn) {
                    NotificationCenter.fire("a_roomShowContactCard", mTile.getRoomId(), ((AvatarView) mTile).getUserId(), null);
                } else if (v == mCancelBtn && mTile instanceof AvatarView && ((AvatarView) mTile).isMe() && mMyAvatarOp == MyAvatarOp.APPLY_FILTER) {
                    // The preview view of the user's own avatar is read as a FloatingAvatarView to
                    // get the mask currently previewed.
                    AvatarView.FloatingAvatarView flAv = (AvatarView.FloatingAvatarView) (AvatarView) mTile.getPreviewView();
                    NotificationCenter.fire("a_roomApplyMask", mTile.getRoomId(), flAv.getCurrentMaskId(), null);
                } else if (v == mTurnOffCameraBtn) {
                    AvatarView av = (AvatarView) mTile;
                    NotificationCenter.fire("a_roomTurnOffUserCamera", mTile.getRoomId(), av.getUserId(), av.getIncomingStream());
                }
            }
        });
    }


    /**
     * Resize and stage need shared-space permission. A staged tile can shrink if it is the
     * enlarged one, or enlarge if the view allows it, and it can be removed unless it is
     * irreplaceable or it is the user's own avatar in 1-on-1 mode. An unstaged tile can be added.
     */
    public void updateButtons() {
        // Determine MyAvatarOp
        AvatarView av = mTile instanceof AvatarView ? (AvatarView) mTile : null;
        if (av != null && av.isMe() && ! av.isPreviewMaskCurrent()) {
            mMyAvatarOp = MyAvatarOp.APPLY_FILTER;
        }

        // Determine displayed buttons and ResizeType
        if (!mSharedSpaceView.hasPermission()) {
            mStageBtn.setVisibility(View.GONE);
            mResizeBtn.setVisibility(View.GONE);
        } else if (mTile.isOnStage()) {
            if (mSharedSpaceView.getEnlargedTileId() == mTile.getTileId()) {
                mResizeBtn.setText("Shrink Tile");
                mResizeType = SharedSpaceView.ResizeType.SHRINK;
            } else if (mSharedSpaceView.canEnlargeTile(mTile)) {
                mResizeType = SharedSpaceView.ResizeType.ENLARGE;
            } else {
                mResizeBtn.setVisibility(View.GONE);
            }
            if (!mTile.tileIsIrreplaceable() && (!mSharedSpaceView.isIn1on1Mode() || !av.isMe())) {
                mStageBtn.setText("Remove from Stage");
                mStageOpType = Tecate.SharedSpaceUpdate.Type.REMOVE;
            } else {
                mStageBtn.setVisibility(View.GONE);
            }
        } else {
            mResizeBtn.setVisibility(View.GONE);
            // We don't allow adding people who aren't in the room to stage
            if (mTile instanceof AvatarView && !((AvatarView) mTile).isMe() && !((AvatarView) mTile).getPresence().getInRoom()) {
                mStageBtn.setVisibility(View.GONE);
            } else {
                boolean exists = mTile.isMessageInSharedSpace();
                mStageBtn.setText("Add to Stage");
                mStageOpType = Tecate.SharedSpaceUpdate.Type.ADD;
                // When the tile's message is already in the shared space, the add button is still
                // shown but greyed and disabled.
                if (exists) {
                    mStageBtn.setTextColor(0xFFAAAAAA);
                    mStageBtn.setEnabled(false);
                } else {
                    mStageBtn.setTextColor(0xFF0076FF);
                    mStageBtn.setEnabled(true);
                }
            }
        }

        // Determine shown extension buttons
        mProfileBtn.setVisibility(View.GONE);
        if (av != null) {
            // Summon is offered only for another user who is not in the room. The label uses the
            // first word of the display name, so "Ann Lee" gives "Summon Ann".
            if (av.isMe() || av.getPresence().getInRoom()) {
                mSummonBtn.setVisibility(View.GONE);
            } else {
                mSummonBtn.setVisibility(View.VISIBLE);

                String userName = av.getDisplayName();
                if (userName != null && userName.length() > 0) {
                    if (userName.indexOf(' ') >= 0) {
                        mSummonBtn.setText("Summon " + userName.substring(0, userName.indexOf(' ')));
                    } else {
                        mSummonBtn.setText("Summon " + userName);
                    }
                } else {
                    mSummonBtn.setText("Summon to this room");
                }
            }

            if (!av.isMe()) {
                mProfileBtn.setVisibility(View.VISIBLE);
            }
        }

        mTurnOffCameraBtn.setVisibility(View.GONE);
        if (av != null) {
            Room r = AppState.INSTANCE.getRoom(mTile.getRoomId());
            // Shown only when the room is known, the current user has admin access, and the target
            // is a live non-admin other than the user.
            if (r != null && r.hasAdminAccess() && ! r.isAdmin(av.getUserId()) && ! av.isMe() && av.getIsLive()) {
                mTurnOffCameraBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void dismiss() {
        // Gives the preview view back to the tile by detaching it, restoring its clickability and
        // clearing the dialog link before the window closes.
        mTilePreview.removeView(mTile.getPreviewView());
        mTile.getPreviewView().setClickable(mWasClickable);
        mTile.setTilePreviewDialog(null);
        super.dismiss();
    }

}
