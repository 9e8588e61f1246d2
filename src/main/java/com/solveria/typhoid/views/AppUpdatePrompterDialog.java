/*
 * Shows a non-cancellable, white, screen-centered dialog that asks the user to update the app.
 * When its button is pressed, the dialog closes and opens the store listing for a package. The
 * constructor inflates the layout, sizes the window and wires the button. The update methods then
 * change the title, text, button label, cancelability and target package. The package name is read
 * only when the button is clicked, so a later updatePackageName call still takes effect.
 */
package com.solveria.typhoid.views;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Util;

public class AppUpdatePrompterDialog extends Dialog {
	private static final String TAG = Util.getLogTag(AppUpdatePrompterDialog.class);
	
	private TextView mTitle;
	private TextView mText;
	private Button mUpdateNowButton;
	/**
	 * The package whose store page opens on click. It starts as the package of the context passed
	 * to the constructor.
	 */
	private String mPackageName;

	public AppUpdatePrompterDialog(final Context ctx) {
		super(ctx);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setContentView(R.layout.update_prompt);

		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		
		// Size the dialog to the screen width minus a margin and center it.
		Display display = window.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
		// 20dp is converted to pixels with the display density. At density 3.0 this is 60 px, so a
		// 1080 px wide screen gets a 1020 px wide dialog that sits 30 px from each edge once
		// centered.
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, outMetrics);
		window.setLayout(outMetrics.widthPixels-margin, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		window.setDimAmount(0.8f);

		mTitle = (TextView) findViewById(R.id.updateAvailable);
		mTitle.setTypeface(AppState.INSTANCE.fontMedium);

		mText = (TextView) findViewById(R.id.updateText);
		mText.setTypeface(AppState.INSTANCE.fontRegular);

		mPackageName = ctx.getPackageName();
		
		mUpdateNowButton = (Button) findViewById(R.id.updateNowButton);
		mUpdateNowButton.setTypeface(AppState.INSTANCE.fontRegular);
		mUpdateNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before anything is launched, so it is already closed
				// when either intent is tried.
				dismiss();
				try {
					// first try to launch via market URI
					ctx.startActivity(new Intent(
							Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mPackageName)));
		        } catch (ActivityNotFoundException e) {
		            // if the market app isn't installed, open the Play Store (browser)
		        	ctx.startActivity(new Intent(
		        			Intent.ACTION_VIEW,
		        			Uri.parse("http://play.google.com/store/apps/details?id=" + mPackageName)));
		        }
			}
		});
	}
	
	public void updateTitle(String title) {
		mTitle.setText(title);
	}
	
	public void updateText(String text) {
		mText.setText(text);
	}
	
	public void updateButtonText(String text) {
		mUpdateNowButton.setText(text);
	}

	public void updateIsDismissable(boolean isDismissable) {
		// Overrides the non-cancellable default set in the constructor.
		setCancelable(isDismissable);
	}

	public void updatePackageName(String packageName) {
		mPackageName = packageName;
	}

}
