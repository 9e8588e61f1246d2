/*
 * A two-state button built from an inflated layout that holds separate on and off views, each with
 * its own label and icon, plus a progress spinner. XML attributes set the labels, the starting
 * state and whether icons show. After that, on() and off() swap which view is visible and tie
 * clickability to the state, while showProgress() and hideProgress() toggle the spinner
 * independently of that state. Subclasses attach click handlers that show progress, run a request
 * and then call on() or off() with the result.
 */
package com.solveria.typhoid.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solveria.typhoid.R;

public class BlueButton extends FrameLayout {
    private static final String TAG = BlueButton.class.getName();

    private View mButtonOn, mButtonOff;
    protected TextView mButtonOnLabel, mButtonOffLabel;
    private ProgressBar mProgressSpinner;
    private View mOnIcon, mOffIcon;

    private boolean mOn;
    private boolean mShowButtonIcons = true;

    public BlueButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public BlueButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BlueButton(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the layout to this FrameLayout makes its views children of the button, so the
        // lookups below search the button's own subtree.
        View view = inflater.inflate(R.layout.blue_button, this, true);

        mButtonOn = view.findViewById(R.id.buttonOn);
        mButtonOff = view.findViewById(R.id.buttonOff);
        mButtonOnLabel = (TextView)view.findViewById(R.id.buttonOnLabel);
        mButtonOffLabel = (TextView)view.findViewById(R.id.buttonOffLabel);
        mProgressSpinner = (ProgressBar)view.findViewById(R.id.progressSpinner);
        mOnIcon = view.findViewById(R.id.onIcon);
        mOffIcon = view.findViewById(R.id.offIcon);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BlueButton);

            // Indices into R.styleable.BlueButton
            String buttonOnText = a.getString(1);
            String buttonOffText = a.getString(2);
            mButtonOnLabel.setText(buttonOnText);
            mButtonOffLabel.setText(buttonOffText);

            // mOn stays false when this attribute is absent, so a button declared without it
            // starts off and unclickable.
            if (a.hasValue(0)) {
                mOn = a.getBoolean(0, true);
            }

            if (a.hasValue(4)) {
                mShowButtonIcons = a.getBoolean(4, true);
            }

            // The TypedArray must be returned once its values have been read.
            a.recycle();
        }

        setOnOffState(mOn);
        setIconState(mShowButtonIcons);
    }

    private void setIconState(boolean showIcons) {
        if (showIcons) {
            mOnIcon.setVisibility(VISIBLE);
            mOffIcon.setVisibility(VISIBLE);
        } else {
            mOnIcon.setVisibility(GONE);
            mOffIcon.setVisibility(GONE);
        }
    }

    private void setOnOffState(boolean on) {
        mOn = on;

        // Exactly one of the two views is visible at any time, so the on and off labels never show
        // together.
        if (on) {
            mButtonOn.setVisibility(VISIBLE);
            mButtonOff.setVisibility(GONE);
        } else {
            mButtonOn.setVisibility(GONE);
            mButtonOff.setVisibility(VISIBLE);
        }

        // Disable clickability if off
        setClickable(on);
    }

    public void on() {
        setOnOffState(true);
    }

    public void off() {
        setOnOffState(false);
    }

    public void showProgress() {
        mProgressSpinner.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        mProgressSpinner.setVisibility(View.GONE);
    }
}
