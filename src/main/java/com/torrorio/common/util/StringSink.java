package com.torrorio.common.util;

import java.io.Writer;

/**
 * A Writer that collects everything written into a string, returned by toString.
 */
public final class StringSink extends Writer {

	private final StringBuilder builder = new StringBuilder();

	@Override
	public void write(char[] cbuf, int off, int len) {
		builder.append(cbuf, off, len);
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}

	@Override
	public String toString() {
		return builder.toString();
	}

}
