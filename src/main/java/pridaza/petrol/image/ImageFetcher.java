package pridaza.petrol.image;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import pridaza.petrol.essentials.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images from their URLs into ImageViews in the background: from the memory cache, else
 * the disk cache, else the network. Bitmaps are scaled down by powers of two to no less than the
 * image size.
 */
public class ImageFetcher {

	private static final String TAG = "ImageFetcher";
	private static final int FADE_IN_TIME = 200;

	protected ImageCache mImageCache;
	private final Resources mResources;
	private int mImageWidth;
	private int mImageHeight;
	private boolean mFadeInBitmap = true;
	private volatile boolean mExitTasksEarly;
	private boolean mPauseWork;
	private final Object mPauseWorkLock = new Object();
	/**
	 * The load each view waits for. Only touched on the main thread.
	 */
	private final Map<ImageView, LoadTask> mTasks = new WeakHashMap<ImageView, LoadTask>();

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		mResources = context.getResources();
		setImageSize(imageWidth, imageHeight);
	}

	public void addImageCache(FragmentManager fm, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = ImageCache.findOrCreateCache(fm, cacheParams);
	}

	public void setImageSize(int width, int height) {
		mImageWidth = width;
		mImageHeight = height;
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/**
	 * While set, loads stop before their network or disk work and deliver nothing.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		setPauseWork(false);
	}

	/**
	 * While set, loads wait before their network or disk work.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!pauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	public void flushCache() {
		final ImageCache cache = mImageCache;
		if (cache != null) {
			AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					cache.flush();
				}
			});
		}
	}

	/**
	 * Flushes the cache and stops using it. The memory side stays with the retained fragment.
	 */
	public void closeCache() {
		flushCache();
		mImageCache = null;
	}

	/**
	 * Shows the image at the URL data in imageView. The view is cleared until the image arrives,
	 * and a load the view asked for before is dropped.
	 */
	public void loadImage(Object data, ImageView imageView) {
		LoadTask previous = mTasks.remove(imageView);
		if (previous != null) {
			previous.cancel(true);
		}

		String url = String.valueOf(data);
		Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(url) : null;
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}

		imageView.setImageDrawable(null);
		LoadTask task = new LoadTask(url, imageView);
		mTasks.put(imageView, task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static byte[] download(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = connection.getInputStream();
			try {
				return ImageCache.readFully(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Decodes with the largest power-of-two sample size that keeps the bitmap at least width x
	 * height; no scaling when a size is not known (0). Returns null for data that is no image.
	 */
	private static Bitmap decode(byte[] data, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		int sampleSize = 1;
		if (width > 0 && height > 0) {
			while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
				sampleSize *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {

		private final String mUrl;
		private final WeakReference<ImageView> mImageViewReference;
		private final ImageCache mCache;
		private final int mWidth;
		private final int mHeight;

		LoadTask(String url, ImageView imageView) {
			mUrl = url;
			mImageViewReference = new WeakReference<ImageView>(imageView);
			mCache = mImageCache;
			mWidth = mImageWidth;
			mHeight = mImageHeight;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			synchronized (mPauseWorkLock) {
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
			if (isCancelled() || mExitTasksEarly) {
				return null;
			}

			try {
				String key = Utils.md5(mUrl);
				byte[] data = mCache != null ? mCache.getFromDiskCache(key) : null;
				boolean downloaded = data == null;
				if (downloaded) {
					data = download(mUrl);
				}
				Bitmap bitmap = decode(data, mWidth, mHeight);
				if (bitmap != null && mCache != null) {
					if (downloaded) {
						mCache.addToDiskCache(key, data);
					}
					mCache.addBitmapToMemCache(mUrl, bitmap);
				}
				return bitmap;
			} catch (IOException e) {
				Log.w(TAG, "Cannot load " + mUrl, e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = mImageViewReference.get();
			// The view may have asked for another image since.
			if (imageView == null || mTasks.get(imageView) != this) {
				return;
			}
			mTasks.remove(imageView);
			if (bitmap == null || mExitTasksEarly) {
				return;
			}

			if (mFadeInBitmap) {
				TransitionDrawable drawable = new TransitionDrawable(new Drawable[] {
						new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(mResources, bitmap) });
				imageView.setImageDrawable(drawable);
				drawable.startTransition(FADE_IN_TIME);
			} else {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
