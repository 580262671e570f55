/*
 * Rotates an image file by 90 degrees on a background thread, writes the result back to the same
 * path and then reports the path to a listener on the UI thread. The result is the given path
 * whether or not the rotation succeeded. It is null only when no parameter array is passed.
 */
package com.cynelin.vivimass.common;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;

public class AsyncRotateImage extends AsyncTask<String, Object, String> {
	AsyncRotateImageListener listener = null;

	public AsyncRotateImage(AsyncRotateImageListener l) {
		listener = l;
	}

	protected String doInBackground(String... params) {
		if (params == null) {
			return null;
		}
		String pathImage = params[0];
		try {
			if (pathImage == null || pathImage.length() == 0) {
				return pathImage;
			}

			File file = new File(pathImage);
			if (!file.exists()) {
				return pathImage;
			}

			int width = ImageUtils.getWidthImage(pathImage);
			int height = ImageUtils.getHeightImage(pathImage);

			Bitmap temp = ImageUtils.decodeSampledBitmapFromFile(pathImage,
					width, height);
			if (temp == null) {
				return pathImage;
			}

			Bitmap rotateBitmap = ImageUtils.rotate(90, temp);
			if (rotateBitmap == null) {
				return pathImage;
			}

			// For /a/b/c.jpg, dirPath is /a/b and nameImage is /c.jpg, keeping its leading slash.
			// A path with no slash makes substring(0, -1) throw, and the catch below handles it.
			String dirPath = pathImage.substring(0,
					pathImage.lastIndexOf("/"));
			String nameImage = pathImage.substring(pathImage.lastIndexOf("/"));
			ImageUtils.saveBitmap(nameImage, dirPath, rotateBitmap);
			
			// The bitmaps are recycled only after a successful save; an exception earlier skips
			// recycling.
			rotateBitmap.recycle();
			temp.recycle();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return pathImage;
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Requests garbage collection once the bitmaps have been released and before the listener
		// is notified.
		System.gc();
		if (listener != null) {
			listener.onComplete(result);
		}
	}

	public interface AsyncRotateImageListener {
		public void onComplete(String result);
	}

}
