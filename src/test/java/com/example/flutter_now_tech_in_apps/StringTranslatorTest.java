package com.example.flutter_now_tech_in_apps;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringTranslatorTest {
    @Test
    public void storedKeyGivesItsTextWithFormatMarkersAndUnknownKeyGivesItself() {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences.Companion.setTranslation(context, "{\"NEW_ALERT\":\"From %@ at {}\"}");

        assertEquals("From %s at %s", StringTranslator.translate(context, "NEW_ALERT"));
        assertEquals("UNKNOWN_KEY", StringTranslator.translate(context, "UNKNOWN_KEY"));
    }
}
