package com.belbevik.screentranslator;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;

import com.belbevik.screenshothelper.ScreenshotHelper;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One English Tesseract engine; setup must finish before getWord, and end frees the engine.
 */
public class WordOCR {
    private static final String LANGUAGE = "eng";
    private static final String DATA_FILE = "tessdata/" + LANGUAGE + ".traineddata";
    // how long the screenshot service may take to answer after it is started
    private static final int START_TIMEOUT = 10000;
    // a word of the engine's hOCR output: its box (left, top, right, bottom) and its text
    private static final Pattern WORD = Pattern.compile(
            "class='ocrx_word'[^>]*title='bbox (\\d+) (\\d+) (\\d+) (\\d+)[^>]*>(.*?)</span>");

    private TessBaseAPI api;

    /**
     * Installs and starts the screenshot service, installs the language data and starts the
     * OCR engine.
     *
     * @throws IOException when any of it fails
     */
    public void setup(Context context) throws IOException, InterruptedException {
        ScreenshotHelper.initExeFiles(context);
        // Started only when it is not answering yet; then polled every 200 ms until START_TIMEOUT.
        if (!ScreenshotHelper.isNativeServiceReady()) {
            ScreenshotHelper.startNativeService(context);
            long end = System.currentTimeMillis() + START_TIMEOUT;
            while (!ScreenshotHelper.isNativeServiceReady()) {
                if (System.currentTimeMillis() > end)
                    throw new IOException("Screenshot Service Not Ready");
                Thread.sleep(200);
            }
        }

        File data = new File(context.getFilesDir(), DATA_FILE);
        // The language data is copied from the assets once and reused on later runs.
        if (!data.exists()) {
            data.getParentFile().mkdirs();
            InputStream in = context.getAssets().open(DATA_FILE);
            FileOutputStream out = new FileOutputStream(data);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            in.close();
            out.close();
        }

        api = new TessBaseAPI();
        // init takes the directory that holds tessdata, ending in a separator.
        if (!api.init(context.getFilesDir().getAbsolutePath() + "/", LANGUAGE))
            throw new IOException("Can't Start OCR Engine");
    }

    /**
     * Reads the word under a point of an image.
     *
     * @return the word whose box holds the point, or lies nearest to it; null when the image
     *         holds no word.
     */
    public String getWord(Bitmap image, int x, int y) {
        api.setImage(image);
        String hocr = api.getHOCRText(0);
        if (hocr == null)
            return null;
        Matcher m = WORD.matcher(hocr);
        String word = null;
        int nearest = Integer.MAX_VALUE;
        while (m.find()) {
            // Distance from the point to the box on each axis, 0 inside it: a box from 10 to 50
            // gives dx = 10 for x = 60 and dx = 0 for x = 30.
            int dx = Math.max(0, Math.max(Integer.parseInt(m.group(1)) - x, x - Integer.parseInt(m.group(3))));
            int dy = Math.max(0, Math.max(Integer.parseInt(m.group(2)) - y, y - Integer.parseInt(m.group(4))));
            // Decodes entities and cuts non-letters off both ends, so "(word)," reads "word"; a
            // word with no letter becomes empty and is skipped.
            String text = Html.fromHtml(m.group(5)).toString()
                    .replaceAll("^[^\\p{L}]+|[^\\p{L}]+$", "");
            // The distance is dx + dy; on a tie the earlier word in the output is kept.
            if (text.length() > 0 && dx + dy < nearest) {
                nearest = dx + dy;
                word = text;
            }
        }
        return word;
    }

    /**
     * Does nothing when setup never created the engine.
     */
    public void end() {
        if (api != null)
            api.end();
    }
}
