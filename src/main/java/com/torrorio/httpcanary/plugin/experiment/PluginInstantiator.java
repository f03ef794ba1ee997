/*
 * Builds intercept plugins by reflection from a stored plugin record. It loads the class named by
 * the record's implementation, calls its single-String constructor with the plugin id, and returns
 * the instance. Any reflective failure is logged and turned into null.
 */
package com.torrorio.httpcanary.plugin.experiment;

import com.torrorio.httpcanary.db.Plugin;
import com.torrorio.httpcanary.plugin.InterceptPlugin;
import com.torrorio.httpcanary.plugin.PluginFactory;
import com.torrorio.httpcanary.utils.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class PluginInstantiator implements PluginFactory<InterceptPlugin> {
    /**
     * Character table read only through decode, with each char XORed by the caller's key.
     */
    private static short[] sEncoded = {-2810, -2780, -2773, -2715, -2773, -2774, -2767, -2715, -2778, -2761, -2784, -2780,
            -2767, -2784, -2715, -2763, -2775, -2768, -2782, -2772, -2773, -2715, -2772, -2776, -2763, -2775, -2689,
            -2715};

    // Decodes a string stored XOR-masked in sEncoded.
    private static String decode(final int start, final int end, final int key) {
        final char[] value = new char[end - start];
        for (int i = 0; i < end - start; ++i) {
            value[i] = (char)(sEncoded[start + i] ^ key);
        }
        return new String(value);
    }

    @Override
    public final InterceptPlugin create(final Plugin plugin) {
        try {
            // The class must declare a constructor taking exactly one String; it need not be
            // public, since setAccessible is called next.
            final Constructor<?> declaredConstructor = Class.forName(plugin.getImplementation()).getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
            // A class that is not an InterceptPlugin fails here with ClassCastException, which the
            // catch below does not handle.
            return (InterceptPlugin)declaredConstructor.newInstance(plugin.getPluginId());
        }
        catch (ClassNotFoundException | IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException ex) {
            // Logs a decoded message with the plugin name and returns null, so callers must handle
            // a null plugin.
            Logger.info(decode(0, 28, -2747) + plugin.getName());
            return null;
        }
    }
}
