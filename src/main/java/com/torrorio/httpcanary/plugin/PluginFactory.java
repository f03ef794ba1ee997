package com.torrorio.httpcanary.plugin;

import com.torrorio.httpcanary.db.Plugin;

/**
 * Builds the plugin for a stored Plugin record; PluginManager keeps one per plugin type.
 */
public interface PluginFactory<T extends InterceptPlugin> {

    T create(Plugin plugin);
}
