/*
 * Shows a square stage of side mDim, one screen width, holding up to four tile views, with a
 * placeholder when no tiles are present, a column of transient history messages drawn over it and
 * a grabber pill at its lower left. Tiles are kept twice: mTiles gives stage order and mTilesById
 * gives lookup by id, and every add, remove, shift or enlarge change ends in reLayoutTiles, which
 * rebuilds mStageSpace's children from those collections. reLayoutTiles shows one full-size tile
 * for one-on-one avatar mode, an enlarged tile or a lone tile, and otherwise a grid of half-size
 * tiles. The room's admin lock is fetched asynchronously into mLockedToMe, which sets the
 * placeholder's content and whether it can be clicked, and also gates tile enlarge and shrink.
 * snapshot draws every tile that allows it into a scaled square bitmap.
 */
package com.solveria.typhoid.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.R;
import com.solveria.typhoid.RoomManager;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Tecate;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.HistoryItem;
import com.solveria.typhoid.model.Room;
import com.solveria.typhoid.model.SharedSpace;
import com.solveria.typhoid.model.Tile;
import com.solveria.typhoid.widgets.TyphoidTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SharedSpaceView extends RelativeLayout implements Pickleback.Channel.CMRoomUpdatedListener
{
    private static final String TAG = Util.getLogTag(SharedSpaceView.class);

    /**
     * Number of newest transient messages left visible; older ones are faded at once. It also
     * sizes the initial capacity of mTransientMessages, 2 * 3 = 6.
     */
    private static final int MAX_HISTORY_ITEMS_IN_STAGE = 3;

    private DisplayMetrics mMetrics;
    /**
     * Stage order of the tiles; only indexes 0 to 3 are ever placed on the stage. mTilesById must
     * hold exactly the same tiles, keyed by tile id.
     */
    private List<TileView> mTiles;
    private Map<Integer, TileView> mTilesById;

    /**
     * -1 means no tile is enlarged. setEnlargedTile only stores ids that are present in
     * mTilesById.
     */
    private int mEnlargedTileId = -1;

    /**
     * Recomputed on every reLayoutTiles, so it is only valid after the most recent layout pass.
     */
    private boolean mIn1on1Mode = false;
    private Context mContext;

    private RelativeLayout mStageSpace;
    private RelativeLayout.LayoutParams mStageRlp;
    /**
     * Stage side in pixels, set from the display width by refreshStageDim. Full tiles are mDim
     * square and grid tiles are mDim / 2.
     */
    private int mDim;

    private LinearLayout mEmptyPlaceholder;

    private ImageView mGrabber;

    private TyphoidTextView mEmptyPlaceholderHeader;
    private TyphoidTextView mEmptyPlaceholderPrompt;
    private ImageView mEmptyPlaceholderImage;

    private ScrollView mTransientHistoryScrollView;
    private LinearLayout mTransientHistoryLayout;
    private String mRoomId;
    /**
     * Stays at its previous value, false at first, until the async room lookup in
     * checkIfStageIsAdminLocked returns.
     */
    private boolean mLockedToMe;
    private List<HistoryItemStageMessageView> mTransientMessages;
    /**
     * onSizeChanged reapplies margins only when the height grows past this value, so a later
     * smaller height keeps the larger layout.
     */
    private int mMaxHeight = 0;

    private boolean mSnapshotting;

    public static enum ResizeType
    {
        NONE, ENLARGE, SHRINK
    }

    public SharedSpaceView(Context context)
    {
        super(context);
        mContext = context;
        initialize();
    }

    public SharedSpaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        initialize();
    }

    /**
     * resetData has to run first: initializeView ends in refreshStageDim, then setStageDim, then
     * reLayoutTiles, and that chain reads mTiles and mTilesById. The cast of getContext to
     * Activity requires an Activity context, or it throws ClassCastException.
     */
    public void initialize()
    {
        resetData();

        mStageSpace = new RelativeLayout(mContext);
        mStageRlp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        mStageSpace.setVisibility(View.VISIBLE);

        mEmptyPlaceholder = (LinearLayout) ((Activity) getContext()).
            getLayoutInflater().inflate(R.layout.stage_placeholder, null, false);

        mEmptyPlaceholder.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A locked user gets no media picker. updatePlaceholder also disables the view in
                // that case.
                if (!mLockedToMe)
                {
                    NotificationCenter.fire("a_open_mediap_picker", mRoomId, null, null);
                }
            }
        });

        mEmptyPlaceholderImage = (ImageView) mEmptyPlaceholder.findViewById(R.id.stageEmptyPlaceholderImage);
        mEmptyPlaceholderHeader = (TyphoidTextView) mEmptyPlaceholder.findViewById(R.id.stageEmptyPlaceholderHeader);
        mEmptyPlaceholderPrompt = (TyphoidTextView) mEmptyPlaceholder.findViewById(R.id.stageEmptyPlaceholderPrompt);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mEmptyPlaceholder.setLayoutParams(rlp);

        // Set up the list of transient messages
        mTransientHistoryScrollView = new HistoryScrollView(mContext);
        mTransientHistoryScrollView.setLayoutParams(new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT));
        // Together with HistoryScrollView.onTouchEvent returning false, this stops the user from
        // scrolling the list. It only moves through fullScroll calls.
        mTransientHistoryScrollView.setEnabled(false);
        mTransientHistoryScrollView.setVerticalScrollBarEnabled(false);

        mTransientMessages = new ArrayList<HistoryItemStageMessageView>(2 * MAX_HISTORY_ITEMS_IN_STAGE);

        mTransientHistoryLayout = new LinearLayout(mContext);
        // Top padding equal to the screen-size y value pushes the first messages down. With
        // fullScroll to the bottom, the newest message sits at the bottom edge. For example, with
        // a 1920 value the first message starts 1920 px into the content.
        mTransientHistoryLayout.setPadding(0, Util.getScreenSize(mContext).y, 0, 0);
        mTransientHistoryLayout.setOrientation(LinearLayout.VERTICAL);
        mTransientHistoryScrollView.addView(mTransientHistoryLayout);

        // Grabber pill is on the lower left
        mGrabber = new ImageView(mContext);
        mGrabber.setImageBitmap(Util.createPill(Util.getDp(mContext, 5), Util.getDp(mContext, 30), 0x88ffffff));
        RelativeLayout.LayoutParams grabberParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        grabberParams.leftMargin = Util.getDp(mContext, 5);
        grabberParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        grabberParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mGrabber.setLayoutParams(grabberParams);

        // Deselect tile on click of stage
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // No tile equals null, so every tile's controls are hidden.
                hideTileControls(null);
            }
        });

        initializeView();
    }

    public void initializeView()
    {

        // Children are re-added in this order. Later children draw above earlier ones, so the
        // placeholder, the message column and the grabber overlay the stage.
        this.removeAllViews();

        mStageSpace.setLayoutParams(mStageRlp);
        this.addView(mStageSpace);
        this.addView(mEmptyPlaceholder);
        this.addView(mTransientHistoryScrollView);
        this.addView(mGrabber);

        refreshStageDim();
    }

    public boolean isInStageSnapshotterMode()
    {
        // True when the stage view has been moved out of this view into another parent.
        return getStageView().getParent() != this;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Worked example at density 2: h = 1000 gives height = 1000 - 160 = 840. With mDim = 720,
        // bottomMargin = (840 - 720) / 2 = 60, which centres the stage in the area below the top
        // 80dp. If mDim exceeds that height, the margin goes negative.
        if (h > mMaxHeight)
        {
            // Keep track of the largest size we ever get.
            mMaxHeight = h;

            // Center the stage vertically in the height left over after the 80dp top area.
            final int height = h - Util.getDp(mContext, 80);
            mStageRlp.bottomMargin = (height - mDim) / 2;
            mStageRlp.height = mStageRlp.width = mDim;
            mStageRlp.addRule(CENTER_HORIZONTAL);
            mStageRlp.addRule(ALIGN_PARENT_BOTTOM);

            // Inset the empty placeholder inside the stage area.
            final int paddingDp = 15;
            final int paddingPx = Util.getDp(getContext(), paddingDp);

            RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams)
                mEmptyPlaceholder.getLayoutParams();

            // With mDim 720 and 15dp = 30 px, the placeholder is 660 px square. Its bottom margin
            // is 60 + 30 = 90, so it sits inset by 30 px on each side of the stage.
            llp.height = mDim - paddingPx * 2;
            llp.width = mDim - paddingPx * 2;
            llp.setMargins(0, 0, 0, mStageRlp.bottomMargin + paddingPx);

            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)
                mGrabber.getLayoutParams();
            // Centres the 30dp-tall grabber against the stage. With the numbers above, 60 + (720 -
            // 60) / 2 = 390 px from the bottom.
            rlp.bottomMargin = mStageRlp.bottomMargin + (mDim - Util.getDp(mContext, 30)) / 2;

            updateView();
        }
    }

    private void resetData()
    {
        mTiles = new ArrayList<TileView>();
        mTilesById = new HashMap<Integer, TileView>();
    }

    public void setRoomId(String roomId)
    {
        mRoomId = roomId;
        checkIfStageIsAdminLocked();
    }

    private void checkIfStageIsAdminLocked()
    {
        AppState.INSTANCE.getRoomAsync(mRoomId, new AppState.GetRoomCallback()
        {
            @Override
            public void callback(Status status, Room r)
            {
                // Locked means the room is admin-locked and this user lacks admin access. The
                // placeholder is refreshed inside the callback because the value arrives later.
                mLockedToMe = r.isAdminLocked() && !r.hasAdminAccess();
                updatePlaceholder();
            }
        });
    }

    private void updatePlaceholder()
    {
        if (mLockedToMe)
        {
            mEmptyPlaceholderImage.setImageResource(R.drawable.stage_locked);
            mEmptyPlaceholderHeader.setText(R.string.stage_empty_header_locked);
            mEmptyPlaceholderPrompt.setText(R.string.stage_empty_prompt_locked);
            mEmptyPlaceholder.setEnabled(false);
        }
        else
        {
            mEmptyPlaceholderImage.setImageResource(R.drawable.stage_add);
            mEmptyPlaceholderHeader.setText(R.string.stage_empty_header);
            mEmptyPlaceholderPrompt.setText(R.string.stage_empty_prompt);
            mEmptyPlaceholder.setEnabled(true);
        }
    }

    /////////////////// Tiles ////////////////////

    /**
     * Add a tile.
     */
    public void addTileView(TileView tile)
    {
        // A null tile is ignored. An id that is already present is logged and not added, which
        // keeps mTiles and mTilesById one-to-one.
        if (tile != null)
        {
            final int id = tile.getTileId();
            if (mTilesById.containsKey(id))
            {
                OKLog.i(TAG, "Ignoring duplicate add for tile " + id);
            }
            else
            {
                mTiles.add(tile);
                mTilesById.put(id, tile);
                tile.setOnStage(true);

                reLayoutTiles();
                updateView();
            }
        }
    }

    /**
     * Shift a tile and update it with any newly modified data.
     */
    public void shiftAndUpdateTile(Tile t, int toIndex)
    {
        // Removes the view and reinserts it at toIndex in the shortened list; for example, moving
        // C to 0 turns [A, B, C] into [C, A, B]. toIndex must lie between 0 and size - 1, or
        // List.add throws. The tile count is unchanged, so updateView is not needed.
        final int tileId = t.getId();
        TileView tileView = mTilesById.get(tileId);
        if (tileView == null)
        {
            OKLog.w(TAG, "Cannot find tile " + tileId + " to shift index");
        }
        else
        {
            mTiles.remove(tileView);
            tileView.setTile(t);
            mTiles.add(toIndex, tileView);

            reLayoutTiles();
        }
    }

    public boolean containsTile(int tileId)
    {
        return mTilesById.containsKey(tileId);
    }

    public TileView getTileAt(int index)
    {
        // Returns null for out-of-range indexes, including when the list is empty.
        return (index < 0 || index >= mTiles.size()) ? null : mTiles.get(index);
    }

    /**
     * Returns the metadata of the first tile in stage order whose publisher id matches. It returns
     * null for a null id or when nothing matches.
     */
    public Tecate.MediaTile getTileWithPublisherId(String publisherId)
    {
        Tecate.MediaTile tile = null;
        if (mTiles == null)
        {
            return tile;
        }
        if (publisherId == null)
        {
            return tile;
        }
        for (int i = 0; i < mTiles.size(); i++)
        {
            TileView tileView = mTiles.get(i);
            if (publisherId.equals(tileView.getTile().getMetadata().getPublisherId()))
            {
                return tileView.getTile().getMetadata();
            }
        }
        return tile;
    }

    /**
     * Full-stage params: mDim square, centred in mStageSpace.
     */
    private LayoutParams singleEnlargedTileParams()
    {
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mDim, mDim);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        return rlp;
    }

    public void reLayoutTiles()
    {
        int i;
        // Every child is removed first, so each pass rebuilds the stage from mTiles. The order of
        // mTiles alone sets the grid positions.
        mStageSpace.removeAllViews();

        // One-on-one mode takes priority over an enlarged tile when both are present.
        final TileView in1on1modeTile = in1on1mode();
        final TileView enlargedTile = mTilesById.get(mEnlargedTileId);

        if (in1on1modeTile != null || enlargedTile != null)
        {
            // If one of the tiles is the "other person" in 1on1mode or an enlarged tile,
            // that tile should be recreated as the sole large tile that fills stage.
            final TileView bigTile = in1on1modeTile != null ? in1on1modeTile : enlargedTile;

            mIn1on1Mode = (in1on1modeTile != null);

            addToStageSpace(bigTile, singleEnlargedTileParams());

            // Hides the other tiles that overlaps with the big tile
            for (i = 0; i < mTiles.size() && i < 4; i++)
            {
                if (mTiles.get(i) != bigTile)
                {
                    mTiles.get(i).setHiddenInStage(true);
                }
                else
                {
                    mTiles.get(i).setHiddenInStage(false);
                }
            }

        }
        else
        {
            mIn1on1Mode = false;

            // Unhide previously hidden tiles
            for (i = 0; i < mTiles.size() && i < 4; i++)
            {
                mTiles.get(i).setHiddenInStage(false);
            }

            // There are no tiles
            if (mTiles.size() == 0)
            {
                // No tile views are added here; the placeholder is shown instead.
                updateView();
            }
            // There is only 1 tile
            else if (mTiles.size() == 1)
            {
                // Make the first (only) tile fill the entire stage.
                addToStageSpace(mTiles.get(0), singleEnlargedTileParams());
            }
            // There are 2 or more tiles; lay out up to 4 of them
            else
            {
                // Tiles are half the size
                for (i = 0; i < mTiles.size() && i < 4; i++)
                {
                    // Grid cases: with 2 tiles the pair sit left and right, centred vertically.
                    // With 3 tiles, tiles 0 and 1 go on top and tile 2 is centred at the bottom.
                    // With 4 or more tiles, the first four fill the corners.
                    addSmallTileAtPosition(i, mTiles.get(i));
                }
            }
        }
    }

    private void addToStageSpace(TileView tile, RelativeLayout.LayoutParams rlp)
    {
        // A stage view that still has a parent, such as one moved elsewhere for snapshotting, is
        // skipped with a warning and does not appear on the stage.
        final View tileToAdd = tile.getStageView();
        if (tileToAdd.getParent() == null)
        {
            mStageSpace.addView(tileToAdd, rlp);
        }
        else
        {
            OKLog.w(TAG, "Tile " + tileToAdd + " already has a parent " + tileToAdd.getParent());
        }
    }

    private void addSmallTileAtPosition(int pos, TileView tile)
    {
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
            mDim / 2, mDim / 2);

        // The layout depends on the total count, not on pos alone. For pos 2, `pos < totalTiles -
        // 1` is true only when a fourth tile exists.
        final int totalTiles = mTiles.size();

        switch (pos)
        {
            case 0:
                rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                if (totalTiles > 2)
                {
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }
                else
                {
                    rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                }
                break;

            case 1:
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                if (totalTiles > 2)
                {
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }
                else
                {
                    rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                }
                break;

            case 2:
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                if (pos < totalTiles - 1)
                {
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }
                else
                {
                    rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                }
                break;

            case 3:
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;

            default:
                // Positions beyond 3 are not placed. reLayoutTiles never passes them, since it
                // stops at 4.
                return;
        }

        addToStageSpace(tile, rlp);
    }

    public void clearTiles()
    {
        // Take all the tiles off stage
        mStageSpace.removeAllViews();
        // Iterates a copy so that setOnStage callbacks that change mTiles cannot break the loop.
        ArrayList<TileView> tiles = new ArrayList<TileView>(mTiles);
        for (TileView view : tiles)
        {
            view.setOnStage(false);
        }
        // Replaces both collections with new empty ones.
        resetData();

        updateView();
    }

    private void updateView()
    {
        // The placeholder shows exactly when there are no tiles.
        mEmptyPlaceholder.setVisibility(mTiles.size() == 0
            ? View.VISIBLE
            : View.GONE);
    }

    public List<TileView> getTiles()
    {
        // Returns the live list, not a copy, so callers' changes bypass mTilesById and the layout.
        return mTiles;
    }

    public int getTileCount()
    {
        return (mTiles != null) ? mTiles.size() : 0;
    }

    public TileView removeTileById(int tileId)
    {
        TileView v;
        // An unknown id returns null and changes nothing.
        if (!mTilesById.containsKey(tileId))
        {
            v = null;
        }
        else
        {
            v = mTilesById.get(tileId);
            mTiles.remove(v);
            mTilesById.remove(tileId);
            mStageSpace.removeView(v);

            if (mTiles.size() == 0)
            {
                // Once the list is empty, both collections are replaced with new empty ones.
                resetData();
            }

            v.setOnStage(false);

            // Relayout runs after setOnStage(false), so the removed tile is no longer counted, and
            // updateView then shows the placeholder if it was the last one.
            reLayoutTiles();
            updateView();
        }

        return v;
    }

    /**
     * Replace a tile's backing view on the stage with another view.
     */
    public void replaceTileView(View from, View to)
    {
        if (mStageSpace.indexOfChild(from) == -1)
        {
            OKLog.i(TAG, "Cannot find view " + from + " in shared space");
        }
        else
        {
            mStageSpace.removeView(from);
            if (to.getParent() == null)
            {
                // The new view reuses the old view's layout params, so it takes over the same grid
                // slot and size.
                mStageSpace.addView(to, (RelativeLayout.LayoutParams) from.getLayoutParams());
            }
            else
            {
                OKLog.w(TAG, "Replace: Tile " + to + " already has a parent " + to.getParent());
            }
        }
    }

    public int getStageDim()
    {
        return mDim;
    }

    /**
     * This updates tile sizes at once. The stage's own params and margins change only in
     * onSizeChanged.
     */
    public void setStageDim(int dim)
    {
        mDim = dim;
        reLayoutTiles();
    }

    public void refreshStageDim()
    {
        mMetrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().
            getDefaultDisplay().getMetrics(mMetrics);
        // The stage side equals the display width in pixels, so the square stage spans the screen.
        setStageDim(mMetrics.widthPixels);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Registers for updates about the room held in mRoomId when the view is attached.
        Pickleback.Channel.registerForCMRoomUpdatedInRoom(mRoomId, this, this);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Pairs with the registration in onAttachedToWindow, so a detached view receives no room
        // updates.
        Pickleback.Channel.unregister(this);
    }

    @Override
    public void onCMRoomUpdated(Pickleback.CMRoomUpdated update)
    {
        // Refresh the lock state of the placeholder and its visibility
        checkIfStageIsAdminLocked();
        updateView();
    }

    public void setEnlargedTile(int tileId)
    {
        // Setting the current id again does nothing. -1 or a known id is stored, and an unknown id
        // clears the enlargement. Any change triggers a relayout.
        if (tileId != mEnlargedTileId)
        {
            if (tileId == -1 || containsTile(tileId))
            {
                mEnlargedTileId = tileId;
            }
            else
            {
                // Leave the enlarged tile unset (-1).
                OKLog.w(TAG, "Enlarged tile: " + tileId + " not found. Resetting.");
                mEnlargedTileId = -1;
            }
            reLayoutTiles();
        }
    }

    public int getEnlargedTileId()
    {
        return mEnlargedTileId;
    }

    public boolean isLargeTile(TileView tv)
    {
        // True for every tile in one-on-one mode and when there are 0 or 1 tiles; otherwise true
        // only for the enlarged tile. snapshot uses this to draw the tile at full or half size.
        return mIn1on1Mode
            || mTiles.size() <= 1
            || mEnlargedTileId == tv.getTileId();
    }

    /**
     * Returns whether a TileView is currently small and may be enlarged.
     */
    public boolean canEnlargeTile(TileView tv)
    {
        return !mLockedToMe && !isLargeTile(tv);
    }

    /**
     * Returns whether a TileView is currently enlarged and can be shrunk.
     */
    public boolean canShrinkTile(TileView tv)
    {
        // Shrinking is possible only for the enlarged tile in a multi-tile, non-one-on-one layout,
        // and only for an unlocked user.
        return !mLockedToMe && !mIn1on1Mode && mTiles.size() > 1 && mEnlargedTileId == tv.getTileId();
    }

    public boolean isIn1on1Mode()
    {
        return mIn1on1Mode;
    }

    public boolean hasPermission()
    {
        return !mLockedToMe;
    }

    public String getRoomId()
    {
        return mRoomId;
    }

    private TileView in1on1mode()
    {
        // One-on-one mode needs exactly two tiles, both AvatarView, with one of them isMe. It
        // returns the other one. Two avatars where neither or both are me return null.
        if (mTiles.size() != 2)
        {
            return null;
        }
        TileView otherPerson = null;
        boolean foundMe = false;
        for (int i = 0; i < 2; i++)
        {
            if (!(mTiles.get(i) instanceof AvatarView))
            {
                return null;
            }
            if (((AvatarView) mTiles.get(i)).isMe())
            {
                foundMe = true;
            }
            else
            {
                otherPerson = mTiles.get(i);
            }
        }
        return foundMe ? otherPerson : null;
    }

    public void hideTileControls(TileView except)
    {
        // Iterate over a copy in case the list changes during the loop.
        ArrayList<TileView> tiles = new ArrayList<TileView>(mTiles);
        for (TileView tv : tiles)
        {
            if (tv != except)
            {
                tv.hideControls();
            }
        }
    }

    public void onTileClicked(TileView tvClicked)
    {
        // Hide the controls of all other tiles
        hideTileControls(tvClicked);
        // Other tiles' controls are hidden before the clicked tile handles its click, so at most
        // this tile can keep its controls open.
        tvClicked.handleClick();
    }

    public void addTransientHistoryMessage(Room.Message msg, int maxWidth)
    {
        // Skip room events and placeholders
        if (msg.isRoomEvent() || msg.isPlaceholder())
        {
            return;
        }

        // First check to see if this message is already in the list
        HistoryItemStageMessageView existing;

        final Iterator<HistoryItemStageMessageView> iterator = mTransientMessages.iterator();
        while (iterator.hasNext())
        {
            existing = iterator.next();
            // A message id already in the column is not added twice.
            if (existing.getMessageId().equals(msg.getId()))
            {
                return;
            }
        }

        final Context context = getContext();
        final Room room = AppState.INSTANCE.getRoom(mRoomId);
        final HistoryItem item = HistoryItem.newItemFromMessage(msg, null, maxWidth);
        final HistoryItemStageMessageView messageView = new HistoryItemStageMessageView(context, item, room);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        messageView.setLayoutParams(llp);

        // Add message and remove extra if there are too many on stage now
        mTransientMessages.add(messageView);
        // Index -1 appends, so the column runs from oldest at the top to newest at the bottom.
        mTransientHistoryLayout.addView(messageView, -1);

        // Fade out all but the newest three transient messages
        for (int i = 0; i < mTransientMessages.size() - 1; i++)
        {
            HistoryItemStageMessageView existingMessageView = mTransientMessages.get(i);
            if (i < (mTransientMessages.size() - MAX_HISTORY_ITEMS_IN_STAGE))
            {
                existingMessageView.fadeOutNow();
            }
        }

        // Check if this message can be added to the Stage
        SharedSpace sharedSpace = RoomManager.INSTANCE.getSharedSpace();
        if (sharedSpace == null)
        {
            Util.logException(new Exception("Stage is unexpectedly null "));
        }
        else if (sharedSpace.getTiles().size() == 0 &&
            msg.isFeatureableOnStage() && msg.isFromMe())
        {
            // Just automatically add the message if the stage is currently empty
            NotificationCenter.fire("a_roomSharedSpaceAddMessage", mRoomId, msg, null);
            // Automatically hide this card and fade out -- it will show up in the tile
            messageView.fadeOutNow();
        }
        else if (!msg.isPlaceholder() && msg.isFeatureableOnStage() && msg.isFromMe() && sharedSpace != null)
        {
            // With tiles already on stage, my featureable message prompts: Yes adds it and fades
            // the card at once, No lets it fade normally.
            AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle("Add to Stage?")
                .setMessage("Show everyone this " + msg.getFeatureObjectText() + "?")
                .setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // User does not want to add to stage
                        dialog.cancel();
                        // Let it fade out
                        messageView.fadeOut();
                    }
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        NotificationCenter.fire("a_roomSharedSpaceAddMessage", mRoomId, msg, null);
                        dialog.dismiss();
                        // Automatically hide this card and fade out -- it will show up in the tile
                        messageView.fadeOutNow();
                    }
                })
                .create();
            // Don't dim behind the dialog so the user can see the message.
            alert.getWindow().setDimAmount(0);
            // Show the dialog!
            alert.show();
        }
        else
        {
            // Messages that are not mine or not featureable just fade normally.
            messageView.fadeOut();
        }

        messageView.setOnDismissListener(new HistoryItemStageMessageView.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                // Always delete this item and its component objects
                mTransientHistoryLayout.removeView(messageView);
                mTransientMessages.remove(messageView);
                mTransientHistoryScrollView.fullScroll(View.FOCUS_DOWN);
            }
        });

        // Posted so the scroll runs after the new child has been laid out; scrolling at once would
        // not reach it.
        mTransientHistoryScrollView.post(new Runnable()
        {
            @Override
            public void run()
            {
                mTransientHistoryScrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    public void cleanup()
    {
        // Calls cleanup on each tile still in mTiles, then recycles the grabber's bitmap.
        for (TileView t : mTiles)
        {
            t.cleanup();
        }
        Util.recycleBitmap(mGrabber);
    }

    public RelativeLayout getStageView()
    {
        return mStageSpace;
    }

    public Bitmap snapshot(int dim, boolean includeWatermark)
    {
        mSnapshotting = true;
        // Create the image to save the cropped Stage (background)
        Bitmap snapshotBmp = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
        Canvas snapshotCanvas = new Canvas(snapshotBmp);

        // Set when at least one tile draws, and cleared when a tile throws. The first exception
        // stops the loop, so later tiles are not drawn.
        boolean success = false;
        for (TileView tv : mTiles)
        {
            // Skipped tiles neither set nor clear success.
            if (!tv.canSnapshot())
            {
                OKLog.w(TAG, "Snapshot disabled for tile: " + tv);
                continue;
            }

            // Stage positions are scaled into the output size. Example: dim 512 and mDim 1024 give
            // scale 0.5, so a grid tile at left 512, top 512 is drawn at (256, 256) with side 256,
            // which is dim / 2.
            final float scale = (float) dim / (float) mDim;
            final int left = Math.round(tv.getStageView().getLeft() * scale);
            final int top = Math.round(tv.getStageView().getTop() * scale);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            try
            {
                tv.snapshot(snapshotCanvas, isLargeTile(tv) ? dim : dim / 2, left, top, paint);
                success = true;
            }
            catch (Exception e)
            {
                Util.logException(e);
                success = false;
                break;
            }

        }
        mSnapshotting = false;

        // If no tile drew or a tile failed, the result is null, so callers must handle a null bitmap.
        if (!success)
        {
            // Generating the image failed. Do not return partially-transparent Bitmap.
            snapshotBmp.recycle();
            snapshotBmp = null;
        }
        else if (includeWatermark)
        {
            // The watermark is drawn only on a successful snapshot, sized from dim / 3 with a 40dp
            // argument.
            Util.updateWatermarkTopLeft(mContext, snapshotCanvas, dim / 3, Util.getDp(mContext, 40));
        }

        return snapshotBmp;
    }

    public boolean isSnapshotting()
    {
        return mSnapshotting;
    }

    /**
     * onTouchEvent returns false, so touches that no message card consumes are not kept by the
     * scroll view and can reach the stage beneath.
     */
    private static class HistoryScrollView extends ScrollView
    {
        public HistoryScrollView(Context ctx)
        {
            super(ctx);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event)
        {
            return super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            return false;
        }
    }
}
