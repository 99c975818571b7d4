package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking image download for ImageLoader's worker threads.
 */
public class ImageDownloader {

    private static final String TAG = "ImageDownloader";
    /**
     * Ten seconds, applied both to connecting and to each read.
     */
    private static final int TIMEOUT = 10000;

    /**
     * HTTP GET of the image; null on any error, a status other than 200 or data that is not an image.
     */
    public static Bitmap downloadBitmap(String url) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            in = conn.getInputStream();
            // decodeStream returns null rather than throwing when the bytes are not an image.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "image download error: " + url, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            // The connection is released on every path, including the early return for a status
            // other than 200.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
