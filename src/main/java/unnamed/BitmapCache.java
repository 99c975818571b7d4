/*
 * Two-level bitmap cache keyed by url: a byte-bounded LruCache holds strong references, and
 * bitmaps leaving it are kept as soft references in a 15-entry access-ordered map the garbage
 * collector may clear. A hit in the soft map moves the bitmap back into the LRU. Both maps are
 * static, so all instances share them and each constructor replaces them.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class BitmapCache {

	private static LinkedHashMap<String, SoftReference<Bitmap>> softCache;

	private static LruCache<String, Bitmap> lruCache;

	private static final int MAX_CACHE_ENTRIES = 15;

	public BitmapCache(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		// 内存管理的RAM
		int memClass = activityManager.getMemoryClass();

		// 内存缓存
		int cacheSize = 1024 * 1024 * memClass / 4;

		// Capacity is a quarter of the memory class in bytes, e.g. a memory class of 64 gives 16
		// MiB; sizeOf counts each bitmap as rowBytes times height, e.g. 400 bytes by 100 rows is
		// 40000.
		lruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected void entryRemoved(boolean evicted, String key,
					Bitmap oldValue, Bitmap newValue) {
				// 如果被清除的数据对象不为空，则将被清除的数据对象put到软引用中。否则不对该数据进行任何操作.
				moveToSoftCache(evicted, key, oldValue, newValue);
			}

			@Override
			protected int sizeOf(String key, Bitmap value) {
				return calculateSize(key, value);
			}

			protected int calculateSize(String key, Bitmap value) {
				return value != null ? value.getRowBytes() * value.getHeight()
						: 0;
			}

			protected void moveToSoftCache(boolean evicted, String key,
					Bitmap oldValue, Bitmap newValue) {
				// 如果清除的数据对象不为空，则存到软引用中
				if (oldValue != null) {
					// LruCache also calls entryRemoved on remove and when a key is replaced, so
					// those bitmaps land here as well as evicted ones.
					synchronized (softCache) {
						softCache.put(key, new SoftReference<Bitmap>(oldValue));
					}
				}
			}
		};

		// 软引用 Cache的初始化，如果超过MAX_CACHE_ENTRIES则将移除他
		softCache = new LinkedHashMap<String, SoftReference<Bitmap>>(
				MAX_CACHE_ENTRIES, 0.75f, true) {
			private static final long serialVersionUID = 6040103833179403725L;

			@Override
			protected boolean removeEldestEntry(
					Map.Entry<String, SoftReference<Bitmap>> eldest) {

				return size() > MAX_CACHE_ENTRIES;
			};
		};
	}

	public Bitmap getBitmapFromCache(String url) {

		Bitmap bitmap;

		// 先从内存缓存中获取Bitmap
		synchronized (lruCache) {
			bitmap = lruCache.get(url);
			if (bitmap != null) {
				// 重新放入，使其成为最近使用的对象
				lruCache.remove(url);
				// The remove just before also ran entryRemoved, so a soft reference to this bitmap
				// is left in softCache while it is back in the LRU.
				lruCache.put(url, bitmap);
				return bitmap;
			}
		}

		// 如果内存缓存中没有，则从软引用缓存中获取Bitmap
		// The LRU lock is taken first, as put and remove take it before evicting into softCache.
		synchronized (lruCache) {
		synchronized (softCache) {

			SoftReference<Bitmap> bitmapReference = softCache.get(url);
			if (bitmapReference != null) {

				bitmap = bitmapReference.get();
				if (bitmap != null) {

					// 将缓存对象放回内存缓存
					lruCache.put(url, bitmap);
					softCache.remove(url);
					return bitmap;

				} else {
					// The collector cleared this reference, so the dead entry is dropped and the
					// lookup ends with null.
					softCache.remove(url);
				}
			}
		}
		}
		return null;
	}

	/**
	 * 移除Cache
	 */
	public void removeBitmapFromCache(String url) {

		try {
			synchronized (lruCache) {
				lruCache.remove(url);
			}

			// The LRU is emptied first because its remove pushes the bitmap into softCache; this
			// second remove then drops that copy.
			synchronized (softCache) {
				softCache.remove(url);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 将bitmap对象添加到内存缓存中
	 */
	public void addBitmapToCache(String url, Bitmap bitmap) {

		if (bitmap != null) {
			synchronized (lruCache) {
				lruCache.put(url, bitmap);
			}
		}
	}

	/**
	 * 清空软引用缓存
	 */
	public void clearCache() {
		synchronized (softCache) {
			softCache.clear();
		}
	}
}
