package com.github.valrelia.netbare.ufc7b;

import com.github.valrelia.netbare.interceptor.Response;
import com.github.valrelia.netbare.ufc7b.ufc70.ufc72;

import java.util.List;
import java.util.function.Consumer;

/**
 * A WebSocket response's place in the interceptor chain: hands a frame the server sent to the next
 * interceptor, and after the last one to where the frame goes.
 */
public class ufc79 implements com.github.valrelia.netbare.interceptor.ResponseChain {

	/** The response. */
	public final Response ﱱ;
	private final List<ufc73> interceptors;
	private final int index;
	private final Consumer<ufc72> end;

	public ufc79(Response response, List<ufc73> interceptors, int index, Consumer<ufc72> end) {
		this.ﱱ = response;
		this.interceptors = interceptors;
		this.index = index;
		this.end = end;
	}

	/** Hands the frame on. */
	public void ﱱ(ufc72 frame) {
		if (index < interceptors.size()) {
			interceptors.get(index).intercept(new ufc79(ﱱ, interceptors, index + 1, end), frame);
		} else {
			end.accept(frame);
		}
	}
}
