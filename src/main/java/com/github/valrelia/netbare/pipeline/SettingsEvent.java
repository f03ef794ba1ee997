package com.github.valrelia.netbare.pipeline;

/**
 * A SETTINGS frame received on a connection.
 */
public interface SettingsEvent {
}
