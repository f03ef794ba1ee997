package com.torrorio.httpcanary;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

import com.httpcanary.pro.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the screens show are words: no string, list entry or menu title holds its own resource name. */
@RunWith(RobolectricTestRunner.class)
public class ResourceWordsTest {

    @Test
    public void noShownTextIsItsOwnName() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (Field field : R.string.class.getFields()) {
            assertWords(field.getName(), app.getString(field.getInt(null)));
        }
        for (Field field : R.array.class.getFields()) {
            for (CharSequence entry : app.getResources().getTextArray(field.getInt(null))) {
                assertWords(field.getName(), entry);
            }
        }
        for (Field field : R.menu.class.getFields()) {
            Menu menu = new PopupMenu(app, new View(app)).getMenu();
            new MenuInflater(app).inflate(field.getInt(null), menu);
            for (int i = 0; i < menu.size(); i++) {
                assertWords(app.getResources().getResourceEntryName(menu.getItem(i).getItemId()), menu.getItem(i).getTitle());
            }
        }
    }

    private static void assertWords(String name, CharSequence shown) {
        String text = String.valueOf(shown);
        assertFalse(name + " shows \"" + text + "\"", text.equals(name) || text.startsWith(name + " "));
    }
}
