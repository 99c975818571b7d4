// Stand-in for the iflytek imagefetcher library (not served by any registry): the view callback
// interface that widget.ImageViewCallbackable implements, through which a fetcher shows a loaded
// bitmap or reports a failed load.
package com.iflytek.util.imagefetcher;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface AsyncBitmapShow {

	void notifyBitmapLoadFailed();

	Drawable restoreDrawable();

	void saveDrawable(Drawable drawable);

	void setBitmap(Bitmap bitmap);
}
