package pridaza.petrol.image.support;

import android.content.Context;
import android.support.v4.app.FragmentManager;

/**
 * The image fetcher for screens built on support fragments; it only finds its cache through a
 * support FragmentManager.
 */
public class ImageFetcher extends pridaza.petrol.image.ImageFetcher {

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		super(context, imageWidth, imageHeight);
	}

	public void addImageCache(FragmentManager fm, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = ImageCache.findOrCreateCache(fm, cacheParams);
	}
}
