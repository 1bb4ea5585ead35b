package com.belbevik.screentranslator;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;

import com.belbevik.screenshothelper.ScreenshotHelper;
import com.belbevik.screentranslator.dict.DictSource;

/**
 * Looks up the word under the pointer's tip: hides the pointer, takes a screenshot of a strip
 * around the tip, reads the word there and asks the dictionary source. The result always goes
 * back as msg_show_pointer_result, errors too, since only that message unlocks the pointer.
 */
public class WordDefineTask implements Runnable {
    // half the height of the strip of screen read around the tip
    private static final int STRIP_HALF_HEIGHT = 30;
    // time for the pointer to disappear from the screen before the shot
    private static final int HIDE_DELAY = 100;

    private final int x;
    private final int y;
    private final Handler handler;
    private final WordOCR ocr;
    private final DictSource source;
    private final Display display;

    public WordDefineTask(int x, int y, Handler handler, WordOCR ocr, DictSource source,
            Display display) {
        this.x = x;
        this.y = y;
        this.handler = handler;
        this.ocr = ocr;
        this.source = source;
        this.display = display;
    }

    @Override
    public void run() {
        // The "time" value covers the whole lookup, the hide delay and the screenshot included.
        long start = System.currentTimeMillis();
        handler.sendEmptyMessage(R.id.msg_hide_pointer);
        Bundle result;
        try {
            // An interrupt here lands in the catch and is reported as an internal error.
            Thread.sleep(HIDE_DELAY);
            // ScreenshotHelper clips the strip to the screen in place, so its right edge is
            // the screen's.
            Rect strip = new Rect(0, y - STRIP_HALF_HEIGHT, Integer.MAX_VALUE, y + STRIP_HALF_HEIGHT);
            Bitmap shot = ScreenshotHelper.getScreenBitmap(strip, display, false, false);
            // strip is read after the clipping, so the point is in the shot's own coordinates: y =
            // 10 gives a top of 0 and a local y of 10.
            String word = ocr.getWord(shot, x - strip.left, y - strip.top);
            if (word == null)
                result = DictSource.gotError(R.string.msg_error_notfound);
            else
                result = source.getResult(word);
        } catch (Exception e) {
            e.printStackTrace();
            result = DictSource.gotError(R.string.msg_error_internal);
        }
        // Both gotError and getResult must return a Bundle, not null.
        result.putInt("x", x);
        result.putInt("y", y);
        result.putLong("time", System.currentTimeMillis() - start);
        Message msg = handler.obtainMessage(R.id.msg_show_pointer_result);
        msg.setData(result);
        handler.sendMessage(msg);
    }
}
