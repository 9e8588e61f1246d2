/*
 * A standard Button whose background is replaced by the gray_button drawable; because init runs
 * after the superclass constructor, this replaces any background set by a style or XML attribute.
 */
package com.solveria.typhoid.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.solveria.typhoid.R;

public class TranslucentButton extends Button {
    public TranslucentButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TranslucentButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TranslucentButton(Context context) {
        super(context);
        init();
    }

    private void init() {
        setBackgroundResource(R.drawable.gray_button);
    }
}
