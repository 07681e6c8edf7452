/*
 * Bitmap helpers for re-encoding, scaling, rotating, snapshotting views and loading images from
 * Uris. The main loader, loadBitmap with target dimensions, first finds a file path and
 * orientation for the Uri. File Uris supply these directly, and other Uris are looked up through a
 * MediaStore query. An EXIF orientation, if present, overrides that value. The image is then
 * decoded with a power-of-two sample size chosen from its width, and scaleBitmap rotates and fits
 * the result. Both Uri loaders log failures and return null.
 */
package mc.android.util;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import mc.android.services.SessionService;

public class ImageUtils
{
	private static final String TAG = "ImageUtils";
	
	/**
	 * Round-trips the bitmap through JPEG at the clamped quality (below 1 becomes 1, above 100
	 * becomes 100). It then decodes with inSampleSize 2, so an 800x600 input comes back at about
	 * 400x300 with JPEG loss. Because the method is class-synchronized, concurrent calls run one
	 * at a time. An OutOfMemoryError is rethrown as a RuntimeException.
	 */
	public static synchronized Bitmap compressBitmap(Bitmap bitmap, int quality)
	{
		try {
			if (quality < 1) {
				quality = 1;
			} else if (quality > 100) {
				quality = 100;
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

				byte[] b = baos.toByteArray();
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					return BitmapFactory.decodeByteArray(b, 0, b.length,options);
				} finally {

				}
			} finally {
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (OutOfMemoryError e) {
			throw new RuntimeException("No memory to compress picture");
		}
	}

	/**
	 * Stretches src to exactly dstWidth by dstHeight without keeping the aspect ratio. The source
	 * is drawn centred on the destination's centre, and the matrix scales about that same point.
	 * For example, a 200x100 source into 100x100 gets scaleX 0.5 and scaleY 1 and is drawn at
	 * (-50, 0); the scale then maps x from -50..150 onto 0..100.
	 */
	public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight)
	{
		Bitmap newBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
		float scaleX = (float) dstWidth / src.getWidth();
		float scaleY = (float) dstHeight / src.getHeight();
		float pivotX = dstWidth / 2f;
		float pivotY = dstHeight / 2f;

		Matrix matrix = new Matrix();
		matrix.setScale(scaleX, scaleY, pivotX, pivotY);

		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG); 
		paint.setAntiAlias(true);
	    paint.setFilterBitmap(true);
	    paint.setDither(true);

		Canvas canvas = new Canvas(newBitmap);
		canvas.setMatrix(matrix);
		canvas.drawBitmap(src, pivotX - src.getWidth()/2, pivotY - src.getHeight() / 2, paint);

