/*
 * A TextView whose typeface is chosen by an integer font code, read from XML attribute index 0 or
 * set later through setFont, which maps the code to one of the shared typefaces held by AppState.
 */
package com.solveria.typhoid.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.R;

public class TyphoidTextView extends TextView {

    private int font;

    public TyphoidTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public TyphoidTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TyphoidTextView(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TyphoidTextView);
            if (a.hasValue(0)) {
                font = a.getInt(0, 0);
            }
            a.recycle();
        }

        // This is called even without attributes, so every instance gets a shared typeface, code 0
        // (regular) by default.
        setFont(font);
    }

    public void setFont(int font) {
        this.font = font;

        switch (font) {
            case 0: setTypeface(AppState.INSTANCE.fontRegular); break;
            case 1: setTypeface(AppState.INSTANCE.fontItalic); break;
            case 2: setTypeface(AppState.INSTANCE.fontLight); break;
            case 3: setTypeface(AppState.INSTANCE.fontMedium); break;
            case 4: setTypeface(AppState.INSTANCE.fontBold); break;
            case 5: setTypeface(AppState.INSTANCE.fontLeagueGothic); break;
            // Unknown codes fall back to regular; for example, setFont(9) shows the regular
            // typeface while the field still holds 9.
            default: setTypeface(AppState.INSTANCE.fontRegular);
        }
    }

}
