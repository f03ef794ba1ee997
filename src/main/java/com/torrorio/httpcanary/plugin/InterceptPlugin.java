package com.torrorio.httpcanary.plugin;

/**
 * A plugin that PluginManager attaches to the capture; found again by its id.
 */
public interface InterceptPlugin {

    String id();

    String name();

    void onAttached();

    void onDetached();
}
