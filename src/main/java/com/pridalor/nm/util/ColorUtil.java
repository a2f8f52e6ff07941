/*
 * Scales the red, green and blue channels of an ARGB colour by a fraction, upward for lighten and
 * downward for darken. Each channel is clamped to 0..255, and alpha is always kept unchanged.
 */
package com.pridalor.nm.util;

import android.graphics.Color;

public class ColorUtil {

    public static int lighten(int currentColor, double fraction) {
        int red = Color.red(currentColor);
        int green = Color.green(currentColor);
        int blue = Color.blue(currentColor);

        red = lightenColor(red, fraction);
        green = lightenColor(green, fraction);
        blue = lightenColor(blue, fraction);
        int alpha = Color.alpha(currentColor);

        return Color.argb(alpha, red, green, blue);
    }

    public static int darken(int currentColor, double fraction) {
        int red = Color.red(currentColor);
        int green = Color.green(currentColor);
        int blue = Color.blue(currentColor);

        red = darkenColor(red, fraction);
        green = darkenColor(green, fraction);
        blue = darkenColor(blue, fraction);
        int alpha = Color.alpha(currentColor);

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Each channel shrinks in proportion to its own value: with fraction 0.2 a channel of 100
     * becomes 80; a fraction of 1 or more gives 0.
     */
    private static int darkenColor(int color, double fraction) {
        return (int) Math.max(color - (color * fraction), 0);
    }

    /**
     * With fraction 0.2 a channel of 100 becomes 120 and 250 becomes 255 after clamping; a zero
     * channel cannot grow, so black stays black. The cast truncates, e.g. 101 * 1.1 = 111.1 gives
     * 111.
     */
    private static int lightenColor(int color, double fraction) {
        return (int) Math.min(color + (color * fraction), 255);
    }

}
