/*
 * Gives a target view a magnifier and picks one of two delegates by SDK level; show and dismiss
 * only forward to the delegate. The window-based delegate draws the whole view into a bitmap and
 * crops a square around the touch point. It hands that square to a custom view in an application
 * panel window and places the window just above the finger. The window is created on the first
 * show that passes the size checks, and its attached flag decides whether later calls add, update
 * or remove the view. The reflection-based delegate loads a class and two methods by names built
 * with decode, and it does nothing if any lookup fails.
 */
package com.torrorio.httpcanary.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.httpcanary.pro.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * On API 28 and above, drives a class loaded through reflection;
 * otherwise draws the magnifier into a window through {@link WindowManager}.
 */
public final class MagnifierHelper implements Magnifier {

    /**
     * Chosen once in the constructor and never replaced.
     */
    private final Magnifier delegate;

    /**
     * @param target the view which need magnified
     */
    public MagnifierHelper(View target) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            delegate = new ReflectMagnifier(target);
        } else {
            delegate = new WindowMagnifier(target);
        }
    }

    @Override
    public void dismiss() {
        delegate.dismiss();
    }

    @Override
    public void show(float x, float y) {
        delegate.show(x, y);
    }

    private static final class WindowMagnifier implements Magnifier {

        private final View view;
        /**
         * Half the side of both the cropped square and the magnifier window, in pixels, read once
         * from a dimension resource.
         */
        private final int radius;
        /**
         * Null until the first show that gets past the size checks, then reused by every later
         * show and dismiss.
         */
        private MagnifierWindow window;

        private WindowMagnifier(View view) {
            this.view = view;
            radius = view.getResources().getDimensionPixelOffset(R.dimen.dimen00a1);
        }

        @Override
        public void dismiss() {
            // Removes only a view that is attached and clears the flag, so the next show adds the
            // view again rather than updating one that is gone.
            if (window != null && window.attached) {
                window.windowManager.removeViewImmediate(window.magnifierView);
                window.attached = false;
            }
        }

        @Override
        public void show(float x, float y) {
            // Renders the whole target view into a new bitmap on every call, and the crop is taken
            // from this copy.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            // A view narrower or shorter than 2*radius cannot hold a full crop, so show returns
            // without touching the window.
            if (bitmap.getWidth() < 2 * radius) {
                return;
            }
            if (bitmap.getHeight() < 2 * radius) {
                return;
            }

            // pixel(x,y) in target view
            int pixelsX = (int) Math.max(x - radius, 0);
            int pixelsY = (int) Math.max(y - radius, 0);
            // Clamps the crop so it stays inside the bitmap: with radius 50, a 300x400 view and a
            // touch at (20, 390), x becomes max(-30, 0) = 0 and y becomes min(340, 400 - 100) =
            // 300, giving a 100x100 square at (0, 300).
            pixelsX = Math.min(pixelsX, bitmap.getWidth() - 2 * radius);
            pixelsY = Math.min(pixelsY, bitmap.getHeight() - 2 * radius);
            Bitmap finalBitmap = Bitmap.createBitmap(bitmap, pixelsX, pixelsY, 2*radius, 2*radius);
            // Caps the touch y at the view's bottom edge, so a touch below the view places the
            // magnifier as if it were at the bottom.
            float height = Math.min(view.getHeight(), y);
            int[] viewLocationOnScreen = new int[2];
            view.getLocationOnScreen(viewLocationOnScreen);
            // adjust to top-left offset of target view, and the magnifier is above the finger
            if (window == null) {
                window = new MagnifierWindow(view.getContext(), radius);
            }
            MagnifierWindow win = window;
            // The window's left edge sits at the finger's screen x, and its top sits 2*radius
            // above the finger, clamped to 0 near the top of the screen.
            float finalX = x + viewLocationOnScreen[0];
            float finalY = Math.max(0, height + viewLocationOnScreen[1] - 2* radius);

            // Set before addView or updateViewLayout so that onDraw, which reads the shader
            // without a null check, always has one.
            win.magnifierView.setPixels(finalBitmap);


            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.gravity = Gravity.START | Gravity.TOP;
            // Matches the 2*size square that MagnifierView reports in onMeasure.
            params.width = 2 * win.size;
            params.height = 2 * win.size;
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            params.dimAmount = 0;
            params.x = (int) finalX;
            params.y = (int) finalY;

            params.format = PixelFormat.RGBA_8888;

            // Moves an attached view by updating its layout, because the window manager rejects
            // adding a view that is already added.
            if (win.attached) {
                win.windowManager.updateViewLayout(win.magnifierView, params);
            } else {
                win.windowManager.addView(win.magnifierView, params);
            }
            win.attached = true;
        }

        /**
         * Paints a disc of radius size, filled with the pixels last passed to setPixels and scaled
         * up about the centre.
         */
        private static final class MagnifierView extends View {
            private final Paint shaderPaint;
            private final Paint ringPaint;
            private final Matrix matrix;
            private final int size;
            private BitmapShader shader;

            private MagnifierView(Context context, int size) {
                super(context);
                this.size = size;
                shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                matrix = new Matrix();
            }

            void setPixels(Bitmap bitmap) {
                // CLAMP stretches edge pixels over any area the bitmap does not cover.
                shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

                invalidate();
            }

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                // draw background
                ringPaint.setColor(Color.BLACK);
                ringPaint.setAlpha(128);
                // Half-transparent black disc at full radius; the next two discs use size - 1, so
                // only a 1 px dark band stays visible at the edge.
                canvas.drawCircle(size, size, size, ringPaint);

                // draw ring
                ringPaint.setColor(Color.WHITE);
                ringPaint.setAlpha(255);
                canvas.drawCircle(size, size, size -1, ringPaint);

                // draw shader
                matrix.setScale(1.2f, 1.2f, size, size);
                shader.setLocalMatrix(matrix);
                shaderPaint.setShader(shader);
                canvas.drawCircle(size, size, size -1, shaderPaint);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // Ignores the parent's measure specs and always takes a 2*size square.
                setMeasuredDimension(2*size, 2*size);
            }
        }

        private static final class MagnifierWindow {
            private static short[] encoded = {5889, 5919, 5912, 5906, 5913, 5889};
            final WindowManager windowManager;
            final MagnifierView magnifierView;
            final int size;
            boolean attached;

            /**
             * XORs each entry of encoded from start up to end (exclusive) with key to build a
             * string; start and end must lie inside the table.
             */
            private static String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (encoded[start + index] ^ key);
                }
                return new String(chars);
            }

            private MagnifierWindow(Context context, int size) {
                magnifierView = new MagnifierView(context, size);
                // The service name is built from all six entries of the table, and the result is
                // cast to WindowManager.
                windowManager = (WindowManager) context.getSystemService(decode(0, 6, 6006));
                this.size = size;
            }
        }
    }

    private static final class ReflectMagnifier implements Magnifier {
        private static short[] encoded = {2045, 2034, 2040, 2030, 2035, 2037, 2040, 1970, 2027, 2037, 2040, 2043,
                2041, 2024, 1970, 2001, 2045, 2043, 2034, 2037, 2042, 2037, 2041, 2030, 7973, 7998, 7993, 7969, 5505,
                5516, 5526, 5512, 5516, 5526, 5526};
        /**
         * Stay null if the constructor's lookups throw before reaching them; show and dismiss test
         * for null and then do nothing.
         */
        private Object magnifier;
        private Method showMethod;
        private Method dismissMethod;

        private static String decode(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int index = 0; index < end - start; index++) {
                chars[index] = (char) (encoded[start + index] ^ key);
            }
            return new String(chars);
        }

        private ReflectMagnifier(View target) {
            try {
                // The class name and the two method names come from slices 0–24, 24–28 and 28–35
                // of encoded.
                Class<?> magnifierCls = Class.forName(decode(0, 24, 1948));
                // Needs a public constructor that takes only a View.
                Constructor<?> constructor = magnifierCls.getConstructor(View.class);
                magnifier = constructor.newInstance(target);
                // getDeclaredMethod finds only methods declared on this class itself, here one
                // with two float parameters and one with none.
                showMethod = magnifierCls.getDeclaredMethod(decode(24, 28, 8022), float.class, float.class);
                dismissMethod = magnifierCls.getDeclaredMethod(decode(28, 35, 5605));
            } catch (Exception ignored) {
            }
        }

        @Override
        public void dismiss() {
            if (magnifier != null && dismissMethod != null) {
                try {
                    dismissMethod.invoke(magnifier);
                } catch (IllegalAccessException | InvocationTargetException ignored) {
                }
            }
        }

        @Override
        public void show(float x, float y) {
            if (magnifier != null && showMethod != null) {
                try {
                    // The floats are boxed for invoke, and errors raised inside the call are
                    // dropped.
                    showMethod.invoke(magnifier, x, y);
                } catch (IllegalAccessException | InvocationTargetException ignored) {
                }
            }
        }
    }
}
