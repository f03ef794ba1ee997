package com.torrorio.common.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

public final class IoUtils {

	private static final int BUFFER_SIZE = 8192;

	private IoUtils() {
	}

	/**
	 * Closes without throwing; a null closeable is ignored.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException ignore) {
		}
	}

	/**
	 * Copies until end of stream and returns the byte count. Neither stream is closed.
	 */
	public static long copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long count = 0;
		int n;
		while ((n = input.read(buffer)) != -1) {
			output.write(buffer, 0, n);
			count += n;
		}
		output.flush();
		return count;
	}

	public static long copy(Reader input, Writer output) throws IOException {
		char[] buffer = new char[BUFFER_SIZE];
		long count = 0;
		int n;
		while ((n = input.read(buffer)) != -1) {
			output.write(buffer, 0, n);
			count += n;
		}
		output.flush();
		return count;
	}

	public static byte[] readBytes(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		copy(input, output);
		return output.toByteArray();
	}

	/**
	 * Reads the stream to its end and decodes it with the default charset.
	 */
	public static String readString(InputStream input) throws IOException {
		return new String(readBytes(input), Charset.defaultCharset());
	}

}
