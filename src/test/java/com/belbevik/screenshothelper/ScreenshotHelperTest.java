/*
 * Checks ScreenshotHelper against a reference image of the screen. getScreenBitmap is tested under
 * each display rotation, with the 180-degree turn flag and with the red/blue swap flag. The test
 * also checks that transRect cuts a rect to the screen and that writeImage's PNG reads back with
 * the same pixels. WordOCR.setup runs first because it installs and starts the native screenshot
 * service the shots come from. The finally block ends the engine and stops that service even when
 * an assertion fails.
 */
package com.belbevik.screenshothelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.belbevik.screentranslator.WordOCR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // the stand-in screen, in the device's own orientation: 320 x 470
    private BufferedImage screen;

    // the screen's pixel under a point of the turned display
    private int screenPixel(int rotation, int x, int y) {
        // Maps a point of the turned display back to the unturned image. For ROTATION_90 with w =
        // 320, display point (10, 20) reads image pixel (299, 10).
        int w = screen.getWidth(), h = screen.getHeight();
        switch (rotation) {
        case Surface.ROTATION_90: return screen.getRGB(w - 1 - y, x);
        case Surface.ROTATION_180: return screen.getRGB(w - 1 - x, h - 1 - y);
        case Surface.ROTATION_270: return screen.getRGB(y, h - 1 - x);
        default: return screen.getRGB(x, y);
        }
    }

    /**
     * Turns 0xAARRGGBB into 0xAABBGGRR: 0xff112233 becomes 0xff332211.
     */
    private static int swapRedBlue(int argb) {
        return (argb & 0xff00ff00) | ((argb >> 16) & 0xff) | ((argb & 0xff) << 16);
    }

    @Test
    public void shotsFollowRotationTurnAndChannelOrder() throws Exception {
        screen = ImageIO.read(new File("stubs/screen.png"));
        WordOCR ocr = new WordOCR();
        // Needed for the native screenshot service, not for OCR itself.
        ocr.setup(app);
        Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        ShadowDisplay shadow = shadowOf(display);
        // Bounds are inclusive in these shots: 10 to 120 is 111 pixels, hence width() + 1 below.
        Rect rect = new Rect(10, 20, 120, 100);
        try {
            for (int rotation = Surface.ROTATION_0; rotation <= Surface.ROTATION_270; ++rotation) {
                shadow.setRotation(rotation);
                // Even rotations keep the image's 320 x 470; odd ones swap width and height.
                shadow.setWidth(rotation % 2 == 0 ? 320 : 470);
                shadow.setHeight(rotation % 2 == 0 ? 470 : 320);
                // A fresh Rect per call, since getScreenBitmap clips the rect it gets in place.
                Bitmap shot = ScreenshotHelper.getScreenBitmap(new Rect(rect), display, false, false);
                assertEquals(rect.width() + 1, shot.getWidth());
                for (int y = 0; y < shot.getHeight(); ++y)
                    for (int x = 0; x < shot.getWidth(); ++x)
                        assertEquals("rotation " + rotation + " at " + x + "," + y,
                                screenPixel(rotation, rect.left + x, rect.top + y), shot.getPixel(x, y));
            }

            // canRotate turns the shot by 180 degrees; isTotalBlack swaps red and blue
            shadow.setRotation(Surface.ROTATION_0);
            shadow.setWidth(320);
            shadow.setHeight(470);
            Bitmap turned = ScreenshotHelper.getScreenBitmap(new Rect(rect), display, true, false);
            Bitmap swapped = ScreenshotHelper.getScreenBitmap(new Rect(rect), display, false, true);
            for (int y = 0; y <= rect.height(); ++y)
                for (int x = 0; x <= rect.width(); ++x) {
                    // The turned shot starts at the rect's far corner: its pixel (0, 0) is image
                    // pixel (120, 100).
                    assertEquals(screen.getRGB(rect.right - x, rect.bottom - y), turned.getPixel(x, y));
                    assertEquals(swapRedBlue(screen.getRGB(rect.left + x, rect.top + y)), swapped.getPixel(x, y));
                }

            // a rect over the edge is cut to the screen
            Rect edge = new Rect(300, 460, 400, 500);
            // Clipped to the last pixel of a 320 x 470 screen, so right and bottom are 319 and
            // 469.
            assertEquals(new Rect(300, 460, 319, 469), ScreenshotHelper.transRect(edge, display));

            File file = new File(app.getCacheDir(), "shot.png");
            ScreenshotHelper.writeImage(turned, file, Bitmap.CompressFormat.PNG, 100);
            BufferedImage written = ImageIO.read(file);
            assertEquals(turned.getWidth(), written.getWidth());
            // One sample pixel is compared after the write and read back to show the PNG kept the
            // colours.
            assertEquals(turned.getPixel(5, 7), written.getRGB(5, 7));
        } finally {
            ocr.end();
            ScreenshotHelper.stopNativeService();
        }
    }
}
