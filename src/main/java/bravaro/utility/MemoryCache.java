/*
 * Caches bitmaps by string key through soft references, so the garbage collector may reclaim them
 * under memory pressure; putting an existing key replaces its entry.
 */
package bravaro.utility;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import bravaro.GPS_Tag.W_log;

public class MemoryCache {

	private HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

	public Bitmap get(String id) {
		Bitmap bitmap;
		if (!cache.containsKey(id))
			bitmap = null;
		else {
			SoftReference<Bitmap> ref = cache.get(id);
			W_log.d("Retturned image from memory cash");
			// Returns null even for a present key once the bitmap has been collected.
			bitmap = ref.get();
		}
		return bitmap;
	}

	public void put(String id, Bitmap bitmap) {
		cache.put(id, new SoftReference<Bitmap>(bitmap));
		W_log.d("Putted image to memory cash");
	}

	public void clear() {
		cache.clear();
		W_log.d("Cleared memory cash");
	}

}
