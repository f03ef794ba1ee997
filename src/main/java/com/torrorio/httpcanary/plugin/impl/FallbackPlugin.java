package com.torrorio.httpcanary.plugin.impl;

/**
 * A plugin whose stored description is a host; HostFilterInterceptor reads it and picks the
 * request or response list by the id's prefix.
 */
public final class FallbackPlugin extends StoredPlugin {

    public final String host;

    public FallbackPlugin(String name, String id, String host) {
        super(name, id);
        this.host = host;
    }
}