		return newBitmap;
	}

	/**
	 * Renders the view into a width by height bitmap using the larger of the two ratios, so the
	 * view covers the bitmap and any overflow is cropped evenly on both sides. For example, a
	 * 400x200 view into 100x100 gets scale 0.5 and dx -50. The view must already have a size,
	 * because a zero width or height makes the scale infinite.
	 */
	public static Bitmap getThumbnailFromView(View view, int width, int height)
	{
		int viewWidth = view.getWidth();
		int viewHeight = view.getHeight();
		
		float scaleX = (float) width / viewWidth;
		float scaleY = (float) height / viewHeight;
		float scale = Math.max(scaleX, scaleY);
		float dx = (width - viewWidth * scale) / 2;
		float dy = (height - viewHeight * scale) / 2;

		Bitmap returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnedBitmap);
		canvas.translate(dx, dy);
		canvas.scale(scale, scale);
		
        // drawColor fills the whole clip regardless of the matrix, so the background still covers
        // the entire bitmap after the translate and scale.
        canvas.drawColor(Color.parseColor("#f8f8f8"));
        
		view.draw(canvas);
		return returnedBitmap;
	}

	public static Bitmap loadBitmap(Uri imageUri, SessionService session, int dstWidth, int dstHeight) {
		InputStream pageBitmapStream = null;
		try {
			String filePath = null;
			int orientation = 0;
			// File Uris give the path directly and keep orientation 0. Other Uris are queried for
			// the MediaStore data path and the stored orientation.
			if ("file".equals(imageUri.getScheme())) {
				filePath = imageUri.getPath();
			} else {
				Cursor c = session.getContentResolver().query(imageUri,
						new String[] { MediaStore.Images.ImageColumns.DATA,
								MediaStore.Images.ImageColumns.ORIENTATION },
						null, null, null);

				try {
					// Only the first row is read. A null or empty cursor leaves filePath null and
					// orientation 0, and a read error is ignored.
					if (c != null && c.moveToFirst()) {
						filePath = c.getString(0);
						orientation = c.getInt(1);
					}
				} catch (Exception ex) {
					// Continue without the cursor data
				} finally {
					if (c != null)
						c.close();
				}
			}

			if (filePath != null) {
				try {
					ExifInterface exif = new ExifInterface(filePath);
					int exorientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
					// Any EXIF value other than these four, including the -1 returned when the tag
					// is missing, keeps the orientation taken from the cursor.
					switch (exorientation) {
						case ExifInterface.ORIENTATION_NORMAL:
							orientation = 0;
							break;
						case ExifInterface.ORIENTATION_ROTATE_90:
							orientation = 90;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							orientation = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							orientation = 270;
							break;
						default:
								break;
					}
				} catch (Exception ex) {
					// Unsupported
				}
			}

			BitmapFactory.Options opts = new BitmapFactory.Options();
			//First lets grab the dimensions of the image without decoding it
			if (filePath != null) {
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, opts);


				// At 90 or 270 degrees, the stored height becomes the displayed width. The loop
				// halves the width while half of it still exceeds dstWidth. For example, a width
				// of 4000 with dstWidth 900 steps to 2000, then 1000, then stops, giving
				// sampleSize 4. dstHeight plays no part in this choice.
				int srcWidth = orientation == 90 || orientation == 270 ? opts.outHeight : opts.outWidth;
				int sampleSize = 1;

				while(srcWidth / 2 > dstWidth){
					srcWidth /= 2;
					sampleSize *= 2;
				}

				opts.inJustDecodeBounds = false;
				opts.inDither = false;
				opts.inSampleSize = sampleSize;
				opts.inScaled = false;
			}
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

			// The pixels are always read through the content resolver, so the file path only feeds
			// the bounds pass and the EXIF lookup.
			pageBitmapStream = session.getContentResolver().openInputStream(imageUri);

			Bitmap srcBitmap = BitmapFactory.decodeStream(pageBitmapStream, null,
					opts);

			Bitmap result = scaleBitmap(srcBitmap, dstWidth, dstHeight, orientation);
			// createBitmap may hand back the source itself when nothing changes
			if (result != srcBitmap)
				srcBitmap.recycle();

			return result;
		} catch (Exception ex) {
			Log.d(TAG, "Failed to load bitmap", ex);
		} finally {
			if (pageBitmapStream != null) {
				try {
					pageBitmapStream.close();
				} catch (IOException e) {
				}
			}
		}
		// Reached after any caught exception, including a null decode that fails inside
		// scaleBitmap.
		return null;
	}

	/**
	 * Same aspect-preserving fit with no rotation.
	 */
	public static Bitmap scaleBitmap(Bitmap inBmp, int dstWidth, int dstHeight) {
		return scaleBitmap(inBmp, dstWidth, dstHeight, 0);
	}

	/**
	 * Fits the bitmap inside dstWidth by dstHeight while keeping its aspect ratio. Width and
	 * height are swapped for 90 and 270, the smaller ratio wins, and the matrix rotates before it
	 * scales. For example, a 1000x500 bitmap rotated 90 into 300x300 is treated as 500x1000, gets
	 * scale 0.3, and ends up 150x300.
	 */
	public static Bitmap scaleBitmap(Bitmap inBmp, int dstWidth, int dstHeight, int relRotate) {
		int srcWidth = relRotate == 90 || relRotate == 270 ? inBmp.getHeight() : inBmp.getWidth();
		int srcHeight = relRotate == 90 || relRotate == 270 ? inBmp.getWidth() : inBmp.getHeight();
		float wscale = (float) dstWidth / srcWidth;
		float hscale = (float) dstHeight / srcHeight;
		float scale = wscale < hscale ? wscale : hscale;

		Matrix matrix = new Matrix();
		matrix.preRotate(relRotate);
		matrix.postScale(scale, scale);

		return Bitmap.createBitmap(inBmp, 0, 0, inBmp.getWidth(), inBmp.getHeight(), matrix, true);

	}

	/**
	 * Decodes the Uri at full size with no sampling, rotation or scaling, and returns null if
	 * opening or decoding fails.
	 */
	public static Bitmap loadBitmap(Uri uri, SessionService session) {
		InputStream pageBitmapStream = null;
		Bitmap bmp = null;

		try {
			pageBitmapStream = session.getContentResolver().openInputStream(uri);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bmp = BitmapFactory.decodeStream(pageBitmapStream, null, opts);
		} catch (Exception ex) {
			Log.d(TAG, "Failed to load bitmap", ex);
		} finally {
			if (pageBitmapStream != null) {
				try {
					pageBitmapStream.close();
				} catch (IOException e) {
				}
			}
		}

		return bmp;
	}
}
