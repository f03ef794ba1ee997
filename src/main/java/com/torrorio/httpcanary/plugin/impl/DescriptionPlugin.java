package com.torrorio.httpcanary.plugin.impl;

import com.torrorio.httpcanary.plugin.InterceptPlugin;

/**
 * A plugin whose stored description carries the URL it applies to; CaptureFilter reads it and
 * picks the request or response list by the id's prefix.
 */
public final class DescriptionPlugin implements InterceptPlugin {

    private final String name;
    private final String id;
    public final String description;

    public DescriptionPlugin(String name, String id, String description) {
        this.name = name;
        this.id = id;
        this.description = description;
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
