package com.github.valrelia.netbare.interceptor;

import java.util.List;
import java.util.function.Consumer;

/**
 * A response's place in the interceptor chain: hands a chunk to the next interceptor, and after
 * the last one to where the response goes.
 */
public class TransportResponseChain implements ResponseChain {

	/** The response. */
	public final Response response;
	private final List<Interceptor> interceptors;
	private final int index;
	private final Consumer<ByteChunk> end;

	public TransportResponseChain(Response response, List<Interceptor> interceptors, int index, Consumer<ByteChunk> end) {
		this.response = response;
		this.interceptors = interceptors;
		this.index = index;
		this.end = end;
	}

	/** Hands the chunk on. */
	public void proceed(ByteChunk chunk) {
		if (index < interceptors.size()) {
			interceptors.get(index).intercept(new TransportResponseChain(response, interceptors, index + 1, end), chunk);
		} else {
			end.accept(chunk);
		}
	}
}
