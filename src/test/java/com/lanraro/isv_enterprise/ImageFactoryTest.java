/*
 * Runs ImageFactory's compression and thumbnail helpers on real pixels. Robolectric's native
 * graphics make JPEG encoding and file sizes behave as real encoding does. Inputs are PNG files of
 * seeded random noise written to the cache dir, and outputs are read back by header only.
 */
package com.lanraro.isv_enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * Job 13, on real pixels (native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFactoryTest {

    /** A 400x300 photo-like image of noise, so that JPEG quality changes its size. */
    private static String noisyPng(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // The fixed seed writes the same pixels on every run, so the size assertions are
        // repeatable.
        Random random = new Random(1);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) {
                // Opaque alpha over random RGB; the noise keeps JPEG from shrinking the image to
                // almost nothing.
                bitmap.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
            }
        }
        File file = new File(MyApplication.getInstance().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the header, which fills outWidth, outHeight and outMimeType without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    @Test
    public void compressesWithinTheSizeAndDeletesTheOriginal() throws Exception {
        String original = noisyPng("photo.png");
        String out = new File(MyApplication.getInstance().getCacheDir(), "small.jpg").getPath();
        ImageFactory.compressAndGenImage(original, out, 60, true);
        // Size is counted in whole KB after integer division, so a 61439-byte file counts as 59
        // and passes. Width stays 400 because only quality changes.
        assertTrue(new File(out).length() / 1024 <= 60);
        assertEquals("image/jpeg", bounds(out).outMimeType);
        assertEquals(400, bounds(out).outWidth);
        // The true flag deletes the source file once the JPEG is written.
        assertFalse(new File(original).exists());

        // A size the image can't reach even at quality 0 gives the quality-0 file.
        String smallest = new File(MyApplication.getInstance().getCacheDir(), "smallest.jpg").getPath();
        ImageFactory.compressAndGenImage(BitmapFactory.decodeFile(noisyPng("photo2.png")), smallest, 0);
        assertEquals("image/jpeg", bounds(smallest).outMimeType);
    }

    @Test
    public void thumbnailIsScaledDownAndKeepsTheOriginal() throws Exception {
        String original = noisyPng("photo.png");
        String out = new File(MyApplication.getInstance().getCacheDir(), "thumb.jpg").getPath();
        // 100 by 75 keeps the 4:3 shape of the 400 by 300 source, and false leaves the source file
        // in place.
        ImageFactory.ratioAndGenThumb(original, out, 100, 75, false);
        assertEquals(100, bounds(out).outWidth);
        assertEquals(75, bounds(out).outHeight);
        assertTrue(new File(original).exists());
    }
}
