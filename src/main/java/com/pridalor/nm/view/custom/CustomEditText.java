/*
 * An EditText that tells an optional listener when the back key reaches it before the input method
 * does.
 */
package com.pridalor.nm.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CustomEditText extends EditText {
    Context context;
    BackKeyInterface backKeyI;

    public CustomEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        this.backKeyI = null;
    }

    public void setBackKeyI(BackKeyInterface backKeyI) {
        this.backKeyI = backKeyI;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backKeyI != null) {
                backKeyI.onBackKey();
            }
        }
        // Returns false whether or not a listener ran, so the key event is not consumed and normal
        // back handling continues.
        return false;
    }

    public interface BackKeyInterface {
        void onBackKey();
    }
}
