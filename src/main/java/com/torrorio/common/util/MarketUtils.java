/*
 * Opens an app's store listing with an intent built from a decoded action, a decoded URI prefix
 * followed by the package name, and a decoded target package; if launching fails, a toast is
 * shown. hasMarketApp checks that a decoded package is installed and that an intent of the same
 * shape resolves to an activity.
 */
package com.torrorio.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.httpcanary.pro.R;

public final class MarketUtils {

	private static short[] encoded = {-2955, -2950, -2960, -2970, -2949, -2947, -2960, -3014, -2947, -2950, -2976, -2959, -2950, -2976, -3014, -2955, -2953, -2976, -2947, -2949, -2950, -3014, -3006, -2979, -2991, -3005, -8246, -8250, -8235, -8244, -8254, -8237, -8291, -8312, -8312, -8253, -8254, -8237, -8250, -8242, -8245, -8236, -8296, -8242, -8253, -8294, -4732, -4728, -4726, -4663, -4730, -4727, -4733, -4715, -4728, -4722, -4733, -4663, -4719, -4734, -4727, -4733, -4722, -4727, -4736, -3639, -3643, -3641, -3708, -3637, -3644, -3634, -3624, -3643, -3645, -3634, -3708, -3620, -3633, -3644, -3634, -3645, -3644, -3635, -1882, -1879, -1885, -1867, -1880, -1874, -1885, -1815, -1874, -1879, -1869, -1886, -1879, -1869, -1815, -1882, -1884, -1869, -1874, -1880, -1879, -1815, -1903, -1906, -1918, -1904, -5807, -5795, -5810, -5801, -5799, -5816, -5882, -5869, -5869, -5800, -5799, -5816, -5795, -5803, -5808, -5809, -5885, -5803, -5800, -5887};

	private static String decode(int start, int end, int key) {
		char[] arr = new char[end - start];
		for (int i = 0; i < end - start; ++i) {
			arr[i] = (char) (encoded[start + i] ^ key);
		}
		return new String(arr);
	}

	public static void openMarket(Context context) {
		String packageName = context.getPackageName();
		openMarketPage(context, packageName);
	}

	public static void openMarketPage(Context context, String packageName) {
		try {
			Intent intent = new Intent(decode(0, 26, -3052), Uri.parse(decode(26, 46, -8281) + packageName));
			intent.setPackage(decode(46, 65, -4633));
			// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
			// startActivity throws.
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		} catch (Exception ignored) {
			ToastUtils.showToast(context, R.string.error_no_market_app);
		}
	}

	public static boolean hasMarketApp(Context context) {
		try {
			//noinspection DataFlowIssue
			if (context.getPackageManager().getPackageInfo(decode(65, 84, -3670), 0) == null) {
				return false;
			}
			Intent intent = new Intent(decode(84, 110, -1849), Uri.parse(decode(110, 130, -5828) + context.getPackageName()));
			// A null from resolveActivity means no installed activity handles the intent.
			return context.getPackageManager().resolveActivity(intent, 0) != null;
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return false;
	}

}
