package com.lanraro.isv_enterprise;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image helpers. Decoded bitmaps use RGB_565 and saved files are always JPEG, so any alpha channel
 * is lost.
 */
public class ImageFactory {

    /**
     * 根据文件路径获取图片
     */
    public static Bitmap getBitmap(final String pathName) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = false;
        opt.inSampleSize = 1;
        // RGB_565 takes 2 bytes per pixel and has no alpha, half the memory of ARGB_8888.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(pathName, opt);
    }

    /**
     * 指定格式存储图片
     */
    public static void storeImage(Bitmap image, String outPath) throws IOException {
        File file = new File(outPath);
        try (FileOutputStream os = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 100, os);// 100-best quality; 0-low quality
            os.flush();
        }
    }

    /**
     * 按比例缩小图片
     *
     * @param originalImagePath 原始路径
     * @param newWidth          新图的宽
     * @param newHeight         新图的高
     * @return 新图
     */
    public static Bitmap ratio(String originalImagePath, float newWidth, float newHeight) {

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // This pass only fills outWidth/outHeight and returns no bitmap. The same Options object
        // is then reused for the real decode.
        opt.inJustDecodeBounds = true;// 此项为true时不加载图片,只获取宽高
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeFile(originalImagePath, opt);

        opt.inJustDecodeBounds = false;// 此项为false时才加载图片
        int w = opt.outWidth;
        int h = opt.outHeight;

        int be = 1;// be=1表示不缩放
        if (w > newWidth || h > newHeight) {// 如果宽或高大于目标尺寸，则进行缩放
            // Example: 4000x3000 to 800x600 gives 5 and 5, so be=5. Rounding means 1100/800=1.375
            // gives 1, so the result can stay larger than the target.
            int beWidth = Math.round(w / newWidth);
            int beHeight = Math.round(h / newHeight);
            be = beWidth <= beHeight ? beHeight : beWidth;// 取较大的
        }

        // The decoder rounds inSampleSize down to a power of two, so be=5 decodes at 1/4 size.
        opt.inSampleSize = (be > 0) ? be : 1;
        return BitmapFactory.decodeFile(originalImagePath, opt);

    }

    /**
     * 压缩并按比例缩小图片
     *
     * @param image     原图
     * @param newWidth  新图的宽
     * @param newHeight 新图的高
     * @return 新图
     */
    public static Bitmap ratio(Bitmap image, float newWidth, float newHeight) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, os);
        // Integer KB division, so recompression starts at 1,049,600 bytes or more. It then uses
        // quality 50 once, with no further loop.
        if (os.toByteArray().length / 1024 > 1024) {
            os.reset();
            image.compress(Bitmap.CompressFormat.JPEG, 50, os);
        }
        ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;// 此项为true时不加载图片,只获取宽高
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeStream(is, null, opt);

        opt.inJustDecodeBounds = false;// 此项为false时才加载图片
        int w = opt.outWidth;
        int h = opt.outHeight;

        int be = 1;// be=1表示不缩放
        if (w > newWidth || h > newHeight) {// 如果宽或高大于目标尺寸，则进行缩放
            int beWidth = Math.round(w / newWidth);
            int beHeight = Math.round(h / newHeight);
            be = beWidth <= beHeight ? beHeight : beWidth;// 取较大的
        }

        opt.inSampleSize = (be > 0) ? be : 1;
        // A fresh stream is needed because the bounds pass has already consumed the first one.
        return BitmapFactory.decodeStream(new ByteArrayInputStream(os.toByteArray()), null, opt);
    }

    /**
     * 压缩并按比例生成新文件
     *
     * @param image     原图
     * @param outPath   新文件
     * @param maxLength 新文件体积
     */
    public static void compressAndGenImage(Bitmap image, String outPath, int maxLength) throws IOException {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, os);
        // maxLength is in KB (integer division). Quality steps 100, 90, …, 0 and stops at 0, the
        // smallest that compress accepts, even when the image is still larger.
        while (os.toByteArray().length / 1024 > maxLength && quality > 0) {
            os.reset();
            quality -= 10;// 每次都减少10
            image.compress(Bitmap.CompressFormat.JPEG, quality, os);
        }

        try (FileOutputStream fos = new FileOutputStream(outPath)) {
            fos.write(os.toByteArray());
            fos.flush();
        }

    }


    /**
     * 压缩并按比例生成新文件
     *
     * @param filePath      原文件
     * @param outPath       新文件
     * @param maxLength     新文件体积
     * @param deleteOriginal 是否删除原文件
     */
    public static void compressAndGenImage(String filePath, String outPath, int maxLength, boolean deleteOriginal) throws IOException {

        // getBitmap returns null when the file cannot be decoded.
        Bitmap image = ImageFactory.getBitmap(filePath);
        if (image == null) throw new IOException("Cannot decode " + filePath);
        ImageFactory.compressAndGenImage(image, outPath, maxLength);
        if (deleteOriginal) {
            File file = new File(filePath);
            if (file.exists()) file.delete();
        }

    }

    /**
     * 按比例缩小图片
     *
     * @param originalImage 原始图片
     * @param outPath       新文件
     * @param newWidth      新的宽
     * @param newHeight     新的高
     */
    public static void ratioAndGenThumb(Bitmap originalImage, String outPath, float newWidth, float newHeight) throws IOException {

        Bitmap bitmap = ImageFactory.ratio(originalImage, newWidth, newHeight);
        storeImage(bitmap, outPath);
    }

    /**
     * 按比例缩小文件
     *
     * @param filePath      原文件
     * @param outPath       新文件
     * @param newWidth      新的宽
     * @param newHeight     新的高
     * @param deleteOriginal 是否删除原文件
     */
    public static void ratioAndGenThumb(String filePath, String outPath, float newWidth, float newHeight, boolean deleteOriginal) throws IOException {

        Bitmap bitmap = ImageFactory.ratio(filePath, newWidth, newHeight);
        if (bitmap == null) throw new IOException("Cannot decode " + filePath);
        storeImage(bitmap, outPath);
        // The original is deleted only after storeImage returns, because an IOException skips
        // this.
        if (deleteOriginal) {
            File file = new File(filePath);
            if (file.exists()) file.delete();
        }

    }


}
