/*
 * Decodes an image from a resource id or from raw bytes in the background, downsampled by a power
 * of two toward a requested size, and then sets it on a view. doInBackground passes the single
 * BitmapData to decodeInBackground, which stores the result of decodeSampledBitmap in that
 * object's bitmap field. onPostExecute then hands the same object to applyBitmap on the UI thread.
 * The static helpers decodeSampledBytes and bitmapToPngBytes turn raw bytes into resampled PNG
 * bytes, and they return nine-patch input unchanged.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

public class BitmapLoadTask extends AsyncTask<BitmapData, Void, BitmapData> {
	private Context context;
	/**
	 * Held weakly so that a pending task does not keep the view alive; applyBitmap treats a
	 * cleared reference as nothing to apply.
	 */
	private WeakReference<View> viewRef;

	public BitmapLoadTask(Context context, View view) {
		this.context = context;
		this.viewRef = new WeakReference<View>(view);
	}

    /**
     * Reads outWidth and outHeight, so the options must come from a bounds-only decode. The value
     * doubles while both halved sides, divided by it, still exceed the request, so the decoded
     * image stays larger than requested. For 2000x1000 toward 400x300, the halves are 1000x500: at
     * 1 both exceed, so it becomes 2; at 2, 250 is not above 300, so it returns 2 and the decode
     * is 1000x500. A source already within the request gives 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
        int inSampleSize = 1, sourceHeight = options.outHeight, sourceWidth = options.outWidth;
		
		if (sourceHeight > reqHeight || sourceWidth > reqWidth) {
			int halfHeight = sourceHeight / 2;
			int halfWidth = sourceWidth / 2;
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

    public static Bitmap decodeSampledBitmap(Resources res, int reqWidth,  int reqHeight, boolean isLocal, int localResId, byte[] data) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass only fills in the dimensions without allocating pixels; those
			// dimensions feed calculateInSampleSize.
			options.inJustDecodeBounds = true;
			if (isLocal) {
				BitmapFactory.decodeResource(res, localResId, options);
			} else {
				BitmapFactory.decodeByteArray(data, 0, data.length,
						options);
			}
			options.inSampleSize = calculateInSampleSize(options, reqWidth,
					reqHeight);
			options.inJustDecodeBounds = false;
			// Without density scaling a resource decode is not resized for the screen, so the
			// sample size is the only size change.
			options.inScaled = false;
			options.inDensity  = 0;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			if (isLocal){
                bitmap = BitmapFactory.decodeResource(res, localResId, options);
            } else{
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bitmap;
	}

	public static byte[] bitmapToPngBytes(Context context, Bitmap imagebitmap) {
		byte[] srcImagebytes = null;
		try {
			ByteArrayOutputStream newbytestream = new ByteArrayOutputStream(
					imagebitmap.getWidth() * imagebitmap.getHeight());
			imagebitmap.compress(Bitmap.CompressFormat.PNG, 100, newbytestream);
			srcImagebytes = newbytestream.toByteArray();
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return srcImagebytes;
	}

	public static byte[] decodeSampledBytes(Context context, byte[] data,
			int reqWidth, int reqHeight) {
		byte[] bytes = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = calculateInSampleSize(options, reqWidth,
					reqHeight);
			options.inJustDecodeBounds = false;
			options.inScaled = false;
			options.inDensity  = 0;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			Bitmap originalImage = BitmapFactory.decodeByteArray(data, 0,
					data.length, options);
			// A decode failure leaves null. Nine-patch input is returned as the original bytes
			// rather than re-encoded, and any other image returns the downsampled bitmap as PNG.
			if (originalImage != null) {
				if (NinePatch.isNinePatchChunk(originalImage.getNinePatchChunk()))
                    bytes = data;
				else bytes = bitmapToPngBytes(context, originalImage);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bytes;
	}

	/**
	 * Uses only params[0], setting its bitmap field, and returns that same object for
	 * onPostExecute.
	 */
	protected BitmapData decodeInBackground(BitmapData... params) {
		BitmapData bitmapData = params[0];
		bitmapData.bitmap = decodeSampledBitmap(context.getResources(), bitmapData.reqWidth, bitmapData.reqHeight, bitmapData.isLocal, bitmapData.resId, bitmapData.data);
		return bitmapData;
	}

	protected void applyBitmap(BitmapData bitmapData) {
		// Nothing is applied without a view still held and a decoded bitmap. A foreground image
		// needs the view to be an ImageView.
		final View imageView = (viewRef != null) ? viewRef.get() : null;
		if ((imageView != null) && (bitmapData.bitmap != null)) {
			if (!bitmapData.isBackground){
                ((ImageView)imageView).setImageBitmap(bitmapData.bitmap);
			} else {
                // A nine-patch chunk lets the background stretch by its patches, and the empty
                // Rect gives zero padding; other bitmaps are set as a plain BitmapDrawable.
                if (NinePatch.isNinePatchChunk(bitmapData.bitmap.getNinePatchChunk())) {
                    NinePatchDrawable ninePatchDrawable = new NinePatchDrawable(bitmapData.bitmap,
                            bitmapData.bitmap.getNinePatchChunk(),
                            new Rect(), null);
                    imageView.setBackgroundDrawable(ninePatchDrawable);
                } else{
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmapData.bitmap);
                    imageView.setBackgroundDrawable(bitmapDrawable);
                }
			}
		}
	}

	@Override
	protected BitmapData doInBackground(BitmapData... params) {
		return decodeInBackground(params);
	}

	@Override
	protected void onPostExecute(BitmapData bitmapData) {
		applyBitmap(bitmapData);
	}
}
