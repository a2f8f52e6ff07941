/*
 * A GradientDrawable preset as an oval of one fill color with the given intrinsic width and
 * height.
 */
package com.pridalor.nm.view.custom;

import android.graphics.drawable.GradientDrawable;

public class CustomDrawable extends GradientDrawable {

    public CustomDrawable(int circleColor, int cornerRadius, int width, int height) {
        setShape(GradientDrawable.OVAL);
        setCornerRadius(cornerRadius);
        setColor(circleColor);
        setSize(width, height);
    }
}
