package com.github.valrelia.netbare.pipeline;

/**
 * The response side of one exchange, as handed to encoders.
 */
public interface ResponseEvent {
}
