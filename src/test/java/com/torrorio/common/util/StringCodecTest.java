package com.torrorio.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StringCodecTest {

	@Test
	public void basicCredentialsAndRoundTrip() {
		assertEquals("dXNlcjpwYXNz", StringCodec.encodeBase64("user:pass"));
		byte[] data = {0, 1, -2, 127};
		assertArrayEquals(data, StringCodec.decode(new String(StringCodec.encode(data))));
	}
}
