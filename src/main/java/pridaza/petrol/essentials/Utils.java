/*
 * Static helpers used across the app: MD5 hex hashing, a connectivity check, Flurry session start
 * and end, image fetcher construction, reflective instantiation, OrmLite helper lookup, localized
 * fuel names and a numeric-string test. The image fetcher overloads narrow down to one
 * four-argument builder, with a separate variant for the support FragmentManager.
 */
package pridaza.petrol.essentials;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import pridaza.petrol.R;
import pridaza.petrol.consumption.db.old.OldDatabaseHelper;
import pridaza.petrol.db.DatabaseHelper;
import pridaza.petrol.image.ImageCache;
import pridaza.petrol.image.ImageFetcher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class Utils 
{
	/**
	 * Returns 32 lowercase hex characters for the 16-byte digest. Input is encoded with the
	 * platform default charset, and the method returns null only if MD5 is unavailable. A null
	 * input throws NullPointerException.
	 */
	public static String md5(final String in)
    {        
        MessageDigest digest;
        String hash = null;
        try 
        {
            digest = MessageDigest.getInstance("MD5");
            
            digest.reset();
            digest.update(in.getBytes());
            byte[] a = digest.digest();
            
            int len = a.length;
            // Two hex characters per byte, so the capacity is 32 for MD5.
            StringBuilder sb = new StringBuilder(len << 1);
            
            for (int i = 0; i < len; i++) 
            {
                // Masking before the shift drops sign extension. Byte 0xA3 (-93) gives 0xA0, which
                // shifts to 10 and becomes 'a'; the next line gives '3'.
                sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(a[i] & 0x0f, 16));
            }
            
            hash = sb.toString();
        } 
        catch (NoSuchAlgorithmException e) 
        {
            e.printStackTrace();
        }
            
        return hash;
    }
	
	public static boolean isNetworkAvailable(Context mContext) 
	{
        ConnectivityManager connectivityManager = 
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network (null) counts as unavailable, as does a network that is present but
        // not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
	
	public static void startAnalyticsTracking(Context context)
	{
		FlurryAgent.onStartSession(context, Constants.FLURRY_API_KEY);
	}
	
	public static void endAnalyticsTracking(Context context)
	{
		FlurryAgent.onEndSession(context);
	}
	
	/**
	 * Uses the display width for both cache dimensions, so on a 720-pixel-wide screen images are
	 * cached for a 720x720 bound.
	 */
	public static ImageFetcher getImageFetcher(Context mContext, FragmentManager fm)
	{
		DisplayMetrics metrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(metrics);
	    int width = metrics.widthPixels;
	    
	    return getImageFetcher(mContext, fm, width, width);
	}
	
	public static ImageFetcher getImageFetcher(Context mContext, FragmentManager fm, int cacheSize)
	{
		return getImageFetcher(mContext, fm, cacheSize, cacheSize);
	}
	
	public static ImageFetcher getImageFetcher(Context mContext, FragmentManager fm, int cacheWidth, int cacheHeight)
	{
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(mContext, Constants.IMAGE_CACHE_DIR);
		// Sets the memory cache share to 0.1f, the same value the support variant uses.
		cacheParams.setMemCacheSizePercent(0.1f);

		ImageFetcher mImageFetcher = new ImageFetcher(mContext, cacheWidth, cacheHeight);
		// With a null FragmentManager, the fetcher is returned without any cache attached.
		if( fm!=null ) mImageFetcher.addImageCache(fm, cacheParams);

		return mImageFetcher;
	}
	
	/**
	 * Returns image fetcher from support package.
	 */
	public static pridaza.petrol.image.support.ImageFetcher getImageFetcherSupport(Context mContext, android.support.v4.app.FragmentManager fm, int cacheWidth, int cacheHeight)
	{
		pridaza.petrol.image.support.ImageCache.ImageCacheParams cacheParams = 
			new pridaza.petrol.image.support.ImageCache.ImageCacheParams(mContext, Constants.IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.1f);

		pridaza.petrol.image.support.ImageFetcher mImageFetcher = new pridaza.petrol.image.support.ImageFetcher(mContext, cacheWidth, cacheHeight);
		if( fm!=null ) mImageFetcher.addImageCache(fm, cacheParams);

		return mImageFetcher;
	}
	
	/**
	 * Requires an accessible no-argument constructor. Instantiation or access failures are printed
	 * and yield null, so callers must handle a null result.
	 */
	public static <T> T newInstance(Class<T> classOfT)
	{
		try 
		{
			return classOfT.newInstance();
		} 
		catch (InstantiationException e) 
		{
			e.printStackTrace();
		} 
		catch (IllegalAccessException e) 
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static DatabaseHelper getHelper(Context context)
    {
        // OpenHelperManager reference-counts the helper, so each call should be balanced by
        // OpenHelperManager.releaseHelper.
        return OpenHelperManager.getHelper(context, DatabaseHelper.class);
    }
	
	/**
	 * Returns helper for the old database format.
	 */
	public static OldDatabaseHelper getOldDBHelper(Context context)
	{
		return OpenHelperManager.getHelper(context, OldDatabaseHelper.class);
	}
	
	/**
	 * Return gas names for the country selected in preferences.
	 */
	public static final Map<String, String> getGasNames(Context mContext)
	{
		// Defaults to "0", which maps to COUNTRY_SI. A non-numeric value throws
		// NumberFormatException, and an index of 4 or more overruns COUNTRIES_BIN.
		int mCountry = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mContext).getString("country","0"));
		Resources res = mContext.getResources();
		
		Map<String, String> result = new HashMap<String, String>();
		
		// Only for Serbia (index 3) does the "gas100" key get the gas_diesel2 label; every other
		// country gets gas_gas100.
		result.put("gas100", res.getString(Constants.COUNTRIES_BIN[mCountry]==Constants.COUNTRY_RS?R.string.gas_diesel2:R.string.gas_gas100));
		result.put("gas95", res.getString(R.string.gas_gas95));
		result.put("diesel", res.getString(R.string.gas_diesel));
		result.put("lpg", res.getString(R.string.gas_lpg));
		result.put("ko", res.getString(R.string.gas_ko));
		
		return result;
	}
	
	/**
	 * Accepts an optional minus sign, digits, and an optional fraction: "-12.5" passes, while
	 * "12.", ".5", "+3" and "1e3" do not. A null argument throws NullPointerException.
	 */
	public static boolean isNumeric(String s)
	{
		return s.matches("-?\\d+(\\.\\d+)?");
	}
	
}
