package com.lab.sketcheffect.deepsketch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap and file helpers of the filter screen.
 */
public class Util {
    private static final String PICTURE_FOLDER = "SketchEffect";

    // size x size, scaled so that the short side is size, the middle kept.
    public static Bitmap resizeAndCenterCropBitmap(Bitmap bitmap, int size) {
        float scale = (float) size / Math.min(bitmap.getWidth(), bitmap.getHeight());
        int width = Math.max(size, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(size, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = resizeBitmap(bitmap, width, height);
        return Bitmap.createBitmap(scaled, (width - size) / 2, (height - size) / 2, size, size);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    // The long side is capped at max and the aspect kept; a smaller bitmap is returned as it is.
    public static Bitmap resizeBitmapByLongSize(Bitmap bitmap, int max) {
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longSide <= max) return bitmap;
        return resizeBitmap(bitmap, Math.round(bitmap.getWidth() * (float) max / longSide),
                Math.round(bitmap.getHeight() * (float) max / longSide));
    }

    // The width x height region centred on center, moved inside the bitmap and cut to it where it does not fit.
    public static Bitmap cropBitmap(Bitmap bitmap, int width, int height, PointF center) {
        width = Math.min(width, bitmap.getWidth());
        height = Math.min(height, bitmap.getHeight());
        int left = Math.max(0, Math.min(Math.round(center.x - width / 2f), bitmap.getWidth() - width));
        int top = Math.max(0, Math.min(Math.round(center.y - height / 2f), bitmap.getHeight() - height));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    // The app's folder under the public Pictures directory.
    public static String getPictureHome() {
        File home = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), PICTURE_FOLDER);
        home.mkdirs();
        return home.getPath();
    }

    // Writes a JPEG; with an activity, the media scanner is told so that the gallery shows the file.
    public static void saveImage(Bitmap bitmap, String path, int quality, Activity activity) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (activity != null) {
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
        }
    }
}
