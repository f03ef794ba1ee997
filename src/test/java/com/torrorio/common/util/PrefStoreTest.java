package com.torrorio.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrefStoreTest {

	@Test
	public void chainedWritesReadBackAfterReopen() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		PrefStore store = PrefStore.open(context, "t");
		store.putString("s", "v").putLong("l", 7L).putBoolean("b", true).commit();
		store.remove("s").apply();
		PrefStore reopened = PrefStore.open(context, "t");
		assertNull(reopened.getString("s"));
		assertEquals(7L, reopened.getLong("l"));
		assertTrue(reopened.getBoolean("b", false));
	}
}
