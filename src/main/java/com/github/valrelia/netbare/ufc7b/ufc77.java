package com.github.valrelia.netbare.ufc7b;

import com.github.valrelia.netbare.interceptor.Request;
import com.github.valrelia.netbare.ufc7b.ufc70.ufc72;

import java.util.List;
import java.util.function.Consumer;

/**
 * A WebSocket request's place in the interceptor chain: hands a frame the client sent to the next
 * interceptor, and after the last one to where the frame goes.
 */
public class ufc77 implements com.github.valrelia.netbare.interceptor.RequestChain {

	/** The request. */
	public final Request ﱱ;
	private final List<ufc73> interceptors;
	private final int index;
	private final Consumer<ufc72> end;

	public ufc77(Request request, List<ufc73> interceptors, int index, Consumer<ufc72> end) {
		this.ﱱ = request;
		this.interceptors = interceptors;
		this.index = index;
		this.end = end;
	}

	/** Hands the frame on. */
	public void ﱱ(ufc72 frame) {
		if (index < interceptors.size()) {
			interceptors.get(index).intercept(new ufc77(ﱱ, interceptors, index + 1, end), frame);
		} else {
			end.accept(frame);
		}
	}
}
