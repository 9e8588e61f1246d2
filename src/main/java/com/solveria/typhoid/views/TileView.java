/*
 * Abstract base for a shared-space tile view that layers a crossfading blurred background, lazily
 * created controls and a top preview overlay with save and flag buttons. Subclasses implement
 * doRefreshTile and getPreviewTitle, feed images through loadImage and pick a background with
 * setDesiredBlurredBackgroundIndex. Source bitmaps are blurred on one shared background thread,
 * and the results are posted back through AppState's handler before the crossfade runs. setTile
 * drives refreshTile, which syncs the manipulator border and fingerprint. setMessage has to run
 * before setTilePreviewDialog, or the overlay buttons do not exist yet and get no visibility
 * update.
 */
package com.solveria.typhoid.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.solveria.typhoid.AppState;
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.R;
import com.solveria.typhoid.RoomManager;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.Room;
import com.solveria.typhoid.model.SharedSpace;
import com.solveria.typhoid.model.Tile;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Implements the scan listener so this view can be passed straight to
 * MediaScannerConnection.scanFile for saved downloads.
 */
public abstract class TileView extends RelativeLayout implements MediaScannerConnection.OnScanCompletedListener {
  protected static final String TAG = Util.getLogTag(TileView.class);
  /**
   * Two clicks closer than this, measured with Util.now(), count as a double tap that tries to
   * resize the tile.
   */
  private static final int DOUBLE_CLICK_MAX_DURATION = 400;

  /**
   * Single-thread pool shared by every tile, so blurs run one at a time and off the UI thread.
   */
  public static ScheduledExecutorService sBlurExecutor = Executors.newScheduledThreadPool(1, new Util.NamedThreadFactory("TileView.sBlurExecutor"));

  protected Context mContext;
  /**
   * The two views trade roles after each crossfade: mBlurredBackground is the one currently shown,
   * and the other is the one that fades in next.
   */
  private ImageView mBlurredBackground, mBlurredBackgroundCrossfade;
  /**
   * Index currently shown, index requested and index requested while a fade was running; -1 means
   * none for each.
   */
  private int mBlurredBackgroundIndex, mBlurredBackgroundDesiredIndex, mBlurredBackgroundDeferredIndex;
  private boolean mBlurredBackgroundUpdating;
  /**
   * Blurred bitmaps ready to display, keyed by the index subclasses pass to loadImage.
   */
  private SparseArray<Bitmap> mBlurredImages;
  /**
   * Unblurred source bitmaps waiting for ensureBlurredImage; an entry is removed once its blurred
   * version is stored.
   */
  private SparseArray<Bitmap> mPendingBlurImages;
  protected TileControlsView mControlsView;
  protected Tile mTile;
  protected String mRoomId;
  protected SharedSpaceView mSharedSpaceView;
  protected View mSnapshotView;  // View being snapshotted
  protected View mPreviewView;  // Feel free to set this; by default it is "this"
  protected View mStageView; // Feel free to set this; by default it is "this"
  private ImageView mSaveBtn, mFlagBtn;
  private ProgressBar mDownloadProgress;
  /**
   * Download ids from the current save; the save finishes when the last one is reported through
   * "dlDone".
   */
  private Set<Long> mCurrentDownloadIds;
  protected boolean mOnStage, mHiddenInStage;
  protected TilePreviewDialog mTilePreviewDialog;
  private Room.Message mMessage;
  protected RelativeLayout mPreviewOverlay;
  /**
   * Time of the last click that showed controls without resizing, used as the start of the
   * double-tap window.
   */
  private long mLastToggleTime;

