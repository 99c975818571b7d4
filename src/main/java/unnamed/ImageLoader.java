/*
 * Loads bitmaps into views: addTask shows a cached bitmap at once, otherwise tags the view with
 * its url and queues it; queued views go to a thread pool that tries the memory cache, the disk
 * cache, then the network. Each result is posted to a Handler that sets it only if the view's tag
 * still equals the url, so a view reused for another url keeps the newer image. lock holds new
 * requests in the queue until unlock submits them.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    private BitmapCache memoryCache; // 内存缓存

    private DiskCache diskCache; // 本地缓存

    private static ImageLoader instance = null;

    private ExecutorService executor = null; // 线程池

    private Map<String, View> pendingViews; // 所有等待加载的任务;

    public static ImageLoader getInstance(Context context) {

        // The first caller's context builds the caches; later contexts are ignored.
        if (instance == null)
            instance = new ImageLoader(context);
        return instance;
    }

    private ImageLoader(Context context) {

        int cpuNums = Runtime.getRuntime().availableProcessors();
        // One thread more than the core count, e.g. 5 threads on 4 cores.
        executor = Executors.newFixedThreadPool(cpuNums + 1);

        memoryCache = new BitmapCache(context);
        diskCache = new DiskCache();

        pendingViews = new HashMap<String, View>();
    }

    private boolean loadEnabled = true;

    public void restore() {

        // Unlike unlock, this re-enables loading without submitting views already queued; they
        // wait for the next addTask or unlock.
        loadEnabled = true;
    }

    public void lock() {

        loadEnabled = false;
    }

    public void unlock() {

        loadEnabled = true;
        loadPendingViews();
    }

    /**
     * 移除加载Task
     */
    public void removeTask(String url) {
        try {
            memoryCache.removeBitmapFromCache(url);
            // Drops url from both caches only; loads already queued or running go on and store
            // their result again.
            diskCache.remove(url);
        } catch (Exception e) {
        }
    }

    public void addTask(String url, View img) {

        Bitmap bitmap = memoryCache.getBitmapFromCache(url);

        if (bitmap != null) {
            img.setTag(url);
            if (img instanceof ImageView)
                ((ImageView) img).setImageBitmap(bitmap);
            else
                img.setBackgroundDrawable(new BitmapDrawable(bitmap));
        } else {
            synchronized (pendingViews) {
                // The tag is the url the view now wants, which ImageHandler compares on delivery;
                // keying by the view's hash code means a view queued twice keeps one entry, loaded
                // for its latest tag.
                img.setTag(url);
                pendingViews.put(Integer.toString(img.hashCode()), img);
            }

            if (loadEnabled) {
                loadPendingViews();
            }
        }
    }

    private void loadPendingViews() {

        synchronized (pendingViews) {

            for (View view : pendingViews.values()) {

                // Tags are read at submit time, so a view retagged while locked loads only its
                // newest url.
                if (null != view && null != view.getTag())
                    submitTask((String) view.getTag(), view);
            }
            pendingViews.clear();
        }
    }

    private void submitTask(String url, View img) {

        // ImageHandler is built on the calling thread, which therefore needs a Looper; the bitmap
        // is applied on that thread.
        executor.submit(new LoadTask(new ImageHandler(url, img), url));
    }

    private Bitmap downloadBitmap(String url) {

        Bitmap result = memoryCache.getBitmapFromCache(url);

        if (result == null) {
            result = diskCache.getImage(url);
            if (result == null) {
                // A network result is written to disk and memory; a disk hit is only added to
                // memory.
                result = ImageDownloader.downloadBitmap(url);
                if (result != null) {
                    diskCache.saveBitmap(result, url);
                    memoryCache.addBitmapToCache(url, result);
                }

            } else {
                memoryCache.addBitmapToCache(url, result);
            }
        }
        return result;
    }

    private class LoadTask implements Callable<String> {

        private String url;

        private Handler handler;

        public LoadTask(final Handler handler, String url) {

            this.url = url;
            this.handler = handler;
        }

        @Override
        public String call() throws Exception {

            Message msg = new Message();
            msg.obj = downloadBitmap(url);
            // No message is sent when loading fails, so the view keeps what it already shows.
            if (msg.obj != null) {
                handler.sendMessage(msg);
            }
            return url;
        }
    }

    /**
     * 加载图片
     */
    private class ImageHandler extends Handler {

        String url;

        View view;

        public ImageHandler(String url, View img) {

            this.url = url;
            this.view = img;
        }

        @Override
        public void handleMessage(Message msg) {

            if (view.getTag().equals(url)) {

                if (msg.obj != null) {
                    Bitmap bitmap = (Bitmap) msg.obj;

                    if (view instanceof ImageView)
                        ((ImageView) view).setImageBitmap(bitmap);
                    else
                        view.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            }
        }
    }
}
