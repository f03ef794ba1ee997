package com.github.valrelia.netbare.ufc71;

import java.util.List;
import java.util.function.Consumer;

/**
 * A request's place in the interceptor chain: hands a chunk to the next interceptor, and after
 * the last one to where the request goes.
 */
public class ufc82 implements ufc70_2 {

	/** The request. */
	public final ufc84 ﱱ;
	private final List<ufc7e> interceptors;
	private final int index;
	private final Consumer<ufc81> end;

	public ufc82(ufc84 request, List<ufc7e> interceptors, int index, Consumer<ufc81> end) {
		this.ﱱ = request;
		this.interceptors = interceptors;
		this.index = index;
		this.end = end;
	}

	/** Hands the chunk on. */
	public void ﱱ(ufc81 chunk) {
		if (index < interceptors.size()) {
			interceptors.get(index).ﱰ(new ufc82(ﱱ, interceptors, index + 1, end), chunk);
		} else {
			end.accept(chunk);
		}
	}
}
