/*
 * Hides the soft keyboard for the window a view belongs to, looking up a system service by a
 * decoded name and casting it to InputMethodManager.
 */
package com.torrorio.common.util;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {

	private static short[] encoded = {-3608, -3601, -3599, -3596, -3595, -3618, -3604, -3612, -3595, -3607, -3602, -3611};

	private static String decode(int start, int end, int key) {
		char[] arr = new char[end - start];
		for (int i = 0; i < end - start; ++i) {
			arr[i] = (char) (encoded[start + i] ^ key);
		}
		return new String(arr);
	}

	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(decode(0, 12, -3711));
		// A null manager is skipped without error.
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

}
