// Stand-in for ImagePicker 1.x (com.github.dhaval2404.imagepicker), which no registry serves:
// start() sends the system's image-capture or content-picking intent (request code 2404);
// getFile turns the result into a JPEG file of at most compress() KB in the cache directory.
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImagePicker {
    public static final int REQUEST_CODE = 2404;
    private static Context appContext;
    private static int maxSizeKb;

    public static Builder with(Activity activity) { return new Builder(activity, null); }

    public static Builder with(Fragment fragment) { return new Builder(fragment.requireActivity(), fragment); }

    /** The picked image as a file, or null when the result holds none. */
    public static File getFile(Intent data) {
        // Null here when start() has not run in this process, as the context comes from start();
        // the library's getFile reads the file path from the result intent instead.
        if (data == null || appContext == null) return null;
        File file = new File(appContext.getCacheDir(), "image_picker_" + System.currentTimeMillis() + ".jpg");
        try {
            Uri uri = data.getData();
            Object thumbnail = data.getExtras() != null ? data.getExtras().get("data") : null;
            if (uri != null) {
                try (InputStream in = appContext.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    if (in == null) return null;
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
            } else if (thumbnail instanceof Bitmap) {
                writeJpeg((Bitmap) thumbnail, file, 90);
            } else {
                return null;
            }
            Bitmap bitmap = null;
            for (int quality = 80; maxSizeKb > 0 && file.length() > maxSizeKb * 1024L && quality > 0; quality -= 10) {
                if (bitmap == null) bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap == null) break;
                writeJpeg(bitmap, file, quality);
            }
            return file;
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    private static void writeJpeg(Bitmap bitmap, File file, int quality) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }

    public static class Builder {
        private final Activity activity;
        private final Fragment fragment;
        private boolean camera;
        private int compressKb;

        Builder(Activity activity, Fragment fragment) {
            this.activity = activity;
            this.fragment = fragment;
        }

        public Builder cameraOnly() { camera = true; return this; }

        public Builder galleryOnly() { camera = false; return this; }

        public Builder compress(int maxSizeKb) { compressKb = maxSizeKb; return this; }

        public void start() {
            appContext = activity.getApplicationContext();
            maxSizeKb = compressKb;
            // With neither cameraOnly() nor galleryOnly() this opens the gallery, where the
            // library lets the user choose; the camera gives back only the result's small
            // thumbnail, not a full photo.
            Intent intent = camera ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            if (fragment != null) fragment.startActivityForResult(intent, REQUEST_CODE);
            else activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
