package com.belbevik.screentranslator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The phone's part that Robolectric leaves out, for the tests and the start: Android's installer
 * puts the app's lib files in place, and Android creates, starts, binds and destroys
 * WordPointerService when the app asks. Robolectric only records those requests.
 */
class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private ServiceController<WordPointerService> service;
    /**
     * Whether create has run for the current controller; it must run once, before the first
     * startCommand.
     */
    private boolean isCreated;

    Host() throws IOException {
        // A sibling of the files directory, where the installer puts the lib directory.
        File lib = new File(app.getFilesDir().getParent(), "lib");
        lib.mkdirs();
        // listFiles gives null when that directory is missing, and the loop then throws
        // NullPointerException.
        for (File file : new File("src/main/jniLibs/armeabi").listFiles())
            Files.copy(file.toPath(), new File(lib, file.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        newService();
    }

    // The service a bindService call gets; it is created at its first start request.
    private void newService() {
        service = Robolectric.buildService(WordPointerService.class);
        isCreated = false;
        // The binder is taken once, from the service before create, so every bindService gets this
        // same LocalBinder until the next newService.
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(app, WordPointerService.class), service.get().onBind(null));
    }

    WordPointerService service() {
        return service.get();
    }

    /** Carries out the start and stop requests recorded so far. */
    void run() {
        Intent intent;
        // Every recorded start is delivered in order, each with startId 1.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (!isCreated)
                service.create();
            isCreated = true;
            service.withIntent(intent).startCommand(0, 1);
        }
        // Stops are handled after all pending starts; before any start the short-circuit leaves a
        // stop request recorded.
        if (isCreated && (shadowApp.getNextStoppedService() != null
                || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            // A destroyed service is not reused; the next bind and start get a fresh one.
            newService();
        }
    }

    /** The windows added through the window manager, the overlays among them. */
    List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** Lets the main looper and the host run until the condition holds; false after 30 s. */
    boolean await(BooleanSupplier condition) throws InterruptedException {
        // Each round does one run and one idle of the main looper, then checks, then sleeps 50 ms.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            run();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    private static void touch(View button, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Drags the pointer's button so that its tip, the window's top-left corner, lands on (x, y). */
    void drag(View pointer, int x, int y) throws InterruptedException {
        View button = pointer.findViewById(R.id.button);
        // The move goes to raw coordinates from a down at (0, 0): a 100 px window with a 40 px
        // button and x = 200 gives rawX = 280.
        int rawX = x + pointer.getWidth() - button.getWidth() / 2;
        int rawY = y + pointer.getHeight() - button.getHeight() / 2;
        onServiceThread(pointer.getHandler().getLooper(), () -> {
            touch(button, MotionEvent.ACTION_DOWN, 0, 0);
            touch(button, MotionEvent.ACTION_MOVE, rawX, rawY);
            touch(button, MotionEvent.ACTION_UP, rawX, rawY);
        });
    }

    /** Taps the pointer's button; true once the lookup it started has unlocked the button. */
    boolean tap(View pointer) throws InterruptedException {
        View button = pointer.findViewById(R.id.button);
        Looper looper = pointer.getHandler().getLooper();
        onServiceThread(looper, () -> {
            touch(button, MotionEvent.ACTION_DOWN, 0, 0);
            touch(button, MotionEvent.ACTION_UP, 0, 0);
        });
        // the click runs after the touch, on the same thread
        boolean[] locked = new boolean[1];
        onServiceThread(looper, () -> locked[0] = !button.isClickable());
        // Returns false at once when the click never locked the button.
        return locked[0] && await(button::isClickable);
    }

    /** Runs the action on the service's own thread, where its windows live, and waits for it. */
    void onServiceThread(Looper looper, Runnable action) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(looper).post(() -> {
            action.run();
            done.countDown();
        });
        // After 10 s it returns even if the action has not run; the result of await is ignored.
        done.await(10, TimeUnit.SECONDS);
    }
}
