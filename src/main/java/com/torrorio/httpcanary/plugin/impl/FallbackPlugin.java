package com.torrorio.httpcanary.plugin.impl;

import com.torrorio.httpcanary.plugin.InterceptPlugin;

/**
 * A plugin whose stored description is a host; HostFilterInterceptor reads it and picks the
 * request or response list by the id's prefix.
 */
public final class FallbackPlugin implements InterceptPlugin {

    private final String name;
    private final String id;
    public final String host;

    public FallbackPlugin(String name, String id, String host) {
        this.name = name;
        this.id = id;
        this.host = host;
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
