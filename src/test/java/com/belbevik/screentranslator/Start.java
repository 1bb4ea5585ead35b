/*
 * Drives the app from a list of steps and prints what the screen shows after each. The activity
 * deque stands in for the task stack, and settle() moves it forward after every step. The screen
 * is described by screen() as text: the top activity's visible views, then the pointer's tip, the
 * popup and the clipboard. A step counts as done when that text changes and then stays the same
 * for 300 ms, or after 5 s. Every click or touch runs on the looper of the view it targets.
 */
package com.belbevik.screentranslator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import dictcn.DictCnServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The README's start, with Robolectric as the phone. It opens the app as a tap on its icon
 * does, carries out the steps in -Dsteps (separated by ';') and prints what the screen shows
 * after each. Host does the phone's part for the service; this class does it for activities:
 * an activity that the app starts shows on top until it finishes. The dict.cn stand-in serves
 * the DictCN source.
 *
 * Steps: "click TEXT" (a button or check box, or a spinner's item, with that text),
 * "drag X Y" (the pointer's tip to X,Y), "tap" (the pointer's button, waiting for the lookup),
 * "outside" (a touch outside the popup).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Top is the activity on screen; MainActivity stays at the bottom.
     */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private Host host;

    @Test
    public void start() throws Exception {
        // The http proxy properties route the app's plain HTTP requests to this local server on
        // the port it reports.
        DictCnServer dictCn = new DictCnServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(dictCn.getPort()));
        host = new Host();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activities.push(Robolectric.buildActivity(MainActivity.class, launcher).setup());
        settle();
        System.out.println(screen());
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            // An empty steps property splits into one empty step, skipped here.
            if (step.isEmpty())
                continue;
            System.out.println("> " + step);
            String before = screen();
            // "drag 100 200" gives the verb and "100 200", split again into x = 100 and y = 200.
            String[] words = step.split(" ", 2);
            if (words[0].equals("click"))
                click(words[1]);
            else if (words[0].equals("drag"))
                host.drag(pointer(), Integer.parseInt(words[1].split(" ")[0]),
                        Integer.parseInt(words[1].split(" ")[1]));
            else if (words[0].equals("tap"))
                host.tap(pointer());
            else if (words[0].equals("outside"))
                onOwnThread(popup(), () -> popup().dispatchTouchEvent(
                        MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0)));
            // until the screen changes and then stays for a moment, or 5 s pass
            long end = System.currentTimeMillis() + 5000;
            // First wait, for any change at all.
            host.await(() -> !screen().equals(before) || System.currentTimeMillis() > end);
            String[] last = {""};
            long[] since = {0};
            // Second wait: each new screen text restarts a 300 ms quiet period. A change at 1.0 s
            // with none after ends the wait near 1.3 s, and the 5 s deadline caps it either way.
            host.await(() -> {
                String now = screen();
                if (!now.equals(last[0])) {
                    last[0] = now;
                    since[0] = System.currentTimeMillis();
                }
                return System.currentTimeMillis() > Math.min(since[0] + 300, end);
            });
            settle();
            System.out.println(screen());
        }
        dictCn.stop();
    }

    // Shows the activities the app starts and closes those that finish, as Android does.
    private void settle() throws Exception {
        // A one-pass await runs Host's requests and idles the main looper once.
        host.await(() -> true);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // An intent with no component would be handled by another app, so it is printed and
            // not opened.
            if (intent.getComponent() == null) {
                System.out.println("(asked Android to open " + intent.getAction() + " for \""
                        + intent.getStringExtra("EXTRA_QUERY") + "\")");
                continue;
            }
            // The covered activity is paused and stopped before the new one is set up, as Android
            // orders it.
            activities.peek().pause().stop();
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            activities.push(Robolectric.buildActivity(cls, intent).setup());
            host.await(() -> true);
        }
        // Finished activities are closed from the top, and the one below is restarted and resumed;
        // the bottom activity is never popped.
        while (activities.size() > 1 && activities.peek().get().isFinishing()) {
            activities.pop().pause().stop().destroy();
            activities.peek().restart().resume();
            host.await(() -> true);
        }
    }

    private View pointer() {
        for (View window : host.windows())
            if (window.findViewById(R.id.pointer) != null)
                return window;
        return null;
    }

    private View popup() {
        for (View window : host.windows())
            if (window.findViewById(R.id.normal_view) != null)
                return window;
        return null;
    }

    private String screen() {
        // The whole text is compared between polls, so a change in any part counts as a change of
        // screen.
        StringBuilder text = new StringBuilder("== " + activities.peek().get().getClass().getSimpleName() + " ==\n");
        describe(activities.peek().get().getWindow().getDecorView(), text);
        View pointer = pointer();
        if (pointer != null) {
            int[] tip = new int[2];
            pointer.getLocationOnScreen(tip);
            // The tip is the pointer window's top-left corner.
            text.append("pointer over all apps, tip at ").append(tip[0]).append(',').append(tip[1]).append('\n');
        }
        if (popup() != null) {
            text.append("popup:\n");
            describe(popup(), text);
        }
        // Included so that copying a result to the clipboard shows in the output.
        CharSequence clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText();
        if (clip != null)
            text.append("clipboard: ").append(clip).append('\n');
        return text.toString();
    }

    private void describe(View view, StringBuilder text) {
        // A hidden view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // The order matters: CheckBox is a TextView and Spinner is a ViewGroup, so both are
        // matched before the general cases. Clickable text is printed in brackets as a button.
        if (view instanceof WebView)
            text.append("page: ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        else if (view instanceof Spinner)
            text.append("source: ").append(((Spinner) view).getSelectedItem()).append(" v\n");
        else if (view instanceof CheckBox)
            text.append(((CheckBox) view).isChecked() ? "[x] " : "[ ] ").append(((CheckBox) view).getText()).append('\n');
        else if (view instanceof TextView && ((TextView) view).length() > 0)
            text.append(view.isClickable() ? "[ " : "").append(((TextView) view).getText())
                    .append(view.isClickable() ? " ]\n" : "\n");
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
                describe(((ViewGroup) view).getChildAt(i), text);
    }

    private void click(String label) throws Exception {
        // The popup is searched first, so its label wins over the same text in the activity.
        View target = find(popup(), label);
        if (target == null)
            target = find(activities.peek().get().getWindow().getDecorView(), label);
        if (target == null)
            throw new IllegalArgumentException("nothing on the screen reads " + label);
        if (target instanceof Spinner) {
            Spinner spinner = (Spinner) target;
            // Selects the item whose text matches; with duplicates, the last one wins.
            for (int i = 0; i < spinner.getCount(); ++i)
                if (label.equals(spinner.getItemAtPosition(i).toString()))
                    spinner.setSelection(i);
        } else {
            onOwnThread(target, target::performClick);
        }
    }

    private View find(View view, String label) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof Spinner) {
            for (int i = 0; i < ((Spinner) view).getCount(); ++i)
                if (label.equals(((Spinner) view).getItemAtPosition(i).toString()))
                    return view;
        } else if (view instanceof TextView) {
            // Only an exact match of the whole text counts.
            return label.equals(((TextView) view).getText().toString()) ? view : null;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    // the overlays live on the service's thread, the activities on the main one
    private void onOwnThread(View view, Runnable action) throws Exception {
        // Overlays run on the service's looper, so their clicks are posted there and awaited.
        if (view.getHandler().getLooper() == app.getMainLooper())
            action.run();
        else
            host.onServiceThread(view.getHandler().getLooper(), action);
    }
}
