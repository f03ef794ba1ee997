/*
 * On API 22 and lower, the class loader looks up a declared field of a class named by a decoded
 * string, makes it accessible and caches it. clearCache then sets every element of the array held
 * in that field to null. On newer APIs, or when the lookup fails, cachedField stays null and
 * clearCache does nothing.
 */
package com.torrorio.httpcanary.utils;

import android.os.Build;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public final class ReflectionUtils {
    private static short[] encoded = {2598, 2601, 2595, 2613, 2600, 2606, 2595, 2665, 2611, 2594, 2623, 2611, 2665, 2579,
            2594, 2623, 2611, 2571, 2606, 2601, 2594, 6421, 6437, 6407, 6405, 6414, 6403, 6402, 4174, 4161, 4171, 4189,
            4160, 4166, 4171, 4097, 4187, 4170, 4183, 4187, 4097, 4219, 4170, 4183, 4187, 4195, 4166, 4161, 4170, 8092,
            8108, 8078, 8076, 8071, 8074, 8075};
    /**
     * cachedField is set only by the static block below and is null on API 23 and up.
     */
    private static Field cachedField;

    // XOR-decodes a slice of the encoded table
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int j = 0; j < end - start; j++) {
            chars[j] = (char) (encoded[start + j] ^ key);
        }
        return new String(chars);
    }

    // Nulls every element of the array held by the reflected static field
    public static void clearCache() {
        if (cachedField == null) {
            return;
        }
        Object fieldValue = null;
        try {
            // get(null) reads the field as a static field; a failed read is logged, leaves
            // fieldValue null and returns on the next check.
            fieldValue = cachedField.get(null);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            Logger.logError(e);
        }
        if (fieldValue == null) {
            return;
        }
        // Array.getLength needs an array value, and setting null needs elements of object type. A
        // non-array value or a primitive array throws IllegalArgumentException, which is not
        // caught here.
        int arrayLength = Array.getLength(fieldValue);
        for (int i = 0; i < arrayLength; i++) {
            Array.set(fieldValue, i, null);
        }
    }

    private static final String primaryConstant = decode(0, 21, 2631);
    private static final String secondaryConstant = decode(21, 28, 6502);

    static {
        if (Build.VERSION.SDK_INT <= 22) {
            Field tmpField = null;
            try {
                // On a missing class or field, the error goes to Logger, which stays silent unless
                // enabled, and tmpField stays null.
                Class<?> cls = Class.forName(decode(28, 49, 4143));
                tmpField = cls.getDeclaredField(decode(49, 56, 8175));
                tmpField.setAccessible(true);
            } catch (ClassNotFoundException | NoSuchFieldException e) {
                Logger.logError(e);
            }
            cachedField = tmpField;
        }
    }
}
