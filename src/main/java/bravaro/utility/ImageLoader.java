package bravaro.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import bravaro.GPS_Tag.W_log;

/**
 * Shows thumbnails of image files in list rows. A thumbnail comes from MemoryCache, else from its
 * scaled copy in the cache folder, else it is decoded from the file and kept in both.
 */
public class ImageLoader {

	// Thumbnails are scaled down by powers of two until one side would fall under this size
	private static final int REQUIRED_SIZE = 70;

	private MemoryCache memoryCache = new MemoryCache();
	private File cacheDir = new File("/sdcard/.GPS Tag/cache");
	// The path each view stands for now; list rows are recycled
	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ExecutorService executorService = Executors.newSingleThreadExecutor();
	private Handler handler;

	public ImageLoader(Context context) {
		handler = new Handler(context.getMainLooper());
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	public void DisplayImage(final String path, final ImageView imageView) {
		imageViews.put(imageView, path);
		Bitmap bitmap = memoryCache.get(path);
		imageView.setImageBitmap(bitmap);
		if (bitmap != null)
			return;

		executorService.submit(new Runnable() {
			@Override
			public void run() {
				if (!path.equals(imageViews.get(imageView)))
					return;
				final Bitmap bmp = getBitmap(path);
				if (bmp == null)
					return;
				memoryCache.put(path, bmp);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (path.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(bmp);
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String path) {
		File copy = new File(cacheDir, String.valueOf(path.hashCode()));
		if (copy.exists()) {
			W_log.d("Image from file cache " + copy.getPath());
			return BitmapFactory.decodeFile(copy.getPath());
		}

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		int scale = 1;
		while (bounds.outWidth / scale / 2 >= REQUIRED_SIZE
				&& bounds.outHeight / scale / 2 >= REQUIRED_SIZE)
			scale *= 2;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null)
			return null;

		try {
			FileOutputStream out = new FileOutputStream(copy);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			W_log.d(e);
			e.printStackTrace();
		}
		return bitmap;
	}

	public void clearCache() {
		memoryCache.clear();
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files)
				f.delete();
		}
	}
}
