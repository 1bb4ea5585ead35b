/*
 * Stand-in for tess-two's TessBaseAPI (com.rmtheis:tess-two), whose native OCR engine loads on
 * Android only. It keeps just the members that WordOCR calls and hands the work on to Debian's
 * tesseract command (packages tesseract-ocr and tesseract-ocr-eng), with the language data
 * under the path given to init and the engine's default page layout, a single block of text.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class TessBaseAPI {
    private static final String SINGLE_BLOCK = "6";

    private File tessdata;
    private String language;
    private File image;

    /** datapath holds the folder tessdata/ with language.traineddata; false when it doesn't. */
    public boolean init(String datapath, String language) {
        File dir = new File(datapath, "tessdata");
        if (!new File(dir, language + ".traineddata").isFile())
            return false;
        this.tessdata = dir;
        this.language = language;
        return true;
    }

    public void setImage(Bitmap bmp) {
        try {
            if (image == null)
                image = File.createTempFile("tess", ".png");
            FileOutputStream out = new FileOutputStream(image);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The recognized text as hOCR; null when the engine fails. */
    public String getHOCRText(int page) {
        try {
            Process p = new ProcessBuilder("tesseract", image.getPath(), "stdout",
                    "--tessdata-dir", tessdata.getPath(), "-l", language, "--psm", SINGLE_BLOCK,
                    "-c", "tessedit_create_hocr=1")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return p.waitFor() == 0 ? text : null;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    public void end() {
        if (image != null)
            image.delete();
        image = null;
    }
}
