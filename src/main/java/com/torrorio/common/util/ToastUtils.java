/*
 * Shows short or long toasts from string resources, measures a view's natural size and reports
 * whether an activity is finishing.
 */
package com.torrorio.common.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.httpcanary.pro.R;

public final class ToastUtils {

	private static long lastToastTime = 0L;

	private static Toast makeToast(Context context, int resId, int duration) {
		// The application context keeps the toast from holding a reference to an activity.
		return Toast.makeText(context.getApplicationContext(), resId, duration);
	}

	public static void showLongToast(Context context) {
		makeToast(context, R.string.str02a8, Toast.LENGTH_LONG).show();
	}

	public static void showToast(Context context, int resId) {
		makeToast(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static boolean isActivityFinished(Activity context) {
		return isActivityFinishing(context);
	}

	public static int[] measureView(View view) {
		int[] result = new int[2];
		// UNSPECIFIED specs let the view take its desired size; the result is {width, height}.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		result[0] = view.getMeasuredWidth();
		result[1] = view.getMeasuredHeight();
		return result;
	}

	public static boolean isActivityFinishing(Context activity) {
		if (activity instanceof Activity) {
			Activity act = (Activity) activity;
			// True once the activity is finishing or destroyed; any context that is not an
			// Activity gives false.
			return act.isFinishing() || act.isDestroyed();
		}
		return false;
	}

}
