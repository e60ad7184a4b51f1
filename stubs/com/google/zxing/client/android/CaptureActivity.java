package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Stand-in for zxing's scanner screen (Barcode Scanner's CaptureActivity, which no served package
 * holds). Instead of a live preview it asks the camera for one picture
 * (MediaStore.ACTION_IMAGE_CAPTURE, whose answer carries it as the bitmap "data"), reads the code
 * in it with zxing's core library and answers RESULT_OK with SCAN_RESULT and SCAN_RESULT_FORMAT,
 * as IntentIntegrator.parseActivityResult reads them; no picture, or no code in it, answers
 * RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Extras on the launching intent, such as SCAN_FORMATS, are ignored, though zxing's
            // scanner reads them.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap picture = resultCode == RESULT_OK && data != null ? (Bitmap) data.getParcelableExtra("data") : null;
        if (picture != null) {
            int width = picture.getWidth();
            int height = picture.getHeight();
            int[] pixels = new int[width * height];
            picture.getPixels(pixels, 0, width, 0, 0, width, height);
            try {
                Result code = new MultiFormatReader().decode(
                        new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
                // Only text and format are returned, though zxing's scanner also adds extras such
                // as SCAN_RESULT_BYTES.
                setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", code.getText())
                        .putExtra("SCAN_RESULT_FORMAT", code.getBarcodeFormat().toString()));
            } catch (NotFoundException e) {
                // no code in the picture: the answer stays RESULT_CANCELED
            }
        }
        finish();
    }
}
