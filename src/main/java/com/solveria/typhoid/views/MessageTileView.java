/*
 * Shows a message tile, either text or a sticker, over a swipeable stack of solid background
 * colours. It adds a sender footer and preview-overlay buttons to report the message, copy its
 * text and request a new background. The constructor builds the fixed layout, initTile fills it
 * from a Tile.MessageTile and adds the body view, and onMeasure resizes the footer and grows the
 * text to fit. Background changes go through the tile: a page selection or mRandoButton updates
 * the tile's colour, and doRefreshTile moves the pager to match. When the text needs scrolling,
 * horizontal drags on it become fake drags of the pager while the tile is in the action sheet.
 */
package com.solveria.typhoid.views;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.BaseActivity;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.HistoryItem;
import com.solveria.typhoid.model.Room;
import com.solveria.typhoid.model.Tile;

import java.util.ArrayList;
import java.util.List;

public class MessageTileView extends TileView
		implements ViewPager.OnPageChangeListener {
	
	private static final String TAG = Util.getLogTag(MessageTileView.class);
	
	private String mMessageId;
	/**
	 * Screen width in pixels, read once at construction; onMeasure compares the tile width against
	 * two thirds of it.
	 */
	private int mScreenWidth = Util.getScreenSize(getContext()).x;
	private ImageView mRandoButton;
	private TextView mCopyButton;
	private ImageView mFlagButton;
	private TextView mSenderName;
	private ThumbnailView mSenderImage;
	private LinearLayout mFooterLayout;
	private TextView mBodyText;
	private MessageStickerView mStickerView;
    /**
     * Pager whose pages are colour swatches; its current page is the tile's background colour.
     */
    private BackgroundColorViewPager mBgViewPager;
    private CustomScrollingMovementMethod mCustomScrollingMovementMethod;
	
	public MessageTileView(Context ctx, String roomId, SharedSpaceView ssv) {
		super(ctx, roomId, ssv);

		// Create snapshot view
		RelativeLayout snapshotView = new RelativeLayout(ctx);
		// Stored in the inherited mSnapshotView field, while the local keeps the RelativeLayout
		// type for adding children.
		mSnapshotView = snapshotView;
		mSnapshotView.setLayoutParams(
				new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));
		addView(mSnapshotView);
		
		// Create the ViewPager that contains the background color stack for the tile
		mBgViewPager = new BackgroundColorViewPager(ctx, this);
		mBgViewPager.setOnPageChangeListener(this);
        snapshotView.addView(mBgViewPager);
		
		// Setup footer components of the tile
		mFooterLayout = new LinearLayout(ctx);
		mFooterLayout.setOrientation(LinearLayout.HORIZONTAL);
		mFooterLayout.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		rlp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mFooterLayout.setLayoutParams(rlp2);
		snapshotView.addView(mFooterLayout);
		
		mSenderImage = new ThumbnailView(ctx);
		mSenderImage.setLayoutParams(new RelativeLayout.LayoutParams(
				Util.getDp(ctx, 20),
				Util.getDp(ctx, 20)));
		mFooterLayout.addView(mSenderImage);
		
		mSenderName = new TextView(ctx);
		mSenderName.setPadding(Util.getDp(ctx, 5), 0, 0, 0);
		mSenderName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mSenderName.setTextColor(Color.WHITE);
		mSenderName.setTypeface(AppState.INSTANCE.fontRegular);
		mFooterLayout.addView(mSenderName);
		
		mFlagButton = new ImageView(ctx);
		mFlagButton.setBackgroundColor(Color.TRANSPARENT);
		mFlagButton.setImageResource(R.drawable.flag_content);
		int dim = Util.getDp(ctx, 40);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(dim, dim);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mFlagButton.setLayoutParams(rlp);
		int padding = Util.getDp(ctx, 5);
		mFlagButton.setPadding(padding, padding, padding, padding);
		// Captured for the nested listeners, where this would refer to the listener.
		final MessageTileView view = this;
		mFlagButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// Flagging needs the message id that initTile sets; before then a click is only
				// logged.
				if (mMessageId == null) {
					OKLog.w(TAG, "Message isn't set yet for flagging");
					return;
				}
				// The preview dialog is closed before the report dialog opens.
				if (mTilePreviewDialog != null) {
					mTilePreviewDialog.dismiss();
				}
				final EditText reason = new EditText(view.mContext);
				AlertDialog alert = new AlertDialog.Builder(view.mContext)
				.setTitle("Report Content")
				.setMessage("Please briefly explain why you are reporting this content")
				.setCancelable(true)
				.setPositiveButton("Report", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The flag button stays disabled until the server answers, and done
						// re-enables it whether the call succeeded or failed.
						v.setEnabled(false);
						Pickleback.FlagMessageRequest req = Pickleback.FlagMessageRequest.newBuilder()
								.setMessageId(mMessageId)
								.setReason(reason.getText().toString())
								.build();
						PicklebackClient.INSTANCE.FlagMessage(mRoomId, req, new Rpc.Callback<Pickleback.EmptyResponse>() {
							
							@Override
							public void done(Status status, Pickleback.EmptyResponse resp) {
								v.setEnabled(true);
								if (!status.ok()) {
									Util.shortToast("There was a problem reporting the content. Please try again later.");
								} else {
									Util.shortToast("Content reported");
								}
							}
						});
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
				int spacing = Util.getDp(view.mContext, 15);
				// The reason field gets a 15 dp inset on the left and right inside the dialog.
				alert.setView(reason, spacing, 0, spacing, 0);
				alert.show();
			}
		});
		mPreviewOverlay.addView(mFlagButton);
		
		mCopyButton = new TextView(ctx);
		mCopyButton.setBackgroundColor(Color.TRANSPARENT);
		mCopyButton.setGravity(Gravity.CENTER);
		mCopyButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mCopyButton.setTextColor(Color.WHITE);
		mCopyButton.setTypeface(AppState.INSTANCE.fontLight);
		mCopyButton.setText("Copy Text");
		rlp = new RelativeLayout.LayoutParams(Util.getDp(ctx, 80), dim);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mCopyButton.setLayoutParams(rlp);
		final ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		mCopyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Copies the current text of mBodyText, which initTile creates only for
				// non-sticker tiles; initTile also hides this button for stickers.
				ClipData clip = ClipData.newPlainText("message", mBodyText.getText());
				clipboard.setPrimaryClip(clip);
				Util.shortToast("Copied text to clipboard.");
			}
		});
		mPreviewOverlay.addView(mCopyButton);

		
		mRandoButton = new ImageView(ctx);
		mRandoButton.setBackgroundColor(Color.TRANSPARENT);
		mRandoButton.setImageResource(R.drawable.raised_random_bg);
		rlp = new RelativeLayout.LayoutParams(dim, dim);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mRandoButton.setLayoutParams(rlp);
		padding = Util.getDp(ctx, 5);
		mRandoButton.setPadding(padding, padding, padding, padding);
		mRandoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// null means no previous colour is passed; setNewBackground then refreshes the
				// pager from the tile.
				view.setNewBackground(null);
			}
		});
		mPreviewOverlay.addView(mRandoButton);
		
		
		// Create the custom scrolling method to keep the text and ViewPager in sync
		mCustomScrollingMovementMethod = new CustomScrollingMovementMethod(this);
	}
	

	@Override
	protected void initTile(Tile tile) {
		// The cast requires that this view is only given message tiles.
		Tile.MessageTile msgTile = (Tile.MessageTile) tile;
		mMessageId = msgTile.getMessageId();
		
		mSenderImage.setUserId(msgTile.getSenderId(), true);
		mSenderName.setText(msgTile.getSenderName());

		// Full width, wrapped height, pinned to the top; onMeasure later replaces the height of
		// the body view.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		if (msgTile.isSticker()) {
			HistoryItem historyItem = makeHistoryItemForSticker(msgTile);
			mStickerView = new MessageStickerView(mContext, null, historyItem);
    		ImageView iv = mStickerView.getImage();
			iv.setLayoutParams(matchParentCenteredParams());
    		int pad = Util.getDp(getContext(), 10);
            mStickerView.setPadding(pad, pad, pad, pad);
			((ViewGroup) mSnapshotView).addView(mStickerView, rlp);
		} else {
			mBodyText = (TextView) inflate(getContext(), R.layout.message_tile_text, null);
			mBodyText.setBackgroundColor(Color.TRANSPARENT);
			mBodyText.setTextColor(Color.WHITE);
			mBodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			mBodyText.setText(msgTile.getTextBody());
			mBodyText.setGravity(Gravity.CENTER);
			mBodyText.setTypeface(AppState.INSTANCE.fontLight);
    		int pad = Util.getDp(getContext(), 10);
            mBodyText.setPadding(pad, pad, pad, pad);
			((ViewGroup) mSnapshotView).addView(mBodyText, rlp);
		}
		
		// Both buttons show only for text tiles that carry a message id.
		mFlagButton.setVisibility(mMessageId != null && !msgTile.isSticker() ? View.VISIBLE : View.GONE);
		mCopyButton.setVisibility(mMessageId != null && !msgTile.isSticker() ? View.VISIBLE : View.GONE);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
	    
		// A tile narrower than two thirds of the screen counts as small; e.g. on a 1080 px screen,
		// widths under 720 px get a 30 dp footer, a 20 dp avatar and a 10 sp name.
		boolean smallTile = w < 2*mScreenWidth/3;
		int footerHeight = Util.getDp(getContext(), smallTile ? 30 : 50);
		int senderImageDim = Util.getDp(getContext(), smallTile ? 20 : 30);
		mFooterLayout.getLayoutParams().height = footerHeight;
		mSenderName.setTextSize(TypedValue.COMPLEX_UNIT_SP, w < 2*mScreenWidth/3 ? 10 : 16);
		mSenderImage.getLayoutParams().width = senderImageDim;
		mSenderImage.getLayoutParams().height = senderImageDim;
		
		if (mBodyText != null) {
			TextPaint p = new TextPaint();
			p.setTypeface(AppState.INSTANCE.fontLight);
			String text = mBodyText.getText().toString();
			// Text with no space splits into one piece, which marks it as a single word that must
			// not wrap.
			boolean singleWord = text.split(" ").length == 1;
			BaseActivity act = (BaseActivity) getContext();
			int allowedWidth = w - mBodyText.getPaddingLeft() - mBodyText.getPaddingRight();
			int maxSize = 50;
			int minSize = 14;
			int size = minSize;
			int textHeight = 0;
			// Tries sizes from 15 up to 51 sp, one step at a time, and stops at the first size
			// whose layout reaches a third of the tile height; e.g. if 22 sp first reaches it, 22
			// sp is kept.
			while (textHeight < h/3 && size <= maxSize) {
				p.setTextSize(act.getSp(++size));
				StaticLayout textSize = new StaticLayout(
						text, p, allowedWidth,
						Layout.Alignment.ALIGN_CENTER, 1, 0, false
					);
				textHeight = textSize.getHeight();
				// A single word that wraps steps back two sizes; e.g. if it first wraps at 30 sp,
				// it ends at 28 sp.
				if (singleWord && textSize.getLineCount() > 1) {
					size -= 2;
					break;
				}
			}
			
			mBodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			int p1 = mBodyText.getPaddingTop() + mBodyText.getPaddingBottom();
			mBodyText.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			// Scrolling, and with it the pager dragging, is enabled only when the text plus its
			// vertical padding does not fit above the footer; otherwise the movement method is
			// removed.
			mBodyText.setMovementMethod(textHeight + p1 < h - footerHeight ? null : mCustomScrollingMovementMethod);
			// The body fills the tile height above the footer.
			mBodyText.getLayoutParams().height = h - footerHeight;
		}
		
		if (mStickerView != null) {
			mStickerView.getLayoutParams().height = h - footerHeight;
		}
		
	    // super runs last so the layout params changed above apply in this same pass.
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void doRefreshTile() {
		Tile.MessageTile msgTile = (Tile.MessageTile) getTile();
		// A colour missing from the pager's list leaves the page unchanged.
		mBgViewPager.setCurrentBgColor(msgTile.getBackground());
	}
	
	/**
	 * Stores a new background on the tile, with or without the previous colour, then syncs the
	 * pager from the tile.
	 */
	public void setNewBackground(Integer prevColor) {
		Tile.MessageTile msgTile = (Tile.MessageTile) getTile();
		if (prevColor == null) {
			msgTile.setNewBackground();
		} else {
			msgTile.setNewBackground(prevColor);
		}
		doRefreshTile();
	}
	
	private static RelativeLayout.LayoutParams matchParentCenteredParams() {
    	RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
    			LayoutParams.MATCH_PARENT, 
    			LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        return rlp;
	}
	
	/**
	 * Returns null for a non-sticker tile.
	 */
	private HistoryItem makeHistoryItemForSticker(Tile.MessageTile msgTile) {
		HistoryItem historyItem = null;
		if (msgTile.isSticker()) {
			// We need to construct a fake roomMessage for each tile in order to
			// re-use the StickerView class. So, make a pb RoomMessage...
			String msgId = msgTile.getMessageId();
			Pickleback.RoomMessage.Builder msg = Pickleback.RoomMessage.newBuilder()
				.setId(msgId)
				.setRoomId(mRoomId)
				.setFromId(msgTile.getSenderId())
				.setType(msgTile.getPBMessageTypeVal())
				.setStickerId(msgTile.getStickerId());
			
			// Create room.Message out of a PB and then the history item
			Room.Message roomMsg = Room.Message.newFromServer(msg.build());
			// The shared space's stage dimension is passed as the item size.
			int dim = mSharedSpaceView.getStageDim();
			historyItem = HistoryItem.newItemFromMessage(roomMsg, null, dim);
		}
		return historyItem;
	}
	
	public ViewPager getViewPager() {
		return mBgViewPager;
	}
	

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Hands the selected page's colour to the tile, and doRefreshTile then points the pager at
		// that colour's page.
		int color = mBgViewPager.getCurrentBgColor();
		setNewBackground(color);
	}
	
	/**
	 * Scrolls the body text and also turns horizontal drags on it into fake drags of the
	 * background pager, so a swipe over scrolling text still changes the colour.
	 */
	private static class CustomScrollingMovementMethod extends ScrollingMovementMethod {

		private MessageTileView mParent;
		private MotionEvent mLastDragEvent;
		private MotionEvent downEvent;
		
		public CustomScrollingMovementMethod(MessageTileView parent) {
			mParent = parent;
		}
		
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
            	// The down event is copied and kept as the starting point for horizontal-scroll
            	// detection and for the first drag offset.
            	downEvent = MotionEvent.obtainNoHistory(event);
                mParent.performClick();
            } else if (event.getAction() == MotionEvent.ACTION_UP
            		|| event.getAction() == MotionEvent.ACTION_CANCEL) {
            	// Lifting or cancelling ends any fake drag and clears the last event, so the next
            	// drag measures from its own down event.
            	if (mParent.getViewPager().isFakeDragging()) {
            		mParent.getViewPager().endFakeDrag();
            		mLastDragEvent = null;
            	}
            } else if (mParent.isTileInActionSheet() && event.getAction() == MotionEvent.ACTION_MOVE) {
            	if (Util.isScrollingHorizontally(mParent.getContext(), downEvent, event)) {
	            	if (!mParent.getViewPager().isFakeDragging()) {
	        			OKLog.i(TAG, "Starting fake dragging of tile background color");
	            		mParent.getViewPager().beginFakeDrag();
	            	}
	            	float offset;
	            	// The first move measures from the down point and later ones from the previous
	            	// move; e.g. a down at x=100 with moves to 130 then 150 drags by 30 then 20.
	            	if (mLastDragEvent == null) {
	            		offset = event.getX() - downEvent.getX();
	            	} else {
	            		offset = event.getX() - mLastDragEvent.getX();
	            	}
	            	mLastDragEvent = MotionEvent.obtainNoHistory(event);
	        		mParent.getViewPager().fakeDragBy(offset);
            	}
            }
            // The text keeps its normal scrolling on every event.
            return super.onTouchEvent(widget, buffer, event);
        }
	}
	
	/**
	 * ViewPager with one page per background colour, which accepts swipes only while its tile is
	 * in the action sheet.
	 */
	private static class BackgroundColorViewPager extends ViewPager {
		
		private List<ImageView> mBgImages;
		private List<Integer> mPageColors;
		private BackgroundColorPagerAdapter mBgColorPagerAdapter;
		private TileView mTileView;
		
		public BackgroundColorViewPager(Context ctx, TileView tile) {
			super(ctx);
			mTileView = tile;
			
			mBgColorPagerAdapter = new BackgroundColorPagerAdapter();
			
			// All background colors
			mBgImages = new ArrayList<ImageView>(Tile.TILE_BACKGROUNDS.length + 1);
			mPageColors = new ArrayList<Integer>(Tile.TILE_BACKGROUNDS.length + 1);
			for (int bgColor : Tile.TILE_BACKGROUNDS) {
				ImageView iv = new ImageView(ctx);
				mPageColors.add(bgColor);
				// OR-ing in a full alpha byte makes the swatch opaque even when the stored value
				// has no alpha.
				iv.setBackgroundDrawable(new ColorDrawable(0xFF000000 | bgColor));
				mBgImages.add(iv);
			}
			
			setAdapter(mBgColorPagerAdapter);
		}
		
		public void setCurrentBgColor(int color) {
			// indexOf compares the boxed colour by value; an unknown colour gives -1.
			int colorIndex = mPageColors.indexOf(color);
			if (colorIndex != -1) {
				setCurrentItem(colorIndex, false);
			}
		}
		
		public int getCurrentBgColor() {
			int page = getCurrentItem();
			return mPageColors.get(page);
		}
		
		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			return super.onInterceptTouchEvent(event);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Swipes are ignored unless the tile is in the action sheet.
			if (!mTileView.isTileInActionSheet()) {
				return false;
			}
			return super.onTouchEvent(event);
		}
		
		private class BackgroundColorPagerAdapter extends PagerAdapter {
			
			public BackgroundColorPagerAdapter() {
				super();
			}

			@Override
			public Object instantiateItem(ViewGroup container, final int position) {
				// Each position reuses its prebuilt ImageView instead of creating one.
				ImageView iv = mBgImages.get(position);
				container.addView(iv, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				return iv;
			}

			@Override
			public int getCount() {
				return mBgImages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Pages are matched by identity, since instantiateItem returns the page view
				// itself.
				return view == (View) object;
			}
			
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView((View) object);
			}
		}
	}

	@Override
	public String getPreviewTitle() {
		Tile.MessageTile msgTile = (Tile.MessageTile) mTile;
		// Sticker tiles are titled "Sticker" and all others "Quote".
		return msgTile.isSticker() ? "Sticker" : "Quote";
	}
}
