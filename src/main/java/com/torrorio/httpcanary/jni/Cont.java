/*
 * Declares three native methods that take a Context. When the class initializes, it checks through
 * reflection that each method named by a decoded single-character string is still native. If any
 * is not, a new thread calls System.exit(0) and ends the process.
 */
package com.torrorio.httpcanary.jni;

import android.content.Context;

import androidx.annotation.Keep;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

@Keep
public class Cont {

    private static short encodedChars[] = {5585,7969,4007};

    public native boolean a(Context context);

    public native long l(Context context);

    public native boolean z(Context context);

    static {
        try {
            Method m;
            // getMethod finds only public methods, and all three are public. A missing name
            // becomes a RuntimeException thrown from the static initializer, so the class then
            // fails to initialize.
            m = Cont.class.getMethod(decode(0, 1, 5552), Context.class);
            if (!Modifier.isNative(m.getModifiers())) {
                // The exit runs on a separate thread rather than inside class initialization.
                new Thread(() -> {
                    System.exit(0);
                }).start();
            }
            m = Cont.class.getMethod(decode(1, 2, 8027), Context.class);
            if (!Modifier.isNative(m.getModifiers())) {
                new Thread(() -> {
                    System.exit(0);
                }).start();
            }
            m = Cont.class.getMethod(decode(2, 3, 4043), Context.class);
            if (!Modifier.isNative(m.getModifiers())) {
                new Thread(() -> {
                    System.exit(0);
                }).start();
            }
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * XOR-decodes the slice [start, end) of the table with key.
     */
    private static String decode(int start, int end, int key) {
        char result[] = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            result[i] = (char) (encodedChars[start + i] ^ key);
        }
        return new String(result);
    }
}
