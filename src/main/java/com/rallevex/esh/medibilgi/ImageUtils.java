/*
 * Image helpers that turn stored files into JPEG thumbnail bytes, draw a picture onto the
 * blank-file page, and load bitmaps from a Uri with EXIF rotation applied. loadThumbnail decodes
 * the file; when that fails it draws the uppercased file extension on a 384-pixel white tile,
 * otherwise it scales and rotates through fitAndRotate, and both paths end in toJpegBytes. The
 * blank-file drawable is cached in a static field on its first request.
 */
package com.rallevex.esh.medibilgi;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public final class ImageUtils
{

	public static Drawable blankFileDrawable;

	/**
	 * Loads the drawable on the first call and returns the same instance after that.
	 */
	public static Drawable getBlankFileDrawable()
	{
		if (blankFileDrawable == null)
		{
			blankFileDrawable = AppResources.getResources().getDrawable(R.drawable.blank_file);
		}
		return blankFileDrawable;
	}

	public static byte[] loadThumbnail(File imgFile)
	{
		// A null decode, for example for a file that is not an image, selects the generated tile
		// instead of a scaled photo.
		Bitmap b = BitmapFactory.decodeFile(imgFile.getPath());
		if (b == null)
		{
			// Generate an icon tile for the file
			String fileExt = FileExtensions.getExtension(imgFile.getPath());
			fileExt = fileExt.toUpperCase(Locale.getDefault());
			Bitmap tile = Bitmap.createBitmap(384, 384, Bitmap.Config.ARGB_8888);
			tile.setDensity(DisplayMetrics.DENSITY_DEFAULT);
			Canvas c = new Canvas(tile);
			c.drawColor(Color.WHITE);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(Color.rgb(60, 160, 220)); // baby blue, lol
			p.setStyle(Paint.Style.FILL);
			p.setTypeface(Typeface.DEFAULT_BOLD);
			p.setTextAlign(Paint.Align.CENTER);
			int fontHeight = 96;
			Rect textBounds = new Rect();
			// Shrinks the text in steps of 5 (91, 86, 81, …) until the extension is no wider than
			// half the tile, 192 px, or the size reaches 1.
			do
			{
				fontHeight -= 5;
				p.setTextSize(fontHeight);
				p.getTextBounds(fileExt, 0, fileExt.length(), textBounds);
			} while (textBounds.width() > 384 / 2 && fontHeight > 1);
			// Centred horizontally at x = 192; the baseline sits half the text height below the
			// middle, so the glyphs are roughly centred vertically.
			c.drawText(fileExt, 384 / 2f, 384 / 2 + textBounds.height() / 2, p);

			return toJpegBytes(tile);
		}
		else
		{
			ExifInterface exif = null;
			try
			{
				exif = new ExifInterface(imgFile.getPath());
			}
			catch (IOException e)
			{
				// no EXIF data in the file
			}
			// A missing EXIF block and a missing orientation tag both give ORIENTATION_NORMAL,
			// which leaves the image unrotated.
			int orientation = exif == null ? ExifInterface.ORIENTATION_NORMAL
					: exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			return toJpegBytes(fitAndRotate(b, false, orientation));
		}
	}

	public static Bitmap overlayOnBlank(Bitmap bmp)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inScaled false decodes the page at its stored pixel size, without density scaling, and
		// the mutable copy lets a Canvas draw on it.
		options.inScaled = false;
		Bitmap blankPage = BitmapFactory.decodeResource(AppResources.getResources(), R.drawable.blank_file, options);
		Bitmap result = blankPage.copy(Bitmap.Config.ARGB_8888, true);

		if (bmp != null && result != null)
		{
			Canvas c = new Canvas(result);
			Paint p = new Paint();
			// MULTIPLY darkens the page by the picture, so white areas take the picture's colour
			// and darker page marks stay visible.
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

			Rect dest = new Rect(0, 0, result.getWidth(), result.getHeight());
			Rect source = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

			float sourceRatio = (float) source.width() / source.height();
			float destRatio = (float) dest.width() / dest.height();

			// Centre-crops the source to the page's aspect ratio. Example: a 400×200 source on a
			// 100×100 page has ratio 2 > 1, so newWidth = 200, crop = 200, and the source becomes
			// columns 100–300.
			if (sourceRatio > destRatio)
			{
				float newWidth = destRatio * source.height();
				int crop = (int) (source.width() - newWidth);
				source.left += crop / 2;
				source.right -= crop / 2;
			}
			else
			{
				float newHeight = (float) source.width() * dest.height() / dest.width();
				int crop = (int) (source.height() - newHeight);
				source.top += crop / 2;
				source.bottom -= crop / 2;
			}

			// Crop source.. destination is already
			// known.

			c.drawBitmap(bmp, source, dest, p);
		}
		else
		{
			// When bmp is null or the copy failed, the plain decoded page is returned.
			result = blankPage;
		}

		return result;
	}

	/**
	 * Scales so the short side becomes 384 px and applies the EXIF rotation. Example: 1000×800
	 * gives scale 0.48 and a 480×384 result. A bitmap with either side at 384 or less is returned
	 * unchanged and unrotated.
	 */
	static Bitmap fitAndRotate(Bitmap bitmap, boolean fill, int orientation)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		if (width <= 384 || height <= 384)
			return bitmap;

		int offsetX, offsetY;
		float scale;

		if (width > height)
		{
			scale = 384 / (float) height;
			offsetX = width - height;
			offsetY = 0;
		}
		else
		{
			scale = 384 / (float) width;
			offsetX = 0;
			offsetY = height - width;
		}

		// Create a matrix for the manipulation
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale); // resize the bitmap
		// rotate based on orientation
		switch (orientation)
		{
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.postRotate(90);
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.postRotate(180);
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.postRotate(270);
				break;

			default:
				// do nothing
				break;
		}

		// With fill set the short side is kept and the long side is cut to a centred square; for
		// example, for 1000×800 offsetX is 200, the crop starts at x = 100 and is 800 wide, and
		// the result is 384×384.
		if (!fill)
		{
			offsetY = 0;
			offsetX = 0;
		}

		return Bitmap.createBitmap(bitmap, offsetX / 2, offsetY / 2, width - offsetX, height - offsetY, matrix, true);
	}

	public static byte[] toJpegBytes(Bitmap bmp)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// JPEG quality 65; null is returned when compression fails.
		if (bmp.compress(Bitmap.CompressFormat.JPEG, 65, bos))
			return bos.toByteArray();
		return null;
	}

	/** Retrieves a Bitmap object from a local Uri for display and processing. */
	public static Bitmap loadBitmapFromUri(ContentResolver cr, Uri uri)
	{
		// Reads the orientation from the file at uri.getPath(), so the Uri must name a local file
		// path, and values other than 90, 180 and 270 leave the matrix at identity so no copy is
		// made.
		cr.notifyChange(uri, null);
		Bitmap bitmap = null;
		try
		{
			bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
			ExifInterface exif = new ExifInterface(uri.getPath());
			String stringOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION); // manual exif
																							// interface
			if (stringOrientation != null)
			{
				Matrix m = new Matrix();
				switch (Integer.parseInt(stringOrientation))
				{
					case ExifInterface.ORIENTATION_ROTATE_90:
						m.postRotate(90);
						break;

					case ExifInterface.ORIENTATION_ROTATE_180:
						m.postRotate(180);
						break;

					case ExifInterface.ORIENTATION_ROTATE_270:
						m.postRotate(270);
						break;

				}

				if (!m.isIdentity())
				{
					Bitmap rotated =
							Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
					// The unrotated bitmap is recycled once the rotated copy exists, so only the
					// returned bitmap may be used.
					bitmap.recycle();
					bitmap = rotated;
				}

			}
		}
		catch (FileNotFoundException e)
		{
			return null;
		}
		catch (IOException e)
		{
			return null;
		}
		finally // delete the source file
		{
			// The file at the Uri path is deleted on every outcome, including the null returns.
			new File(uri.getPath()).delete();
		}
		return bitmap;
	}
}