  public TileView(Context context, String roomId, SharedSpaceView ssv) {
    super(context);
    mContext = context;
    mRoomId = roomId;
    mSharedSpaceView = ssv;
    setBackgroundColor(0xff222222);
    // The crossfade view is added first and starts at alpha 0, so it sits under mBlurredBackground
    // until a fade brings it in.
    mBlurredBackgroundCrossfade = new ImageView(mContext);
    mBlurredBackgroundCrossfade.setScaleType(ImageView.ScaleType.CENTER_CROP);
    mBlurredBackgroundCrossfade.setLayoutParams(new RelativeLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    mBlurredBackgroundCrossfade.setAlpha(0.0f);
    // Shared translucent black image drawn over each view's background bitmap, which darkens
    // whichever blurred picture is set later.
    ColorDrawable transparent = new ColorDrawable(0x4d000000);
    mBlurredBackgroundCrossfade.setImageDrawable(transparent);
    addView(mBlurredBackgroundCrossfade);

    mBlurredBackground = new ImageView(mContext);
    mBlurredBackground.setLayoutParams(new RelativeLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    mBlurredBackground.setImageDrawable(transparent);
    mBlurredBackground.setAlpha(1.0f);
    addView(mBlurredBackground);
    initBlurredImages();

    // Initialize stage/preview view to be "this" but can be set explicitly (e.g. message preview-only)
    mStageView = this;
    mPreviewView = this;

    // Initialize translucent overlay along the top; hidden until shown in a preview
    mPreviewOverlay = new RelativeLayout(mContext);
    // The overlay is added last so it draws above both backgrounds; setTilePreviewDialog decides
    // when it is visible.
    mPreviewOverlay.setBackgroundColor(0xa0000000);
    mPreviewOverlay.setVisibility(View.GONE);
    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, Util.getDp(mContext, 40));
    rlp.addRule(ALIGN_PARENT_TOP);
    addView(mPreviewOverlay, rlp);
  }

  private void initBlurredImages() {
    mBlurredImages = new SparseArray<Bitmap>();
    mPendingBlurImages = new SparseArray<Bitmap>();
    mBlurredBackgroundIndex = -1;
    mBlurredBackgroundDesiredIndex = -1;
    mBlurredBackgroundDeferredIndex = -1;
  }

  /**
   * A quick second click tries enlarge first, then shrink, and fires the resize notification;
   * controls are shown either way. The toggle time only moves when no resize happened, so taps at
   * 0, 300 and 500 resize once at 300 and treat 500 as a fresh click, since 500 - 0 is not under
   * 400.
   */
  public void handleClick() {
    boolean didResize = false;
    if (Util.now() - mLastToggleTime < DOUBLE_CLICK_MAX_DURATION) {
      OKLog.w(TAG, "Trying to shrink/expand");
      if (mSharedSpaceView.canEnlargeTile(this)) {
        NotificationCenter.fire("a_sharedspace_resize_tile", getRoomId(), this, SharedSpaceView.ResizeType.ENLARGE);
        didResize = true;
      } else if (mSharedSpaceView.canShrinkTile(this)) {
        NotificationCenter.fire("a_sharedspace_resize_tile", getRoomId(), this, SharedSpaceView.ResizeType.SHRINK);
        didResize = true;
      }
    }
    boolean showingControls = showControls();
    if (!didResize && showingControls) {
      OKLog.i(TAG, "mLastToggleTime: " + mLastToggleTime);
      mLastToggleTime = Util.now();
    }
  }

  public boolean showControls() {
    // Returns false without creating controls while the tile is in a preview dialog or the shared
    // space is in snapshotter mode.
    if (!isTileInActionSheet() && !mSharedSpaceView.isInStageSnapshotterMode()) {
      if (mControlsView == null) {
        initControlsView();
      }
      return mControlsView.show();
    }
    return false;
  }

  private void initControlsView() {
    mControlsView = new TileControlsView(mContext, this);
    mControlsView.setLayoutParams(matchParentParams());
    ((ViewGroup) mStageView).addView(mControlsView);
  }

  /**
   * Builds a 40dp top-left flag button in the preview overlay, hidden until setTilePreviewDialog
   * shows it.
   */
  private void initFlagButton() {
      final TileView view = this;
      mFlagBtn = new ImageView(mContext);
      mFlagBtn.setBackgroundColor(0); // transparent
      mFlagBtn.setImageResource(R.drawable.flag_content);
      mFlagBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
      int dim = Util.getDp(mContext, 40);
      RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(dim, dim);
      rlp.addRule(ALIGN_PARENT_TOP);
      rlp.addRule(ALIGN_PARENT_LEFT);
      mFlagBtn.setVisibility(View.GONE);
      mPreviewOverlay.addView(mFlagBtn, rlp);

      mFlagBtn.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(final View v) {
              if (mMessage == null) {
                  OKLog.w(TAG, "Message isn't set yet for flagging");
              } else {
                  // The preview dialog is closed first so the report dialog is not stacked on top
                  // of it.
                  if (mTilePreviewDialog != null) {
                    mTilePreviewDialog.dismiss();
                  }
                  final EditText reason = new EditText(view.mContext);
                  AlertDialog alert = new AlertDialog.Builder(view.mContext)
                          .setTitle("Report Content")
                          .setMessage("Please briefly explain why you are reporting this content")
                          .setCancelable(true)
                          .setPositiveButton("Report", new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int w) {
                                  // The button stays disabled while the flag RPC is in flight and
                                  // is re-enabled in its callback, whatever the outcome.
                                  v.setEnabled(false);
                                  Pickleback.FlagMessageRequest req = Pickleback.FlagMessageRequest.newBuilder()
                                          .setMessageId(mMessage.getId())
                                          .setReason(reason.getText().toString()).build();
                                  PicklebackClient.INSTANCE.FlagMessage(mRoomId, req, new Rpc.Callback<Pickleback.EmptyResponse>() {
                                      @Override
                                      public void done(Status s, Pickleback.EmptyResponse r) {
                                          v.setEnabled(true);
                                          if (!s.ok()) {
                                              Util.shortToast("There was a problem reporting the content. Please try again later.");
                                          } else {
                                              Util.shortToast("Content reported");
                                          }
                                      }
                                  });
                              }
                          })
                          .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int whichButton) {
                                  dialog.dismiss();
                              }
                          }).create();
                  int spacing = Util.getDp(view.mContext, 15);
                  // Pads the reason field 15dp on the left and right inside the dialog.
                  alert.setView(reason, spacing, 0, spacing, 0);
                  alert.show();
              }
          }
      });
  }

  /**
   * Builds a 40dp top-right save button and an indeterminate spinner that shares its layout
   * params, so the spinner takes the button's place during a download.
   */
  private void initSaveControls() {
      final TileView view = this;
      mSaveBtn = new ImageView(mContext);
      mSaveBtn.setBackgroundColor(0); // transparent
      mSaveBtn.setImageResource(R.drawable.button_save);
      mSaveBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
      int dim = Util.getDp(mContext, 40);
      RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(dim, dim);
      rlp.addRule(ALIGN_PARENT_TOP);
      rlp.addRule(ALIGN_PARENT_RIGHT);
      mSaveBtn.setVisibility(View.GONE);
      mPreviewOverlay.addView(mSaveBtn, rlp);

      mDownloadProgress = new ProgressBar(mContext);
      mDownloadProgress.setIndeterminate(true);
      mDownloadProgress.setLayoutParams(mSaveBtn.getLayoutParams());
      mDownloadProgress.setVisibility(View.GONE);
      mPreviewOverlay.addView(mDownloadProgress);

      mSaveBtn.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
              // The button gives way to the spinner, the completion listener is registered, and
              // only then are the downloads started.
              mSaveBtn.setVisibility(View.GONE);
              mDownloadProgress.setVisibility(View.VISIBLE);
              NotificationCenter.register("dlDone", view, new NotificationCenter.Callback() {
                  @Override
                  public void receive(Object arg1, Object arg2) {
                      Long downloadId = (Long) arg1;
                      // "dlDone" is reported for any download, so ids that are not from this save
                      // are ignored.
                      if (mCurrentDownloadIds.contains(downloadId)) {
                          DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                          boolean success = false;
                          Uri downloadedUri = dm.getUriForDownloadedFile(downloadId);
                          if (downloadedUri != null) {
                              MediaScannerConnection.scanFile(view.mContext,
                                      new String[] {Util.getPath(view.mContext, downloadedUri)},
                                      new String[] {dm.getMimeTypeForDownloadedFile(downloadId)},
                                      view);
                              // success describes only the download just finished, so the toast
                              // reflects whichever one completed last.
                              success = true;
                          }

                          // Clean up cached download ids
                          mCurrentDownloadIds.remove(downloadId);
                          if (mCurrentDownloadIds.size() == 0) {
                              if (success) {
                                  Util.shortToast("Download complete");
                              } else {
                                  Util.shortToast("Download failed. Please check your internet connection and try again.");
                              }

                              // The save button returns only if the tile is still in a preview
                              // dialog.
                              mSaveBtn.setVisibility(isTileInActionSheet() ? View.VISIBLE : View.GONE);
                              mDownloadProgress.setVisibility(View.GONE);
                              NotificationCenter.unregister(view);
                          }
                      }
                  }
              });

              // Cache the current download ids so we can unregister later.
              if (mCurrentDownloadIds == null) {
                  mCurrentDownloadIds = new HashSet<Long>();
              }
              for (Long id : AppState.INSTANCE.downloadMessageToCameraRoll(mMessage)) {
                  // Ids of -1 are not tracked, so a message whose downloads all return -1 leaves
                  // the set empty.
                  if (id != -1) {
                      mCurrentDownloadIds.add(id);
                  }
              }
              // Nothing was queued, so the failure state is shown right away and the listener is
              // removed.
              if (mCurrentDownloadIds.size() == 0) {
                  Util.shortToast("Download failed. Please check your internet connection and try again.");
                  mSaveBtn.setVisibility(isTileInActionSheet() ? View.VISIBLE : View.GONE);
                  mDownloadProgress.setVisibility(View.GONE);
                  NotificationCenter.unregister(view);
              }
          }
      });
  }

  @Override
  public void onScanCompleted(String path, Uri uri) {
    // A null uri means the scan failed; it is only logged.
    if (uri == null) {
      OKLog.w(TAG, "Media scan failed for " + path);
    }
  }

  /**
   * Empty default; subclasses may override it.
   */
  protected void onShowControls() {
  }

  protected void onHideControls() {
  }

  // Hook for derived classes to alter UI so aren't distracted by control transition
  protected void onControlsFadingOut() {
  }

  public void hideControls() {
    if (mControlsView != null) {
      mControlsView.hide();
    }
  }

  public void hideControlsAndBorder() {
    hideControls();
    if (mControlsView != null) {
      // The border is hidden only when the controls view has already been created.
      mControlsView.hideBorder();
    }
  }

  public boolean isShowingControls() {
    return mControlsView != null && mControlsView.isShowingControls();
  }

  public Tile getTile() {
    return mTile;
  }

  public void setMessage(Room.Message message) {
      mMessage = message;
      // Save and flag buttons are built only for these message types; for others both stay null
      // and setTilePreviewDialog skips them. message must be non-null.
      if (mMessage.getType() == 2 || mMessage.getType() == 15 || mMessage.getType() == 1) {
          initSaveControls();
          initFlagButton();
      }
  }

  public void setTile(Tile tile) {
    Tile oldTile = mTile;
    mTile = tile;
    // initTile runs only for the first tile; later tiles refresh only when their metadata differs,
    // so a new tile with equal metadata is stored without a refresh. tile must be non-null.
    if (oldTile == null || !oldTile.getMetadata().equals(mTile.getMetadata())) {
      if (oldTile == null) {
        initTile(tile);
      }
      refreshTile();
    }
  }

  protected void initTile(Tile t) {
  }

  public void setOnStage(boolean onStage) {
    mOnStage = onStage;
    // Leaving the stage also clears the hidden flag and removes the controls and border.
    if (!onStage) {
      mHiddenInStage = false;
      hideControlsAndBorder();
    }
  }

  public int getTileId() {
    return (mTile != null ? mTile.getId() : 0);
  }

  public boolean tileIsIrreplaceable() {
    return (mTile != null ? mTile.getMetadata().getIrreplaceable() : false);
  }

  public boolean isOnStage() {
    return mOnStage;
  }

  public String getRoomId() {
    return mRoomId;
  }

  /**
   * If the bitmap is not blurred yet, the blur is scheduled and its post-back calls
   * updateBlurredBackground again with this index.
   */
  protected void setDesiredBlurredBackgroundIndex(int newIndex) {
    mBlurredBackgroundDesiredIndex = newIndex;
    updateBlurredBackground();
  }

  private void updateBlurredBackground() {
    // A request made during a fade is stored as deferred, and the latest one wins. For example,
    // asking for 3 while fading to 2 starts the fade to 3 once fade 2 ends. If no blurred bitmap
    // exists yet, the shown index becomes -1 so that a later retry is not skipped.
    if (mBlurredBackgroundDesiredIndex >= 0) {
      ensureBlurredImage(mBlurredBackgroundDesiredIndex);
      final int newIndex = mBlurredBackgroundDesiredIndex;
      if (newIndex != mBlurredBackgroundIndex) {
        if (mBlurredBackgroundUpdating) {
          mBlurredBackgroundDeferredIndex = newIndex;
        } else {
          final Bitmap bitmap = mBlurredImages.get(newIndex);
          if (bitmap != null) {
            mBlurredBackgroundUpdating = true;
            Log.w(TAG, "Starting to cross fade to " + newIndex);
            mBlurredBackground.animate().setDuration(200).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
              // ViewPropertyAnimator keeps this listener for later animations of the same view,
              // including its next fade-in as the crossfade view, so the flag makes the swap run
              // once.
              boolean done = false;

              @Override
              public void onAnimationEnd(Animator animation) {
                if (!done) {
                  done = true;
                  mBlurredBackgroundUpdating = false;
                  Log.w(TAG, "Done cross fading " + newIndex);
                  // Drops the old bitmap from the faded-out view, which becomes the next crossfade
                  // target at alpha 0.
                  mBlurredBackground.setBackgroundDrawable(null);
                  ImageView temp = mBlurredBackground;
                  mBlurredBackground = mBlurredBackgroundCrossfade;
                  mBlurredBackgroundCrossfade = temp;
                  if (mBlurredBackgroundDeferredIndex != -1) {
                    int deferredIndex = mBlurredBackgroundDeferredIndex;
                    mBlurredBackgroundDeferredIndex = -1;
                    setDesiredBlurredBackgroundIndex(deferredIndex);
                  }
                }
              }
            });
            mBlurredBackgroundCrossfade.setBackgroundDrawable(new BitmapDrawable(bitmap));
            mBlurredBackgroundCrossfade.animate().setDuration(200).alpha(1.0f);
            // The index is set when the fade starts, so repeat requests for the same index during
            // the fade are ignored.
            mBlurredBackgroundIndex = newIndex;
          } else {
            mBlurredBackgroundIndex = -1;
          }
        }
      }
    }
  }

  /**
   * Does nothing when no source is pending; otherwise it blurs with value 32 on sBlurExecutor and
   * moves the result into mBlurredImages on the main handler.
   */
  private void ensureBlurredImage(final int index) {
    final Bitmap bmp = mPendingBlurImages.get(index);
    if (bmp != null) {
      sBlurExecutor.execute(new Runnable() {
        @Override
        public void run() {
          final Bitmap blurred = Util.fastblur(bmp, 32);
          AppState.INSTANCE.handler.post(new Runnable() {
            @Override
            public void run() {
              // Both maps are only changed here, on the handler thread, alongside UI work.
              mPendingBlurImages.remove(index);
              mBlurredImages.put(index, blurred);
              updateBlurredBackground();
            }
          });
        }
      });
    }
  }

  protected void clearBlurredImages() {
    // Only blurred bitmaps are recycled; pending sources are dropped but not recycled, and all
    // three indices return to -1.
    for (int i = 0; i < mBlurredImages.size(); i++) {
      Bitmap bm = mBlurredImages.valueAt(i);
      if (bm != null) {
        bm.recycle();
      }
    }
    initBlurredImages();
  }

  // Load the image and also store a blurred version for debounced tile transitions
  protected void loadImage(final String url, ImageView iv, final int index, final Runnable imageLoaded) {
    AQuery aq = new AQuery(iv);
    Bitmap cached = aq.getCachedImage(url);
    // On a cache hit the image is set at once and its source is stored without starting a blur; a
    // later setDesiredBlurredBackgroundIndex starts it.
    if (cached != null) {
      iv.setImageBitmap(cached);
      if (imageLoaded != null) {
        imageLoaded.run();
      }
      mPendingBlurImages.put(index, cached);
    } else {
      BitmapAjaxCallback cb = new BitmapAjaxCallback() {
        @Override
        protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
          super.callback(url, iv, bm, status);
          if (imageLoaded != null) {
            imageLoaded.run();
          }
          mPendingBlurImages.put(index, bm);
          updateBlurredBackground();
        }
      };
      cb.animation(-1);
      // Loads with memory and file caching, downsampled toward the stage dimension, with no
      // fallback image.
      aq.image(url, true, true, mSharedSpaceView.getStageDim(), 0, cb);
    }
  }

  public void setTilePreviewDialog(TilePreviewDialog previewDialog) {
      mTilePreviewDialog = previewDialog;

      if (mSaveBtn != null) {
          // A non-null dialog means the tile is shown as a preview, so the save button appears
          // only then.
          mSaveBtn.setVisibility(previewDialog != null ? View.VISIBLE : View.GONE);
      }

      if (mFlagBtn != null) {
          // Flagging is offered in the preview only for messages not sent by the current user, or
          // when there is no message.
          mFlagBtn.setVisibility((isTileInActionSheet() && (mMessage == null || !mMessage.isFromMe())) ? View.VISIBLE : View.GONE);
      }

      if (isTileInActionSheet() && (mMessage == null || mMessage.getType() != 10)) {
          mPreviewOverlay.setVisibility(View.VISIBLE);
          // Brought to the front so the overlay draws above the backgrounds and any controls added
          // to this view.
          bringChildToFront(mPreviewOverlay);
      } else {
          mPreviewOverlay.setVisibility(View.GONE);
      }
  }

  public boolean isTileInActionSheet() {
      return mTilePreviewDialog != null;
  }

  public void setHiddenInStage(boolean hidden) {
    mHiddenInStage = hidden;
    if (hidden) {
      hideControlsAndBorder();
    }
  }

  public boolean isHiddenInStage() {
    return mHiddenInStage;
  }

  /**
   * Creates the controls if needed, shows the manipulator border when an id is set and the
   * fingerprint when lifted; doRefreshTile runs even without a tile.
   */
  public void refreshTile() {
    Tile t = getTile();
    if (t != null) {
      if (mControlsView == null) {
        initControlsView();
      }
      if (!t.getManipulatorId().isEmpty()) {
        mControlsView.setBorder(t.getManipulatorId(), t.getManipulatorColor());
      } else {
        mControlsView.hideBorder();
      }
      if (t.isLifted()) {
        mControlsView.showFingerprint(t.getManipulatorColor());
      } else {
        mControlsView.hideFingerprint();
      }
    }
    doRefreshTile();
  }

  protected abstract void doRefreshTile();

  protected abstract String getPreviewTitle();

  public boolean hasManipulator() {
    if (mControlsView == null) {
      return false;
    }
    String manipulator = mControlsView.getManipulator();
    // True only when someone other than the current user manipulates the tile, and false before
    // the controls exist.
    return (manipulator != null && !manipulator.isEmpty() && !manipulator.equals(AppState.INSTANCE.getMyId()));
  }

  protected boolean canSnapshot() {
    return isOnStage() && !isHiddenInStage() && !isTileInActionSheet();
  }

  /**
   * Draws the blurred background and then the snapshot view's drawing cache, each scaled into a
   * targetDim square. For example, dim 100 at (200, 0) fills rect 200,0,300,100. Subclasses must
   * set mSnapshotView, or this throws.
   */
  protected void snapshot(Canvas canvas, int targetDim, int targetLeft, int targetTop, Paint p) {
    View snapshotView = getSnapshotView();
    if (snapshotView == null) {
      RuntimeException e = new RuntimeException("Snapshot is null for " + this);
      throw e;
    }

    mSharedSpaceView.getStageDim();
    RectF destRectF = new RectF(targetLeft, targetTop, targetLeft + targetDim, targetTop + targetDim);
    if (mBlurredBackgroundIndex != -1) {
      Bitmap bgBmp = mBlurredImages.get(mBlurredBackgroundIndex);
      if (bgBmp != null) {
        canvas.drawBitmap(bgBmp, null, destRectF, p);
      }
    }
    snapshotView.setDrawingCacheEnabled(true);
    canvas.drawBitmap(snapshotView.getDrawingCache(), null, destRectF, p);
  }

  public View getSnapshotView() {
    return mSnapshotView;
  }

  protected String getPreviewPrompt() {
    return "Show everyone by adding it to Stage.";
  }

  public View getStageView() {
    return mStageView;
  }

  public void setStageView(View tv) {
    mStageView = tv;
  }

  public View getPreviewView() {
    return mPreviewView;
  }

  public SharedSpaceView getSharedSpaceView() {
    return mSharedSpaceView;
  }

  public boolean isMessageInSharedSpace() {
    boolean exists = false;
    Tile tile = getTile();
    if (tile != null && tile.getMetadata().hasMessageId()) {
      String existingMessageId = tile.getMetadata().getMessageId();
      SharedSpace sharedSpace = RoomManager.INSTANCE.getSharedSpace();
      if (sharedSpace != null) {
        List<Tile> tiles = sharedSpace.getTiles();
        // The scan covers every tile, including this tile's own entry if it is in the shared
        // space.
        for (Tile t : tiles) {
          if (existingMessageId.equals(t.getMetadata().getMessageId())) {
            exists = true;
          }
        }
      }
    }
    return exists;
  }

  private static RelativeLayout.LayoutParams matchParentParams() {
    return new RelativeLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
  }

  public void cleanup() {
    OKLog.i(TAG, "Cleaning up tileview " + this);
    // Backgrounds are cleared before clearBlurredImages recycles bitmaps, so neither view still
    // holds a recycled one.
    mBlurredBackground.setBackgroundDrawable(null);
    mBlurredBackgroundCrossfade.setBackgroundDrawable(null);
    clearBlurredImages();
  }
}
