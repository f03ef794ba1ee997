/*
 * Answers package questions through PackageManager and ActivityManager: package info, with null
 * for a missing package; the app's own version name; whether a package is installed; and whether
 * the current process is the main one.
 */
package com.torrorio.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class PackageUtils {

	private static short[] encoded = {7207, 7207, 7207, 7207, 7281, 7187, 7187, 7281, 7226, 7226, 7294, 7190, 7190, 7268, 7219, 7219, 7268, 7213, 7213, -5858, -5860, -5877, -5866, -5879, -5866, -5877, -5882};
	private static final String label = decode(0, 19, 7262);

	private static String decode(int start, int end, int key) {
		char[] arr = new char[end - start];
		for (int i = 0; i < end - start; ++i) {
			arr[i] = (char) (encoded[start + i] ^ key);
		}
		return new String(arr);
	}

	public static PackageInfo getPackageInfo(Context context, String packageName) {
		try {
			// Flags 0 fetch only the basic PackageInfo fields.
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return null;
	}

	public static String getVersionName(Context context) {
		PackageInfo packageInfo = getPackageInfo(context, context.getPackageName());
		if (packageInfo == null) {
			return null;
		}
		return packageInfo.versionName;
	}

	/**
	 * Finds this process by pid among the running processes and compares its name with the package
	 * name. A process named differently from the package gives false, as does no match or a null
	 * manager, because processName stays null.
	 */
	public static boolean isMainProcess(Context context) {
		String packageName = context.getPackageName();
		String processName = null;
		ActivityManager am = (ActivityManager) context.getSystemService(decode(19, 27, -5761));
		if (am != null) {
			for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
				if (process.pid != android.os.Process.myPid()) {
					continue;
				}
				processName = process.processName;
				break;
			}
		}
		return packageName.equals(processName);
	}

	public static boolean isInstalled(Context context, String pkgName) {
		return getPackageInfo(context, pkgName) != null;
	}

}
