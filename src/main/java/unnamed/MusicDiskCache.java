/*
 * Wraps a DiskLruCache kept in a "MusicCache" folder under the app cache path, sized to fit the
 * free space. Each accessor first waits on a shared lock until opening has finished. If opening
 * failed or the cache was closed, it then returns null or false, or does nothing. clearCache
 * deletes everything and reopens, while closeCache shuts the cache. Each entry holds one value,
 * whose file path getCachePath builds.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.syvobex.express.util.FileUtils;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

public class MusicDiskCache {

    private static final String TAG = "MusicCache";

    private static final int MAX_CACHE_SIZE = 512 * 1024 * 1024;
    private final static String CACHE_DIR_NAME = "MusicCache";

    /**
     * Guarded by lock: it is true while openCache runs, and awaitOpen blocks until it turns false.
     */
    private boolean initializing = true;

    private File cacheDir;

    private DiskLruCache diskCache;

    private final Object lock = new Object();

    public MusicDiskCache(Context context) {
        cacheDir = new File(FileUtils.getCachePath(), CACHE_DIR_NAME);
        openCache();
    }

    private void openCache() {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        synchronized (lock) {
            long cacheSize = MAX_CACHE_SIZE;
            long freeSpace = FileUtils.getUsableSpace(cacheDir);
            // Halves the size until it fits: with 300 MB free the cap becomes 256 MB, and with 100
            // MB it becomes 64 MB. If free space reads as 0, the loop is skipped and the full 512
            // MB is used.
            while (freeSpace > 0 && freeSpace < cacheSize) {
                cacheSize /= 2;
            }
            try {
                // Opens with app version 1 and one value per entry. A failed open leaves diskCache
                // null, which every accessor treats as unavailable.
                diskCache = DiskLruCache.open(cacheDir, 1, 1, cacheSize);
            } catch (IOException e) {
                diskCache = null;
            }
            // Cleared and announced even when opening failed, so waiting callers are released
            // either way.
            initializing = false;
            lock.notifyAll();
        }
    }

    private void awaitOpen() {
        synchronized (lock) {
            while (initializing) {
                try {
                    // An interrupt is swallowed and the loop waits again, so the caller returns
                    // only once initializing is false.
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * @return 磁盘缓存器是否可用
     */
    public boolean avaliable() {
        awaitOpen();
        return diskCache != null;
    }

    /**
     * 获取一个缓存数据的对象
     * 
     * @param key
     * @return 缓存入口
     * @throws IOException
     */
    public DiskLruCache.Snapshot get(String key) throws IOException {
        awaitOpen();
        return diskCache != null ? diskCache.get(key) : null;
    }

    /**
     * 获取一个缓存数据的编辑者
     * 
     * @param key
     * @return 缓存入口
     * @throws IOException
     */
    public DiskLruCache.Editor edit(String key) throws IOException {
        awaitOpen();
        return diskCache != null ? diskCache.edit(key) : null;
    }

    /**
     * @param key
     * @return 是否有指定的缓存入口
     * @throws IOException
     */
    public boolean hasSnapshot(String key) throws IOException {
        awaitOpen();
        return diskCache != null ? (diskCache.get(key) != null) : false;
    }

    /**
     * 删除指定的缓存入口
     * 
     * @param key
     * @throws IOException
     */
    public void remove(String key) throws IOException {
        awaitOpen();
        if (diskCache != null) {
            diskCache.remove(key);
        }
    }

    /**
     * 删除所有缓存数据并重新打开缓存
     */
    public void clearCache() {
        synchronized (lock) {
            // Only an open cache is cleared and reopened, so after closeCache this does nothing.
            // delete closes the cache before removing its files, and a fresh cache is then opened
            // under the same lock.
            if (diskCache != null && !diskCache.isClosed()) {
                try {
                    diskCache.delete();
                } catch (IOException e) {
                    Log.e(TAG, "clearCacheInternal - " + e);
                }
                diskCache = null;
                initializing = true;
                openCache();
            }
        }
    }

    /**
     * 刷新缓存数据
     */
    public void flushCache() {
        synchronized (lock) {
            if (diskCache != null) {
                try {
                    diskCache.flush();
                } catch (IOException e) {
                    Log.e(TAG, "flush - " + e);
                }
            }
        }
    }

    /**
     * 关闭缓存
     */
    public void closeCache() {
        synchronized (lock) {
            if (diskCache != null) {
                try {
                    if (!diskCache.isClosed()) {
                        // The reference is nulled only after a successful close; if close throws,
                        // the old reference stays.
                        diskCache.close();
                        diskCache = null;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "closeCacheInternal - " + e);
                }
            }
        }
    }

    public String getCachePath(String key) {
        // With one value per entry, DiskLruCache stores key k as the file k.0, for example
        // "<cacheDir>/abc.0". The file exists only once an entry has been committed.
        return new StringBuilder(cacheDir.getAbsolutePath()).append("/")
                .append(key).append(".0").toString();
    }

}
