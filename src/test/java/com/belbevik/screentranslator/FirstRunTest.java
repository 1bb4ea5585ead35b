/*
 * Walks the first-run guide with its one button. It starts on guide1 with "next step"; the first
 * click checks for root, loads guide2, relabels the button "done" and asks for WordPointerService
 * to start quietly. The second click clears pref_firstrun and finishes the guide, so MainActivity
 * stops opening it on resume.
 */
package com.belbevik.screentranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void nextChecksRootAndDoneEndsTheGuide() {
        FirstRun guide = Robolectric.buildActivity(FirstRun.class).setup().get();
        WebView web = guide.findViewById(R.id.webview);
        Button button = guide.findViewById(R.id.navibutton);
        assertEquals("file:///android_asset/guide1.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(app.getString(R.string.next_step), button.getText().toString());

        // su answers uid=0 on these machines
        button.performClick();
        assertEquals("file:///android_asset/guide2.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(app.getString(R.string.done), button.getText().toString());
        // The start request Robolectric recorded.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(WordPointerService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra(WordPointerService.START_QUIETLY, false));

        button.performClick();
        assertFalse(app.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .getBoolean("pref_firstrun", true));
        // Finishing is what returns control to MainActivity.
        assertTrue(guide.isFinishing());
    }
}
