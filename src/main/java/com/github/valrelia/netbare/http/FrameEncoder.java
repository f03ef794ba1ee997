package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.pipeline.Packet;
import com.github.valrelia.netbare.pipeline.PingEvent;
import com.github.valrelia.netbare.pipeline.RequestEvent;
import com.github.valrelia.netbare.pipeline.ResponseEvent;
import com.github.valrelia.netbare.pipeline.SettingsEvent;

/**
 * Turns the packets of requests and responses into the bytes of a wire protocol.
 */
public interface FrameEncoder {

	void encode(RequestEvent event, Packet packet);

	void encode(ResponseEvent event, Packet packet);

	void onSettings(SettingsEvent event);

	void onPing(PingEvent event);
}
