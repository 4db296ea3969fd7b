package pridaza.petrol.image.support;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * The image cache for screens built on support fragments: the same cache, kept by a retained
 * support fragment.
 */
public class ImageCache extends pridaza.petrol.image.ImageCache {

	private static final String TAG = "pridaza.petrol.image.support.ImageCache";

	public ImageCache(ImageCacheParams params) {
		super(params);
	}

	/**
	 * Returns the cache that a retained fragment of fm holds, made on first use.
	 */
	public static ImageCache findOrCreateCache(FragmentManager fm, ImageCacheParams params) {
		RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(TAG);
		if (fragment == null) {
			fragment = new RetainFragment();
			fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
		}
		if (fragment.mCache == null) {
			fragment.mCache = new ImageCache(params);
		}
		return fragment.mCache;
	}

	/**
	 * Headless support fragment that keeps its cache while the screen is recreated.
	 */
	public static class RetainFragment extends Fragment {

		private ImageCache mCache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
