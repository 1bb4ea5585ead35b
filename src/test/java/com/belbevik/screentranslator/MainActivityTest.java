/*
 * Tests MainActivity with Host carrying out its service requests. The first test changes every
 * setting, starts the service and checks that the service picked up those values and added its
 * pointer overlay; Stop then removes the overlay and clears the status. The second test blocks the
 * screenshot service's install so the start fails, and checks that the failure is shown and no
 * overlay appears.
 */
package com.belbevik.screentranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.belbevik.screentranslator.dict.DictSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);

    @Test
    public void settingsReachTheServiceThatStartAndStopRun() throws Exception {
        // Host is built before the activity so that bindService is answered by its service.
        Host host = new Host();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // pref_firstrun is unset here, so the first resume opens the guide.
        assertEquals(FirstRun.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Spinner source = main.findViewById(R.id.dictsource);
        assertEquals(app.getString(DictSource.TypeName[3]), source.getAdapter().getItem(3));
        source.setSelection(DictSource.Type.DictCN.ordinal());
        // The selection listener is posted, so the looper runs it before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.expand).performClick();
        main.findViewById(R.id.copytoclipboard).performClick();
        assertEquals(DictSource.Type.DictCN.ordinal(), pref.getInt("pref_dictsource", 0));

        TextView status = main.findViewById(R.id.status);
        main.findViewById(R.id.start).performClick();
        assertTrue(host.await(() -> status.getText().toString().equals(app.getString(R.string.service_started))));
        assertTrue(WordPointerService.isRunning);
        // One window is present without the service, so the pointer overlay is the only one added.
        assertEquals(1, host.windows().size() - 1);
        assertTrue(WordPointerService.pref_expand);
        assertTrue(WordPointerService.pref_copytoclipboard);

        main.findViewById(R.id.stop).performClick();
        // The stop request is carried out by Host's run inside await, which destroys the service
        // and its overlay.
        assertTrue(host.await(() -> host.windows().size() == 1));
        assertFalse(WordPointerService.isRunning);
        assertEquals("", status.getText().toString());
    }

    @Test
    public void failedStartIsShown() throws Exception {
        Host host = new Host();
        pref.edit().putBoolean("pref_firstrun", false).commit();
        // a file where the screenshot service is to be installed
        new File(app.getFilesDir().getParent(), "bin").createNewFile();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = main.findViewById(R.id.status);
        main.findViewById(R.id.start).performClick();
        assertTrue(host.await(() -> status.getText().toString().equals(app.getString(R.string.service_failed))));
        assertFalse(WordPointerService.isRunning);
        // Only the window that is there without the service remains.
        assertEquals(1, host.windows().size());
    }
}
