package com.torrorio.httpcanary.widget;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsonTreeAdapterTest {

    @Test
    public void expandedTreeHasOneRowPerNode() {
        JsonTreeAdapter adapter = new JsonTreeAdapter(RuntimeEnvironment.getApplication(),
                JsonParser.parseString("{\"a\":1,\"b\":[2,\"x\",null],\"c\":{\"d\":true}}"));

        // root, a, b, 2, "x", null, c, d
        assertEquals(8, adapter.getItemCount());
    }
}
