package com.calrarix.pp.loader.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 以网址为键的内存图片缓存（占用上限为最大内存的 1/8）。
 */
public class ImageCache {

	/**
	 * The limit and sizeOf both count kilobytes, so they compare; e.g. a 64 MB heap gives 8192 KB.
	 */
	private static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// e.g. a 100x100 ARGB_8888 bitmap counts as 39 KB (40000 bytes / 1024, rounded down).
			return bitmap.getByteCount() / 1024;
		}
	};

	/**
	 * 获取缓存图片
	 * @param url 网址
	 * @return 图片，没有则为 null
	 */
	public static Bitmap get(String url) {
		return cache.get(url);
	}

	/**
	 * 缓存图片
	 * @param url 网址
	 * @param bitmap 图片
	 */
	public static void set(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}
}
