package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.iflytek.util.imagefetcher.ImageCache;
import com.syvobex.express.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Disk cache for ImageLoader: one PNG file per image URL under the app's cache folder on the SD card,
 * named by the URL's MD5. Without an SD card (empty cache path) nothing is read or written.
 */
public class DiskCache {

    private static final String IMAGE_DIR = "image";

    /**
     * 读取缓存的图片，没有时返回null
     */
    public Bitmap getImage(String url) {
        File file = fileFor(url);
        if (file == null || !file.isFile()) {
            return null;
        }
        // decodeFile gives null for an unreadable file, which callers see as a cache miss.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public void saveBitmap(Bitmap bitmap, String url) {
        File file = fileFor(url);
        if (file == null || bitmap == null) {
            return;
        }
        File dir = file.getParentFile();
        // If the directory cannot be created, the write is skipped without an error.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // The source format is unknown, so images are kept losslessly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // The file is removed on failure so getImage never decodes a partial entry.
            file.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void remove(String url) {
        File file = fileFor(url);
        if (file != null) {
            file.delete();
        }
    }

    private File fileFor(String url) {
        String cachePath = FileUtils.getCachePath();
        if (url == null || cachePath == null || cachePath.length() == 0) {
            return null;
        }
        // One URL always maps to one file name, so get, save and remove agree on the path.
        return new File(cachePath + "/" + IMAGE_DIR, ImageCache.hashKeyForDisk(url));
    }
}
