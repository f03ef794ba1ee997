package com.torrorio.httpcanary.plugin.impl;

import com.torrorio.httpcanary.plugin.InterceptPlugin;

/**
 * A plugin built from a stored Plugin record (DescriptionPlugin, FallbackPlugin): its name and id, with nothing to do
 * on attach or detach; the interceptors that find it read its description.
 */
abstract class StoredPlugin implements InterceptPlugin {

    private final String name;
    private final String id;

    StoredPlugin(String name, String id) {
        this.name = name;
        this.id = id;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public void onAttached() {
    }

    @Override
    public void onDetached() {
    }
}
