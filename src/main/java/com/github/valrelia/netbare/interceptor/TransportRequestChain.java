package com.github.valrelia.netbare.interceptor;

import java.util.List;
import java.util.function.Consumer;

/**
 * A request's place in the interceptor chain: hands a chunk to the next interceptor, and after
 * the last one to where the request goes.
 */
public class TransportRequestChain implements RequestChain {

	/** The request. */
	public final Request request;
	private final List<Interceptor> interceptors;
	private final int index;
	private final Consumer<ByteChunk> end;

	public TransportRequestChain(Request request, List<Interceptor> interceptors, int index, Consumer<ByteChunk> end) {
		this.request = request;
		this.interceptors = interceptors;
		this.index = index;
		this.end = end;
	}

	/** Hands the chunk on. */
	public void proceed(ByteChunk chunk) {
		if (index < interceptors.size()) {
			interceptors.get(index).intercept(new TransportRequestChain(request, interceptors, index + 1, end), chunk);
		} else {
			end.accept(chunk);
		}
	}
}
