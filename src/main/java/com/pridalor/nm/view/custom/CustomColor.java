/*
 * Wraps a color int. In dark mode, its getters return that color lightened or darkened, or a
 * darkened white or lightened black, through Lib helpers; outside dark mode, each getter returns
 * the wrapped color unchanged.
 */
package com.pridalor.nm.view.custom;

import android.graphics.Color;

import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;

public class CustomColor {
    private int colorInt = -2;

    private CustomColor(int colorInt) {
        this.colorInt = colorInt;
    }

    /**
     * The only way to build one, since the constructor is private.
     */
    public static CustomColor make(int colorInt) {
        return new CustomColor(colorInt);
    }

    public int getLightColor() {
        if (Globals.isDarkModeEnabled) {
            return Lib.makeLightColor(this.colorInt);
        } else {
            return this.colorInt;
        }
    }

    public int getDarkColor() {
        if (Globals.isDarkModeEnabled) {
            return Lib.makeDarkColor(this.colorInt);
        } else {
            return this.colorInt;
        }
    }

    public int getWhiteColor() {
        if (Globals.isDarkModeEnabled) {
            return Lib.makeDarkColor(Color.WHITE);
        } else {
            return this.colorInt;
        }
    }

    public int getBlackColor() {
        if (Globals.isDarkModeEnabled) {
            return Lib.makeLightColor(Color.BLACK);
        } else {
            return this.colorInt;
        }
    }


}
