/*
 * A compound view that inflates a title-and-value layout into itself. From optional XML attributes
 * it sets the title text, the value hint and one text size shared by both labels. The value
 * field's input is turned off, and the whole row is clickable with a selectable background. The
 * public setters only forward to the value label.
 */
package com.solveria.typhoid.account;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solveria.typhoid.R;

public class ProfileItemView extends FrameLayout {

    public TextView titleView;
    public TextView valueView;
    public ImageView verifiedIcon;

    public ProfileItemView(Context context) {
        this(context, null);
    }

    public ProfileItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context)
                .inflate(R.layout.profile_item_view, this, true);
        titleView = (TextView) findViewById(R.id.title);
        valueView = (TextView) findViewById(R.id.value);
        verifiedIcon = (ImageView) findViewById(R.id.verifiedIcon);

        // Without attributes, as when built through the one-argument constructor, the title and
        // hint stay empty and the layout's text sizes are kept.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.ProfileItemView);

            // Styleable indices 0, 1 and 3 are read as title, hint and text size. Index 2 is not
            // read here.
            String name = getStringValue(context, a, 0);
            titleView.setText(name);

            String hint = getStringValue(context, a, 1);
            valueView.setHint(hint);

            // -1 means the attribute is absent. The value is already in pixels, so COMPLEX_UNIT_PX
            // applies it without scaling it again.
            float textSize = a.getDimensionPixelSize(3, -1);
            if (textSize != -1) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            // TypedArray instances are pooled and must be recycled once read.
            a.recycle();
        }
        disable();
        setBackgroundResource(R.drawable.selectable_background_example);
        setClickable(true);
    }

    /**
     * This delegates to the two-argument constructor, so defStyle has no effect.
     */
    public ProfileItemView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    public void setText(CharSequence text) {
        valueView.setText(text);
    }

    public void setText(int text) {
        valueView.setText(text);
    }

    public void setTextColor(int color) {
        valueView.setTextColor(color);
    }

    public void disable() {
        valueView.setInputType(InputType.TYPE_NULL);
    }

    /**
     * Returns the attribute's string, or the string from its resource id, or "" when both are
     * missing. For example, an absent attribute gives a null string and a resource id of -1, which
     * results in "".
     */
    private String getStringValue(Context context,
                                  TypedArray a, int stylelable) {
        String name = a.getString(stylelable);
        if (name == null) {
            int stringId = a.getResourceId(stylelable, -1);
            if (stringId <= 0) {
                name = "";
            } else {
                name = context.getString(stringId);
            }
        }
        return name;
    }
}
