/*
 * Public fields that keep Java defaults (null, 0, false) until the caller sets them; nothing here
 * checks them.
 */
package com.evdelia.webaxn.utils;

import android.graphics.Bitmap;

/**
 * What BitmapLoadTask decodes: a drawable resource (isLocal, resId) or image bytes (data), at the
 * requested size, and whether it goes to the view's background or its image. bitmap holds the
 * result.
 */
public class BitmapData {
	public Bitmap bitmap;
	public int reqWidth;
	public int reqHeight;
	public int resId;
	public boolean isLocal;
	public boolean isBackground;
	public byte[] data;
}
