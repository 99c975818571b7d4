package com.iflytek.util.imagefetcher.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.iflytek.util.imagefetcher.AsyncBitmapShow;

/**
 * 带回调接口的ImageView，实现{@code AsyncBitmapShow}接口，
 * 在图片载入成功或失败时通知监听者。
 * 
 */
public class ImageViewCallbackable extends ImageView implements AsyncBitmapShow {
	/**
	 * Interface definition for a callback to be invoked when a image loaded.
	 */
	public interface OnImageLoadListener {

		/**
		 * Called when a image has been loaded successful.
		 * 
		 * @param bitmap The image's {@link Bitmap} object when loaded successful.
		 */
		void onImageLoadSuccess(Bitmap bitmap);

		/**
		 * Called when a image has been loaded failed.
		 */
		void onImageLoadFailed();
	}

	private OnImageLoadListener mImageLoadListener;

	public ImageViewCallbackable(Context context) {
		super(context);
	}

	public ImageViewCallbackable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewCallbackable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * register a callback to be invoked when a image has been loading.
	 * 
	 * @param listener
	 *            The callback that will run.
	 */
	public void setOnImageLoadListener(OnImageLoadListener listener) {
		// Only one listener is kept; a later call replaces it, and null unregisters.
		mImageLoadListener = listener;
	}

	/**
	 * fetcher通知UI加载图片失败
	 */
	@Override
	public void notifyBitmapLoadFailed() {
		// With no listener registered a failure is dropped silently.
		if (null != mImageLoadListener) {
			mImageLoadListener.onImageLoadFailed();
		}
	}

	@Override
	public Drawable restoreDrawable() {
		// Returns whatever the view shows now, so a drawable stored by saveDrawable comes back
		// unchanged.
		return getDrawable();
	}

	@Override
	public void saveDrawable(Drawable drawable) {
		setImageDrawable(drawable);
	}

	@Override
	public void setBitmap(Bitmap bitmap) {
		// The image is set before the listener runs, so a callback that reads the view sees the
		// new bitmap.
		setImageBitmap(bitmap);
		if (null != mImageLoadListener) {
			mImageLoadListener.onImageLoadSuccess(bitmap);
		}
	}
}
