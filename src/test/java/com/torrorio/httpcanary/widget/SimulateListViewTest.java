package com.torrorio.httpcanary.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.torrorio.common.util.BaseItemAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SimulateListViewTest {

    @Test
    public void showsEveryRowBetweenHeaderAndFooterAndFollowsAdapterChanges() {
        Context context = RuntimeEnvironment.getApplication();
        SimulateListView list = new SimulateListView(context);
        View header = new View(context);
        View footer = new View(context);
        list.addHeaderView(header);
        list.addFooterView(footer);
        BaseItemAdapter<String> adapter = new BaseItemAdapter<String>(context, new ArrayList<>(Arrays.asList("a", "b"))) {
            @Override
            protected int getLayoutId(int position) {
                return android.R.layout.simple_list_item_1;
            }

            @Override
            protected void bindView(View view, String item, int position) {
                ((TextView) findView(view, android.R.id.text1)).setText(item);
            }
        };
        list.setAdapter(adapter);
        int[] clicked = {-1};
        list.setOnItemClickListener((parent, view, position, id) -> clicked[0] = position);

        adapter.addItem("c");
        adapter.notifyDataSetChanged();

        assertEquals(5, list.getChildCount());
        assertSame(header, list.getChildAt(0));
        assertSame(footer, list.getChildAt(4));
        assertEquals("c", ((TextView) list.getChildAt(3).findViewById(android.R.id.text1)).getText().toString());
        list.getChildAt(2).performClick();
        assertEquals(1, clicked[0]);
    }
}
