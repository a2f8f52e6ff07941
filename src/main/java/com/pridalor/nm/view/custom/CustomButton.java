/*
 * A button that, when built from XML, takes a rounded background and the brand's default text
 * color; when built in code, it takes a purple shape and passes itself and white to
 * Lib.setGradientDrawableColor.
 */
package com.pridalor.nm.view.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.libs.Lib;

public class CustomButton extends AppCompatButton {
    public CustomButton(Context context) {
        super(context);
        setBackgroundResource(R.drawable.custombuttonshapemainpurple);
        Lib.setGradientDrawableColor(this, Color.WHITE);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Walks only the CustomButton attributes that are actually set. The one at index 0
        // supplies the small flag and the one at index 1 forces it to false; with neither set,
        // isSmall stays true.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomButton);
        final int indexCount = typedArray.getIndexCount();
        boolean isSmall = true;
        for (int i = 0; i < indexCount; ++i) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case 0:
                    isSmall = typedArray.getBoolean(attr, false);
                    break;
                case 1:
                    isSmall = false;
                    break;
            }
        }
        typedArray.recycle();
        if (isSmall) {
            setBackgroundResource(R.drawable.rounded_edittext_appgreen_small);
            setTextColor(Branding.appDefaultColor);
        } else {
            setBackgroundResource(R.drawable.rounded_edittext_appgreen_small);
            setTextColor(Branding.appDefaultColor);
        }
    }


}
