/*
 * Shows a tile's list of photo URLs as a swipeable pager of zoomable images, and keeps the pager,
 * the "n of m" label and the tile's stored index, zoom scale and content offsets in step.
 * setPhotos builds one container per URL, and the adapter serves those prebuilt containers.
 * doRefreshTile and setCurrentPhotoIndex move the pager to match the tile metadata. onPageSelected
 * and onZoom write user changes back into the tile and fire "a_sharedspace_tile_updated". Whether
 * paging and zooming are allowed comes from the room's admin lock and is recomputed on every room
 * update, while the inner pager's touch interception decides between click, paging and the end of
 * a pan.
 */
package com.solveria.typhoid.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.Tecate;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.Room;
import com.solveria.typhoid.model.Tile;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;
import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * View that contains a pager of images
 */
public class PhotosTileView extends TileView implements ViewPager.OnPageChangeListener, Pickleback.Channel.CMRoomUpdatedListener {

	protected static final String TAG = Util.getLogTag(PhotosTileView.class);
	private PhotosViewPager mViewPager;
	/**
	 * One container per photo, in page order; the adapter reads this list directly, so replacing
	 * it must be followed by notifyDataSetChanged.
	 */
	private List<ImageViewContainer> mImageViews;
	private PhotoStackPagerAdapter mAdapter;
	/**
	 * False only when the room is admin-locked and the user lacks admin access, or before any room
	 * has loaded; it gates zoom, scroll and swiping.
	 */
	private boolean mCanPageViews;
	

	/**
	 * Swipe view for controls
	 */
	private TileControlsView.SwipeView mSwipeControlsView;
    private TextView mTextView;
    /**
     * Bound to the constructing thread's looper; it steps the fake-drag animation one frame per
     * post.
     */
    private Handler mHandler = new Handler();
	
	public PhotosTileView(Context ctx, String roomId, SharedSpaceView sharedSpaceView) {
		super(ctx, roomId, sharedSpaceView);
        init(ctx, roomId);
	}


    @Override
	public Tile getTile() {
		return mTile;
	}


	@Override
	protected void doRefreshTile() {
		// Re-applies the stored index so the pager follows metadata changes; true animates the
		// zoom restore.
		setCurrentPhotoIndex(mTile.getMetadata().getPhotoStackIndex(), true);
	}

