package com.github.valrelia.netbare.pipeline;

/**
 * The request side of one exchange, as handed to encoders.
 */
public interface RequestEvent {
}
