/*
 * Decodes images at a reduced sample size and crops or scales bitmaps toward a target size.
 */
package com.mivivia.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

public final class BitmapUtils {
	
	/**
	 * Mutates and returns the given options, clearing inJustDecodeBounds so the next decode reads
	 * pixels; returns null when even a factor of 8 leaves the image too big. Example: 1600x1200
	 * into 500x500 fails at 2 (800x600) and 4 (400x300 passes), giving 4.
	 */
	private static BitmapFactory.Options computeSampleSize(final BitmapFactory.Options options, final int destWidth, final int destHeight) {
		BitmapFactory.Options result = options;
		result.inJustDecodeBounds = false;
		if (options.outWidth > destWidth || options.outHeight > destHeight) {
			int i = 0;
			// 2 <= n <= 8
			int sampleSizes[] = new int[] { 2, 4, 6, 8 };
			for (i = 0; i < sampleSizes.length; i++) {
				if ((options.outWidth / sampleSizes[i]) <= destWidth && (options.outHeight / sampleSizes[i]) <= destHeight) {
					break;
				}
			}
			if (i < sampleSizes.length) {
				result.inSampleSize = sampleSizes[i];
			} else {
				result = null;
			}
		} else {
			result.inSampleSize = 1;
		}
		return result;
	}
	
	
	public static Bitmap decodeSampledStream(final InputStream stream, final int destWidth, final int destHeight) {
		Bitmap result = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(stream, null, options);
			if (computeSampleSize(options, destWidth, destHeight) != null) {
				// The bounds pass consumed the stream, so it must support reset back to its start;
				// any exception leaves the result null.
				stream.reset();
				result = BitmapFactory.decodeStream(stream, null, options);
			}
		} catch (Exception e) {
		}
		
		return result;			
	}

	
	public static Bitmap decodeSampledFile(final String path, final int destWidth, final int destHeight) {
		Bitmap result = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			if (computeSampleSize(options, destWidth, destHeight) != null) {
				result = BitmapFactory.decodeFile(path, options);
			}
		} catch (Exception e) {
		}
		
		return result;			
	}

	
	public static Bitmap cropBitmap(final Bitmap bitmap, final int destWidth, final int destHeight) {
		Bitmap result;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (destWidth < destHeight) {
			// Taller target: keep full height and cut a centred column. Example: target 300x600 on
			// 800x600 gives n = 0.5*800+0.5 = 400, starting at x = 200.
			int n = (int)(((float)destWidth / (float)destHeight) * width + 0.5);
			result = Bitmap.createBitmap(bitmap, (width - n) / 2, 0, n, height);
		} else {
			// Wider or square target: keep full width and take n rows from the top, e.g. target
			// 600x300 on 800x600 gives 300 rows.
			int n = (int)(((float)destHeight / (float)destWidth) * height + 0.5);
			result = Bitmap.createBitmap(bitmap, 0, 0, width, n);
		}
		return result;
	}
	
	
	public static Drawable toDrawable(final Bitmap bitmap, final int destWidth, final int destHeight) {
		Drawable result = null;
		
		Bitmap b = cropBitmap(bitmap, destWidth, destHeight);
		if (b != null) {
			result = new BitmapDrawable(b);
			// Alpha 92 on the 0 to 255 scale makes the drawable partly transparent.
			result.setAlpha(92);
		}
		
		return result;
	}

	
	public static Bitmap scaleBitmap(final Bitmap bitmap, final int destWidth, final int destHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// The smaller ratio keeps the aspect and fits both sides; a side within 2 pixels of its
		// target snaps to it. Example: 1000x500 into 300x200 gives scale 0.3, width 300 and height
		// 150.
		float scale = Math.min((float)destWidth / width, (float)destHeight / height);
		int n = Math.round(width * scale);
		if (Math.abs(destWidth - n) > 2) {
			width = n;
		} else {
			width = destWidth;
		}
		n = Math.round(height * scale);
		if (Math.abs(destHeight - n) > 2) {
			height = n;
		} else {
			height = destHeight;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

}
