package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Edmodo cropper's screen. Without a person to move the crop window, it crops to
 * the cropper's initial window (the image less 10% on each side), saves the crop as a JPEG in the
 * cache and answers RESULT_OK with its Uri; on failure it answers the library's error code 204.
 */
public class CropImageActivity extends Activity {
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        Intent result = new Intent();
        try {
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(source)) {
                // Decoded at full size with no EXIF rotation, while the library samples large
                // images down and rotates them by EXIF.
                bitmap = BitmapFactory.decodeStream(in);
            }
            int padX = bitmap.getWidth() / 10;
            int padY = bitmap.getHeight() / 10;
            Bitmap cropped = Bitmap.createBitmap(bitmap, padX, padY, bitmap.getWidth() - 2 * padX, bitmap.getHeight() - 2 * padY);
            File out = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream os = new FileOutputStream(out)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(Uri.fromFile(out), null));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(null, e));
            setResult(CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }
}
