package com.torrorio.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntParserTest {

	@Test
	public void badInputGivesDefault() {
		assertEquals(-1, IntParser.parseInt("40x", -1));
		assertEquals(-1, IntParser.parseInt(null, -1));
		assertEquals(0L, IntParser.parseLong("abc"));
	}
}
