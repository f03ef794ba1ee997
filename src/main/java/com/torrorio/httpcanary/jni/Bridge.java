/*
 * Loads a native library whose name is decoded from the table, and declares the static native
 * entry points it implements. @Keep stops shrinking from removing or renaming the class, so native
 * methods bound by name still resolve. start and stop take a Context and a Capture, and random
 * returns a Cont.
 */
package com.torrorio.httpcanary.jni;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

import com.torrorio.httpcanary.capture.Capture;

@Keep
public final class Bridge {

    private static short encodedChars[] = {
        3642,3590,3590,3586,3633,3603,3612,3603,3584,3595
    };

    static {
        // Runs the first time the class is used, before any native call here; if the library
        // cannot be found, System.loadLibrary throws UnsatisfiedLinkError.
        System.loadLibrary(decode(0, 10, 3698));
    }

    public static native void a();
    public static native void attach(Intent intent);
    public static native void b();
    public static native void c();
    public static native void d();

    public static native void duangduang(Context context, String first, String second);

    public static native void init(Context context, String key);

    public static native String key();
    public static native Cont random();

    public static native void start(Context context, Capture capture);
    public static native void stop(Context context, Capture capture);
    public static native void z();

    /**
     * Same XOR decoding as the other classes, over this class's own table.
     */
    private static String decode(int start, int end, int key) {
        char result[] = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            result[i] = (char) (encodedChars[start + i] ^ key);
        }
        return new String(result);
    }
}
