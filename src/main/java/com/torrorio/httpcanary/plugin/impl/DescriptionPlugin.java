package com.torrorio.httpcanary.plugin.impl;

/**
 * A plugin whose stored description carries the URL it applies to; CaptureFilter reads it and
 * picks the request or response list by the id's prefix.
 */
public final class DescriptionPlugin extends StoredPlugin {

    public final String description;

    public DescriptionPlugin(String name, String id, String description) {
        super(name, id);
        this.description = description;
    }
}
