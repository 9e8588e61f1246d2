/*
 * Renders one chat message as a bordered text bubble for a history list. The constructor builds
 * the inner TextView and attaches an optional click callback. It then calls convert, which can
 * also be called again later to rebind the same view to another item. convert sets padding and
 * colours, then fills the text with either a grey in-progress notice or the message body. It sizes
 * the text view to its widest wrapped line and linkifies the result, while desiredHeight leaves
 * the height to wrap content.
 */
package com.solveria.typhoid.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.HistoryItem;
import com.solveria.typhoid.model.Room;

@SuppressLint("DefaultLocale")
public class MessageTextView extends HistoryItemWithBorderView
	implements HistoryItemInnerView
{
	
	/**
	 * Padding in dp; convert turns these into pixels for this view's padding, and the raw numbers
	 * are also added to the measured line width.
	 */
	private static final int LPADDING = 8, RPADDING = 5, TPADDING = 4, BPADDING = 6;
    
	/**
	 * The message bound by the latest convert; the click listener reads it at click time, so a
	 * rebound view reports its current message.
	 */
	private Room.Message mMessage;
	protected TextView mText;
	
	public MessageTextView(
		Context act,
		HistoryItemClickHandler handler,
		Room room, HistoryItem item
	)
	{
		super(act, item);
		// Clipping is turned off so children may draw past this view's bounds and padding.
		setClipChildren(false);
		setClipToPadding(false);
		
		mText = new TextView(act);
		mText.setTypeface(AppState.INSTANCE.fontLight);
		mText.setTextSize(17.0f);
		mText.setSingleLine(false);
		mText.setMaxLines(1000);
		mText.setGravity(Gravity.TOP);
		
		if ( handler != null ) {
			mText.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) { 
						if ( mMessage != null ) {
							handler.handleHistoryItemClick(mMessage);
						}
					}
				}
			);
		}
		
		addView(mText);
		// convert runs last, because it needs mText to exist and be attached.
		convert(act, room, item);
		
	}

	@Override
	public int desiredHeight(int maxWidth)
	{
		return RelativeLayout.LayoutParams.WRAP_CONTENT;
	}

	@Override
	public void convert(Context act, Room room, HistoryItem item)
	{
		super.convert(item);
		
		mMessage = item.message;
		
		int lpad = Util.getDp(act, LPADDING),
			tpad = Util.getDp(act, TPADDING),
			rpad = Util.getDp(act, RPADDING),
			bpad = Util.getDp(act, BPADDING);
    	setPadding(lpad, tpad, rpad, bpad);
		
		mText.setTextColor(Color.BLACK);
		if ( mMessage.isFromMe() ) {
			setBackgroundColor(0xFF00A3EB);
			mText.setTextColor(Color.WHITE);
		}
		
		String body;
		RelativeLayout.LayoutParams rlp;
		// Only placeholders that are neither pending nor failed get the grey notice; pending or
		// failed ones take the body path below.
		if ( mMessage.isPlaceholder() && !mMessage.isPending() && !mMessage.isFailed() ) {
			mText.setTextColor(Color.GRAY);
			
			int messageType = mMessage.getType();
			String fromName = room.getFromName(mMessage);
			if ( messageType == 2 ) {
				mText.setText(String.format("%s is uploading a photo...", fromName));
			} else if ( messageType == 1 ) {
				mText.setText(String.format("%s is uploading a video...", fromName));
			} else if ( messageType == 5 ) {
				mText.setText(String.format("%s is sharing a location...", fromName));
			}
			
			rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT
			);
		} else {
			body = mMessage.getBody();
			// Any non-zero type shows the degraded text in place of the raw body.
			if ( mMessage.getType() != 0 ) {
				body = mMessage.getDegradeText();
			}
			mText.setText(body);
			
			// Size the text view to the widest wrapped line
			TextPaint p = new TextPaint();
			p.setTypeface(mText.getTypeface());
			p.setTextSize(mText.getTextSize());
			// Wraps the body at item.maxWidth less 13 pixels, clamped at zero so a narrow item
			// cannot give a negative width.
			StaticLayout textSize = new StaticLayout(
				body, p, Math.max(0, item.maxWidth - 13), 
				Layout.Alignment.ALIGN_NORMAL, 1, 0, true
			);
			int lineWidth = 0;
			// Keeps the widest line; e.g. lines of 120 and 180 px give 180, so the width becomes
			// 180 + 8 + 5 = 193.
			for ( int i = 0; i < textSize.getLineCount(); i++ ) {
				lineWidth = Math.max((int)textSize.getLineWidth(i), lineWidth);
			}
			
			rlp = new RelativeLayout.LayoutParams( 
				lineWidth+LPADDING+RPADDING, 
				RelativeLayout.LayoutParams.WRAP_CONTENT
			);
		}
		
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mText.setLayoutParams(rlp);
		
		// Linkify scans the text already set, so it must follow setText; email addresses are
		// linked only when AppState reports email as available.
		Linkify.addLinks(
			mText, 
			AppState.INSTANCE.emailAvailable ? 
				Linkify.ALL : 
				Linkify.WEB_URLS | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES
		);
	}

	@Override
	public View asView()
	{
		return this;
	}

}
