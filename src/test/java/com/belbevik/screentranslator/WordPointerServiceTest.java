/*
 * Robolectric tests that drive WordPointerService the way a user would. Each test first writes the
 * dictionary, expand and copy preferences and starts the service. It then drags the pointer
 * window's tip onto a word of the screen image, taps it, and reads the second window the service
 * adds as the result popup. A test may call tearDown itself to restart with other settings. The
 * service's looper is kept so that popup clicks run on the service thread and tearDown can wait
 * for that thread to end.
 */
package com.belbevik.screentranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belbevik.screenshothelper.ScreenshotHelper;
import com.belbevik.screentranslator.dict.DictSource;

import dictcn.DictCnServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;


@RunWith(RobolectricTestRunner.class)
public class WordPointerServiceTest {
    // where the words of the stand-in screen (stubs/screen.png) lie
    private static final int[] HELLO = {50, 90};
    /**
     * Each pair is the x, y screen position that moveTipTo drags the pointer to and then checks
     * against the pointer window's getLocationOnScreen.
     */
    private static final int[] WORLD = {135, 90};
    private static final int[] APPLE = {60, 190};
    private static final int[] RIVER = {140, 190};
    private static final int[] BOOK = {50, 290};

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private View pointer;
    private View button;
    /**
     * Looper of the service's handler thread, set by start or directly by a test; null means
     * tearDown has no thread to wait for.
     */
    private Looper looper;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the service and then running host makes the service remove its windows, which
        // in turn lets its thread end.
        app.stopService(new Intent(app, WordPointerService.class));
        host.run();
        // the service's thread ends once its windows are removed
        if (looper != null)
            assertTrue(host.await(() -> !looper.getThread().isAlive()));
        // Cleared so that a second tearDown call, as in the tests that restart the service, does
        // not wait on a thread that has already ended.
        looper = null;
    }

    /**
     * The preferences are committed before startService so the service reads them on start; the
     * source is stored by enum ordinal, so reordering DictSource.Type changes what a stored value
     * means. Window 0 is the pointer, and the wait on a nonzero button width holds the test until
     * that window has been laid out.
     */
    private void start(DictSource.Type source, boolean expand, boolean copy) throws Exception {
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putInt("pref_dictsource", source.ordinal())
                .putBoolean("pref_expand", expand)
                .putBoolean("pref_copytoclipboard", copy).commit();
        app.startService(new Intent(app, WordPointerService.class).putExtra(WordPointerService.START_QUIETLY, true));
        assertTrue(host.await(() -> WordPointerService.isRunning));
        pointer = host.windows().get(0);
        button = pointer.findViewById(R.id.button);
        assertTrue(host.await(() -> button.getWidth() > 0));
        looper = pointer.getHandler().getLooper();
    }

    /**
     * The await result is ignored so that a wrong position fails in the assertEquals below, whose
     * message shows both positions as "x,y".
     */
    private void moveTipTo(int[] tip) throws Exception {
        host.drag(pointer, tip[0], tip[1]);
        host.await(() -> tipAt(tip));
        int[] pos = new int[2];
        pointer.getLocationOnScreen(pos);
        assertEquals(tip[0] + "," + tip[1], pos[0] + "," + pos[1]);
    }

    private boolean tipAt(int[] tip) {
        int[] pos = new int[2];
        pointer.getLocationOnScreen(pos);
        return pos[0] == tip[0] && pos[1] == tip[1];
    }

    private void tap() throws Exception {
        assertTrue(host.tap(pointer));
        // After every tap the pointer view must be visible again, whether the lookup succeeded,
        // failed or showed no popup.
        assertEquals(View.VISIBLE, pointer.findViewById(R.id.pointer).getVisibility());
    }

    private View popup() {
        // Only one popup is expected at a time, so anything beyond the pointer window at index 0
        // is taken to be it.
        return host.windows().size() > 1 ? host.windows().get(1) : null;
    }

    private String text(int id) {
        TextView view = popup().findViewById(id);
        // A hidden view yields null rather than its stale text, so assertNull and assertEquals can
        // tell a hidden field from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String clipboard() {
        CharSequence text = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText();
        return text == null ? null : text.toString();
    }

    @Test
    public void startFromBackAddsPointerAtCentreAndDestroyRemovesIt() throws Exception {
        start(DictSource.Type.Local, false, false);
        assertTrue(tipAt(new int[] {160, 235}));
        app.stopService(new Intent(app, WordPointerService.class));
        host.run();
        assertTrue(host.await(() -> host.windows().isEmpty()));
        assertFalse(WordPointerService.isRunning);
    }

    @Test
    public void destroyBeforeAnyStartMessageEndsTheServiceThread() throws Exception {
        // started from main, but no start message comes through the binder; tearDown stops it
        app.startService(new Intent(app, WordPointerService.class));
        host.run();
        // With no start message there is no pointer window to take the looper from, so it comes
        // from the handler exposed by the binder.
        looper = ((WordPointerService.LocalBinder) host.service().onBind(null)).getHandler().getLooper();
    }

    @Test
    public void dragMovesPointerAndStartsNoLookup() throws Exception {
        start(DictSource.Type.Local, false, false);
        moveTipTo(HELLO);
        // a lookup would have shown its popup by now
        Thread.sleep(1500);
        host.await(() -> true);
        assertTrue(button.isClickable());
        assertEquals(1, host.windows().size());
    }

    @Test
    public void localLooksUpWordUnderTip() throws Exception {
        start(DictSource.Type.Local, false, true);
        moveTipTo(HELLO);
        tap();
        assertEquals("hello", text(R.id.key));
        assertEquals("[həˈləʊ]", text(R.id.pron));
        assertEquals("int. 喂，你好", text(R.id.define));
        // The pattern accepts whole seconds with exactly one decimal, such as "Time: 0.4s".
        assertTrue(text(R.id.time).matches("Time: \\d+\\.\\ds"));
        assertEquals(View.GONE, popup().findViewById(R.id.error_view).getVisibility());
        ShadowLegacyTypeface font = Shadow.extract(((TextView) popup().findViewById(R.id.pron)).getTypeface());
        assertEquals("phonetic.ttf", font.getFontDescription().getFamilyName());
        assertEquals("hello", clipboard());

        // a word the dictionary lacks; the new lookup replaced the old popup
        moveTipTo(RIVER);
        tap();
        // Two windows mean the pointer plus a single popup: the earlier popup was removed rather
        // than stacked.
        assertEquals(2, host.windows().size());
        assertEquals(View.GONE, popup().findViewById(R.id.normal_view).getVisibility());
        assertEquals(app.getString(R.string.msg_error_notfound), text(R.id.error_view));

        // a capitalised word is found
        moveTipTo(APPLE);
        tap();
        assertEquals("apple", text(R.id.key));

        // a touch outside closes the popup
        View popup = popup();
        // ACTION_OUTSIDE is dispatched on the service's thread because that thread owns the
        // popup's views.
        host.onServiceThread(looper, () -> popup.dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0)));
        assertEquals(1, host.windows().size());

        // without the screenshot service the lookup fails, and the pointer is unlocked all the same
        ScreenshotHelper.stopNativeService();
        tap();
        assertEquals(app.getString(R.string.msg_error_internal), text(R.id.error_view));
    }

    @Test
    public void clipboardSourceCopiesWordWithoutPopup() throws Exception {
        start(DictSource.Type.Clipboard, false, true);
        moveTipTo(WORLD);
        tap();
        assertEquals("world", clipboard());
        assertNull(popup());
    }

    @Test
    public void dictAppsGetTheWordOrShowTheirError() throws Exception {
        // Each row holds the DictSource.Type name, the intent action expected, and the name of the
        // string resource shown when no app handles that intent.
        String[][] apps = {
            {"ColorDict", "colordict.intent.action.PICK_RESULT", "msg_error_nocolordict"},
            {"BlueDict", "bluedict.intent.action.FLOATSEARCH", "msg_error_nobluedict"},
        };
        for (String[] dict : apps) {
            // With checking off, Robolectric records the started activity even though nothing
            // resolves it; with checking on, the same start fails and the service shows the error
            // string.
            shadowOf(app).checkActivities(false);
            start(DictSource.Type.valueOf(dict[0]), false, false);
            moveTipTo(BOOK);
            tap();
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(dict[1], intent.getAction());
            assertEquals("book", intent.getStringExtra("EXTRA_QUERY"));
            assertNull(popup());

            shadowOf(app).checkActivities(true);
            tap();
            assertEquals(app.getString(app.getResources().getIdentifier(dict[2], "string", app.getPackageName())),
                    text(R.id.error_view));
            // Restarting per row gives the next source a fresh pointer and no leftover popup.
            tearDown();
        }
    }

    @Test
    public void dictCnShowsDefinitionAndSentencesBehindMore() throws Exception {
        // Port 0 binds a free port, and the proxy properties route the service's HTTP requests to
        // this local server.
        DictCnServer server = new DictCnServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            start(DictSource.Type.DictCN, false, false);
            moveTipTo(HELLO);
            tap();
            assertEquals("hello", text(R.id.key));
            assertEquals("[ hə'ləu ]", text(R.id.pron));
            assertEquals("int. 喂，你好", text(R.id.define));
            View more = popup().findViewById(R.id.more_button);
            assertEquals(View.GONE, popup().findViewById(R.id.more_view).getVisibility());
            host.onServiceThread(looper, more::performClick);
            assertEquals(View.GONE, more.getVisibility());
            assertEquals("Hello, how are you?\n你好，你好吗？", text(R.id.sent));

            moveTipTo(RIVER);
            tap();
            assertEquals(app.getString(R.string.msg_error_notfound), text(R.id.error_view));

            // With the server stopped the connection fails, which must map to the network error
            // rather than not-found.
            server.stop();
            moveTipTo(HELLO);
            tap();
            assertEquals(app.getString(R.string.msg_error_network), text(R.id.error_view));

            // with pref_expand the sentences show at once
            tearDown();
            server = new DictCnServer(0);
            // The new server has a new port, so the proxy setting must follow it; finally then
            // stops this second server.
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
            start(DictSource.Type.DictCN, true, false);
            moveTipTo(HELLO);
            tap();
            assertEquals(View.VISIBLE, popup().findViewById(R.id.more_view).getVisibility());
            assertEquals(View.GONE, popup().findViewById(R.id.more_button).getVisibility());
        } finally {
            server.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void timeIsShownRoundedToTenths() throws Exception {
        start(DictSource.Type.Local, false, false);
        // The error bundle is reused with its error flag removed so showResult takes the normal
        // path. 1299 ms is 1.299 s, which rounds to the tenth as 1.3.
        Bundle result = DictSource.gotError(R.string.msg_error_notfound);
        result.remove(DictSource.ErrorOccured);
        result.putLong("time", 1299);
        host.onServiceThread(looper, () -> host.service().showResult(result));
        assertEquals("Time: 1.3s", text(R.id.time));
    }
}