	@Override
	public void setHiddenInStage(boolean hidden) {
		super.setHiddenInStage(hidden);
		setVisibility(hidden ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public int getTileId() {
		// Returns 0 while no tile is set.
		return mTile != null ? mTile.getId() : 0;
	}

	@Override
	protected void initTile(Tile tile) {
		setPhotos(mTile.getMetadata().getPhotoStackImageUrlsList());
	}

    private void updateCanPageViews() {
        Room r = AppState.INSTANCE.getRoom(mRoomId);
        if (r == null) {
            // On a missing room, mCanPageViews keeps its previous value.
            OKLog.w(TAG, "Cannot load room " + mRoomId);
        } else {

            // Example: a locked room without admin access gives false, and an unlocked room gives
            // true whatever the access.
            mCanPageViews = r.isAdminLocked() ? r.hasAdminAccess() : true;
            updateImageViewAbilities();

        }
    }

    private void updateImageViewAbilities() {
        if (mImageViews != null) {
            // Only views already in the list are updated, so setPhotos calls this again after
            // building new ones.
            for (int i = 0; i < mImageViews.size(); i++) {
                ImageViewTouch iv = mImageViews.get(i).imageView;
                iv.setScaleEnabled(mCanPageViews);
                iv.setScrollEnabled(mCanPageViews);
            }
        }
    }

	private void resetData() {
		// Old bitmaps are recycled before the list is replaced.
		disposeImages();
		
		mImageViews = new ArrayList<ImageViewContainer>();
		
		clearBlurredImages();
		
		// The adapter is still null on the first call from init, because resetData runs before the
		// adapter is created.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	

	private void disposeImages() {
		if (mImageViews != null) {
			for (ImageViewContainer c : mImageViews) {
				Drawable d = c.imageView.getDrawable();
				if (d != null) {
					// Only these two drawable types have their bitmaps recycled, but every image
					// view is disposed.
					if (d instanceof BitmapDrawable) {
						Util.recycleBitmapDrawable((BitmapDrawable)d);
					} else if (d instanceof FastBitmapDrawable) {
						((FastBitmapDrawable)d).getBitmap().recycle();
					}
				}
				c.imageView.dispose();
			}
		}
	}
	
	public void setPhotos(List<String> photos) {
		// A null list clears all state; an empty list takes the else branch and leaves zero pages.
		if (photos == null) {
			resetData();
		} else {
			disposeImages();
			
			List<ImageViewContainer> images = new ArrayList<ImageViewContainer>(photos.size());

            for (int i = 0; i < photos.size(); i++) {
                String url = photos.get(i);

                // Make contents of the page
                ImageViewContainer container = new ImageViewContainer(mContext);
                container.setLayoutParams(matchParentCenteredParams());

                // Set up network image view
                final ImageViewTouch iv = new ImageViewTouch(mContext, this);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                iv.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                iv.setLayoutParams(matchParentCenteredParams());
                container.imageView = iv;
                container.addView(iv);

                final ProgressBar spinner = new ProgressBar(mContext);
                spinner.setIndeterminate(true);
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Util.getDp(mContext, 30), Util.getDp(mContext, 30));
                rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
                spinner.setLayoutParams(rlp);
                container.addView(spinner);

                // Load image callback
                loadImage(url, iv, i, new Runnable() {
                    @Override
                    public void run() {
                        spinner.setVisibility(View.GONE);
                    }
                });

                images.add(container);
			}
			
			// The list is swapped in only after every container is built; the new views then get
			// the current paging permission.
			mImageViews = images;
			updateImageViewAbilities();
			mAdapter.notifyDataSetChanged();
		}
	}
	
	
	private class PhotoStackPagerAdapter extends PagerAdapter {
		public PhotoStackPagerAdapter() {}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages are prebuilt rather than created per position, and the same container is both
			// added and returned as the key, which isViewFromObject matches by identity.
			RelativeLayout img = mImageViews.get(position);
			container.addView(img, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			
			return img;
		}

		@Override
		public int getCount() {
			return mImageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
		}

		/**
		 * Only detaches the page view; its container stays in mImageViews and can be added again
		 * later.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

	}

	/**
	 * Indices at or beyond the photo count are ignored. Once the pager has a width and the target
	 * differs, it animates a 200 ms fake drag; otherwise it jumps. Either way it then restores the
	 * stored zoom on the target image and updates the background.
	 */
	public void setCurrentPhotoIndex(final int index, boolean animateScale) {
		if (index < mImageViews.size()) {
			if (mViewPager.getWidth() > 0) {
				// Example: a width of 1080, current page 0 and target 2 give 2160 pixels to drag.
				float totalOffset = (index - mViewPager.getCurrentItem()) * mViewPager.getWidth();
				// If the pager refuses to start a fake drag, the else branch jumps straight to the
				// index.
				if (totalOffset != 0 && mViewPager.beginFakeDrag()) {
					final long startTime = System.currentTimeMillis();
					final float totalOffsetRef = totalOffset;
					final long durationMs = 200;
					mHandler.post(new Runnable() {
						
						private float lastOffset = 0;
						@Override
						public void run() {
							long now = System.currentTimeMillis();
							// Make sure we don't go over the total duration
							float currentMs = Math.min(durationMs, now-startTime);
							// Each frame drags only the step since the last frame. With a total of
							// 2160 at 100 ms, the target is 1080; if 700 was already applied, dx
							// is 380.
							float dx = (totalOffsetRef * (currentMs/durationMs)) - lastOffset;
							lastOffset += dx;
							
							boolean cont = true;
							if (!mViewPager.isFakeDragging()) {
								cont = mViewPager.beginFakeDrag();
							}
							// Negated, because dragging the content left moves toward higher
							// pages.
							mViewPager.fakeDragBy(-1 * dx);
							
							// Stops once 200 ms have elapsed or a fake drag cannot resume;
							// setCurrentItem then snaps to the exact page in case the drag fell
							// short.
							if (cont && currentMs < durationMs) {
								mHandler.post(this);
							} else {
								mViewPager.endFakeDrag();
								mViewPager.setCurrentItem(index);
								setCurrentLabelText(index);
								mHandler.removeCallbacks(this);
							}
						}
					});
				} else {
					mViewPager.setCurrentItem(index);
					setCurrentLabelText(index);
				}
			} else {
				mViewPager.setCurrentItem(index);
				setCurrentLabelText(index);
			}
			
			Tile.PhotoTile tile = (Tile.PhotoTile) mTile;
			// A 1 ms duration applies the zoom with no visible animation.
			float animationDuration = animateScale ? 250 : 1;
			float zoomScale = tile.getPhotoStackZoomScale();
			float contentOffsetX = tile.getPhotoStackContentOffsetX();
			float contentOffsetY = tile.getPhotoStackContentOffsetY();
			ImageViewTouch iv = mImageViews.get(index).imageView;
			// A negative stored scale means no zoom is stored, so the image is reset to scale 1
			// instead.
			if (zoomScale >= 0) {
				iv.setDeferredScale(zoomScale, 320, contentOffsetX, contentOffsetY, animationDuration);
			} else {
				iv.setDeferredScale(0, 1, -1, -1, 0);
				iv.zoomTo(1.0f, animationDuration);
			}
			
			// Update the background image
			setDesiredBlurredBackgroundIndex(index);
		}

	}

    private void init(Context ctx, String roomId) {

        mContext = ctx;

        setBackgroundColor(0xFF000000);

        // initialize internal state
        resetData();

        // Set up view pager
        mViewPager = new PhotosViewPager(mContext, this);
        // Created after resetData so mImageViews exists before the adapter's getCount is called.
        mAdapter = new PhotoStackPagerAdapter();
        mViewPager.setAdapter(mAdapter);

        // Add the paging view into the container
        addView(mViewPager, matchParentCenteredParams());
        mSnapshotView = mViewPager;

        mTextView = new TextView(mContext);
        mTextView.setTypeface(AppState.INSTANCE.fontRegular);
        mTextView.setTextColor(Color.parseColor("#FFFFFF"));
        mTextView.setTextSize(16);
        mTextView.setSingleLine(true);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The bottom margin is 20 raw pixels, not dp.
        rlp.setMargins(0,0,0,20);
        mTextView.setLayoutParams(rlp);

        addView(mTextView);


        // Set up swipe controls view

        mSwipeControlsView = new TileControlsView.SwipeView(ctx, "Swipe photos");
        addView(mSwipeControlsView, TileControlsView.SwipeView.getTileFooterParams(mContext));

        // Update whether or not to allow images
        updateCanPageViews();

    }

    private void setCurrentLabelText(int index) {
        // Only label when there is more than one photo
        if (mImageViews.size() > 1) {
            // One-based: index 0 of 3 shows "1 of 3". With a single photo, the existing text is
            // left unchanged.
            mTextView.setText( (index+1) + " of " + mImageViews.size());
        }
    }

    private void hideLabelText() {
        mTextView.setVisibility(GONE);
    }

    private void showLabelText() {
        mTextView.setVisibility(VISIBLE);
    }
	
	private static RelativeLayout.LayoutParams matchParentCenteredParams() {
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        return rlp;
	}

	/**
	 * Pairs each page layout with its zoomable image, so disposal and ability updates reach the
	 * image without searching the children.
	 */
	static class ImageViewContainer extends RelativeLayout {
		public ImageViewTouch imageView;

		public ImageViewContainer(Context context) {
			super(context);
		}
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
        OKLog.i(TAG, "onPageSelected " + position);
		// isPaging is set only by a move the pager intercepts, so selections made by
		// setCurrentPhotoIndex while no swipe is active are not written back to the tile.
		if (mViewPager.isPaging) {
			OKLog.i(TAG, "paging to photo # " + position);
			
			// Update deferred properties
			ImageViewTouch iv = mImageViews.get(mViewPager.getCurrentItem()).imageView;
			// Clears the deferred scale and resets the zoom to 1 on the image at getCurrentItem.
			iv.setDeferredScale(0, 1, -1, -1, 0);
			iv.zoomTo(1, 1); // reset the zoom to 1.0
			
			iv = mImageViews.get(position).imageView;

            // The new index is stored with the scale converted from 1.0, matching the zoom reset
            // just applied.
            setCurrentLabelText(position);

			((Tile.PhotoTile)mTile).setPhotoStackIndex(
					position, 
					iv.iPhoneScaleFromAndroid(1.0f));
			
			NotificationCenter.fire(
					"a_sharedspace_tile_updated",
					mRoomId, 
					this,
					Tecate.SharedSpaceUpdate.Type.UPDATE);

			// Update the background image
			setDesiredBlurredBackgroundIndex(position);
		}
		

		// The dots are redrawn only while the swipe controls are on screen.
		if (mSwipeControlsView.isShown()) {
			mSwipeControlsView.drawSwiperDots(mImageViews.size(), position);
		}		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
		// When we're done scrolling, cancel paging, this prevents events from 
		// happening if the image is purely being zoomed
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			// Clearing the flag at idle keeps a later zoom-only gesture from counting as paging.
			mViewPager.isPaging = false;
		}

    }

    /**
     * Called when the zoom scale or content offset of the current image changes
     */
	public void onZoom(float scale, int offsetX, int offsetY) {
		
		// Set flag that we've updated the tile, if we need to fire 
		boolean tileUpdated = false;
		Tile.PhotoTile tile = ((Tile.PhotoTile)mTile);
		
		// Update zoom scale
		float zoomScale = tile.getPhotoStackZoomScale();
		// Tolerance of 0.01: a stored 1.00 against 1.005 is kept, while 1.02 is written. A
		// negative stored scale is always replaced.
		if (zoomScale < 0 || Math.abs(zoomScale-scale) > .01) {
			((Tile.PhotoTile)mTile).setPhotoStackZoomScale(scale);
			tileUpdated = true;
		}
		
		// Update offsets
		float cx = tile.getPhotoStackContentOffsetX();
		float cy = tile.getPhotoStackContentOffsetY();
		// Offsets are compared exactly, and a negative stored value counts as unset.
		if (cx < 0 || cy < 0 || cx != offsetX || cy != offsetY) {
			((Tile.PhotoTile)mTile).setPhotoStackContentOffsets(offsetX, offsetY);
			tileUpdated = true;
		}
		
		
		// Notify listeners of the tile change
		if (tileUpdated) {
			// A single notification covers both scale and offset changes.
			NotificationCenter.fire(
					"a_sharedspace_tile_updated",
					mRoomId, 
					this,
					Tecate.SharedSpaceUpdate.Type.UPDATE);			
		}
	}

	
	@Override
	protected void onShowControls() {
		OKLog.i(TAG, "onShowControls");
        
        // Don't show swipe controls for a single image
		if (mImageViews.size() > 1) {
            // The label is hidden while the dots show the position; with a single photo nothing is
            // shown.
            hideLabelText();
			mSwipeControlsView.drawSwiperDots(mImageViews.size(), mTile.getMetadata().getPhotoStackIndex());
			mSwipeControlsView.setVisibility(View.VISIBLE);
        }
	}

	@Override
	protected void onHideControls() {
		OKLog.i(TAG, "onHideControls");
		
		mSwipeControlsView.setVisibility(View.GONE);

        // The label returns even for a single photo, whose text setCurrentLabelText never sets.
        showLabelText();
	}
	
	@Override
	protected void onControlsFadingOut() {
		OKLog.i(TAG, "onControlsFadingOut");
	}

	@Override
	public void onCMRoomUpdated(Pickleback.CMRoomUpdated update) {
		// Recomputes permission, so a lock change takes effect on the existing image views.
		updateCanPageViews();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Registered on attach and unregistered on detach, so no room updates arrive while the
		// view is off screen.
		mViewPager.setOnPageChangeListener(this);
		Pickleback.Channel.registerForCMRoomUpdatedInRoom(mRoomId, this, this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		Pickleback.Channel.unregister(this);
	}

	/**
	 * Only performs clicks on the tile if clickable is true
	 */
	class PhotosViewPager extends ViewPager {

		/**
		 * Read and cleared by the outer class to tell user swipes from programmatic page changes.
		 */
		public boolean isPaging = false;
		private boolean mClickable = true;
		private PhotosTileView mParent;
		private boolean isPanning = false;

		public PhotosViewPager(Context context, PhotosTileView parent) {
			super(context);
			mParent = parent;
		}
		
		/**
		 * Kept as a copy made with obtainNoHistory, so it stays valid for the click test on the
		 * later ACTION_UP.
		 */
		private MotionEvent downEvent;
		
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			
			boolean doRet = false;
			// During a fake drag nothing is intercepted, leaving the animation in control of the
			// pager.
			if (!isFakeDragging()) {
				if (ev.getAction() == MotionEvent.ACTION_UP) {
					// An up that counts as a click against the stored down goes to the tile's
					// click when clickable, and returns early without ViewPager's handling.
					if (Util.isClick(mContext, ev, downEvent)) {
						OKLog.i(TAG, "Photos tile click detected! Clickable?" + mClickable);
						doRet = mClickable ? mParent.performClick() : false;
						return doRet;
					} else if (isPanning) {
						final int index = getCurrentItem();
						ImageViewTouch iv = mImageViews.get(index).imageView;
                        // At the end of a pan, the current zoom scale is pushed to the tile.
                        iv.notifyTileOfChange(iv.getScale());
					}
					isPanning = false;
				} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			    	// A move starts paging only when this condition holds; otherwise it is treated
			    	// as a click on the tile.
			    	if (isTileInActionSheet() || !hasManipulator()) {
			    		if (!mCanPageViews) {
			    			// Returning without calling super keeps the pager from ever starting a
			    			// swipe.
			    			return doRet;
			    		}
				    	mParent.showControls();
						isPaging = true;
						isPanning = true;
				    } else {
				    	mParent.performClick();
				    	return doRet;
				    }
				} else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					isPanning = false;
					downEvent = MotionEvent.obtainNoHistory(ev);
				}
				doRet = super.onInterceptTouchEvent(ev);
			}
			return doRet;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			boolean doRet = false;

			// 2 and 1 are the values of ACTION_MOVE and ACTION_UP.
			if (2 == ev.getAction()) {
				isPanning = true;
			} else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				isPanning = false;
			} else if (1 == ev.getAction()) {
			}
			// Exceptions from ViewPager's touch handling are logged and swallowed, and the touch
			// is reported as unhandled.
			try {
				doRet = super.onTouchEvent(ev);
			} catch (Exception e) {
				Util.logException(e);
			}
			return doRet;
		}
		
		@Override
		public void setClickable(boolean clickable) {
			// Only stores the flag that onInterceptTouchEvent reads; the pager's own clickable
			// state is left unchanged.
			mClickable = clickable;
		}
	}

	@Override
	public void setClickable(boolean clickable) {
		mViewPager.setClickable(clickable);
		super.setClickable(clickable);
	}


	@Override
	public void cleanup() {
		super.cleanup();
		
		// Recycles the photo bitmaps after the base cleanup.
		disposeImages();
	}


	@Override
	public String getPreviewTitle() {
		return "Photo";
	}
}
