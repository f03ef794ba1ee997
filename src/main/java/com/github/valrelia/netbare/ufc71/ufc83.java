package com.github.valrelia.netbare.ufc71;

import java.util.List;
import java.util.function.Consumer;

/**
 * A response's place in the interceptor chain: hands a chunk to the next interceptor, and after
 * the last one to where the response goes.
 */
public class ufc83 implements ufc71_2 {

	/** The response. */
	public final ufc85 ﱱ;
	private final List<ufc7e> interceptors;
	private final int index;
	private final Consumer<ufc81> end;

	public ufc83(ufc85 response, List<ufc7e> interceptors, int index, Consumer<ufc81> end) {
		this.ﱱ = response;
		this.interceptors = interceptors;
		this.index = index;
		this.end = end;
	}

	/** Hands the chunk on. */
	public void ﱱ(ufc81 chunk) {
		if (index < interceptors.size()) {
			interceptors.get(index).ﱰ(new ufc83(ﱱ, interceptors, index + 1, end), chunk);
		} else {
			end.accept(chunk);
		}
	}
}
