/*
 * Turns a stored Plugin record into an InterceptPlugin. A description that starts with a decoded
 * 4-character prefix yields a DescriptionPlugin, and any other yields a FallbackPlugin; both get
 * the record's name, plugin id and full description.
 */
package com.torrorio.httpcanary.plugin;

import com.torrorio.httpcanary.db.Plugin;
import com.torrorio.httpcanary.plugin.impl.DescriptionPlugin;
import com.torrorio.httpcanary.plugin.impl.FallbackPlugin;

public final class DefaultPluginFactory implements PluginFactory<InterceptPlugin> {

    @Override
    public InterceptPlugin create(Plugin plugin) {
        final String description = plugin.getDescription();
        // A null description would make startsWith throw NullPointerException.
        if (description.startsWith(decode(0, 4, -3358))) {
            return new DescriptionPlugin(plugin.getName(),
                    plugin.getPluginId(),
                    description);
        }

        return new FallbackPlugin(plugin.getName(),
                plugin.getPluginId(),
                description);
    }

    /**
     * Encoded text used only as the description prefix checked in create.
     */
    private static short[] encoded = {-3446, -3434, -3434, -3438};

    // XOR-decodes the chars of the encoded table in [start, end) with the given key.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int j = 0; j < end - start; j++) {
            chars[j] = (char) (DefaultPluginFactory.encoded[start + j] ^ key);
        }
        return new String(chars);
    }
}
