/*
 * Small view helpers. The first forces a menu to show its optional item icons. It calls the setter
 * directly on a MenuBuilder, or finds it by reflection on a menu whose simple class name matches a
 * decoded string, and logs any reflection error. The second routes a view's touches through a
 * gesture detector and calls the click listener only on a confirmed single tap.
 */
package com.torrorio.httpcanary.widget;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.GestureDetectorCompat;

import com.torrorio.httpcanary.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class UiUtils {
    private static short[] encoded = {-2584, -2624, -2613, -2608, -2585, -2608, -2612, -2615, -2623, -2624, -2601,
            -7885, -7899, -7884, -7921, -7888, -7884, -7895, -7889, -7890, -7903, -7892, -7927, -7901, -7889, -7890,
            -7885, -7914, -7895, -7885, -7895, -7902, -7892, -7899};

    /**
     * XORs each entry of encoded from start up to end (exclusive) with key to build a string.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }

    @SuppressLint("RestrictedApi")
    public static void showMenuIcons(Menu menu) {
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        } else if (menu != null &&
                menu.getClass().getSimpleName().equals(decode(0, 11, -2651))) {
            try {
                // Looks up a declared method taking a primitive boolean and makes it accessible so
                // that a non-public method can be called; on failure the error is logged and the
                // menu is left as it was.
                Method method = menu.getClass().getDeclaredMethod(decode(11, 34, -7872), Boolean.TYPE);
                method.setAccessible(true);
                method.invoke(menu, true);
            } catch (NoSuchMethodException | IllegalAccessException
                    | InvocationTargetException e) {
                Logger.logError(e);
            }
        }
    }

    public static void setTapListener(View view, View.OnClickListener listener) {
        view.setOnTouchListener(new View.OnTouchListener() {
            // Each call builds its own detector, which lives as long as the listener it belongs
            // to.
            private GestureDetectorCompat gestureDetector =
                    new GestureDetectorCompat(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    listener.onClick(view);
                    return true;
                }
            });

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Returns the detector's result, which decides whether the touch counts as
                // handled.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }
}
