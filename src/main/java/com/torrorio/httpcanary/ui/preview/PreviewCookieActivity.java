/*
 * Lists the name-value pairs of a cookie string passed in the intent and lets the user copy or
 * share them. onCreate splits the string into entries and each entry into a name and value, then
 * hands the pairs to BaseListActivity through setData, while createAdapter supplies the row
 * binding. Tapping a row opens a DetailMenu for the pair, a long tap copies name, separator and
 * value as one text, and the options menu copies or shares the whole raw string.
 */
package com.torrorio.httpcanary.ui.preview;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.ui.menu.DetailMenu;
import com.torrorio.httpcanary.utils.ClipboardUtils;
import com.torrorio.httpcanary.base.BaseListActivity;
import com.torrorio.common.util.BaseItemAdapter;
import com.httpcanary.pro.R;

import java.util.ArrayList;
import java.util.List;

public class PreviewCookieActivity extends BaseListActivity {

    private static short[] encodedChars = new short[]{1072, 1084, 1084, 1080, 1082, 1078, 28942, 29372, 23718, 23721, 23715, 23733, 23720, 23726, 23715, 23785, 23726, 23721, 23731, 23714, 23721, 23731, 23785, 23718, 23716, 23731, 23726, 23720, 23721, 23785, 23700, 23682, 23689, 23683, 25145, 25128, 25141, 25145, 25186, 25149, 25121, 25132, 25124, 25123, 25134, 25121, 25131, 25149, 25120, 25126, 25131, 25185, 25126, 25121, 25147, 25130, 25121, 25147, 25185, 25130, 25143, 25147, 25149, 25134, 25185, 25115, 25098, 25111, 25115
    };

    /**
     * Callers pass the raw cookie text as a string under this key.
     */
    public static final String EXTRA_COOKIES = decode(0, 6, 1107);

    private ListView listView;
    /**
     * Kept whole so the options menu can copy or share the text as received rather than the parsed
     * list.
     */
    private String cookies;

    // Decodes an XOR-obfuscated string from encodedChars.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encodedChars[start + i] ^ key);
        }
        return new String(chars);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = findViewById(R.id.id0175);
        cookies = getIntent().getStringExtra(EXTRA_COOKIES);
        // TextUtils.isEmpty covers both a missing extra and an empty string; either way the
        // activity finishes without building a list.
        if (TextUtils.isEmpty(cookies)) {
            finish();
            return;
        }
        List<Pair<String, String>> list = new ArrayList<>();
        // Entries are split on a decoded one-character separator; String.split treats it as a
        // regex and drops trailing empty pieces.
        String[] items = cookies.split(decode(6, 7, 28981));
        for (final String cookie : items) {
            String[] keyPair = cookie.split(decode(7, 8, 29313), 2);
            // Only the first separator splits name from value, so the value keeps any further
            // separators and may be empty. Entries without a separator are dropped.
            if (keyPair.length == 2)
                list.add(new Pair<>(keyPair[0].trim(), keyPair[1].trim()));
        }
        // Pairs keep input order and names are not merged, so a repeated cookie name shows as
        // repeated rows.
        setData(list);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu000d, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.id0180) {
            showCopyResult(cookies);
        } else if (item.getItemId() == R.id.id0197) {
            // Shares the raw cookie text through an intent whose action, MIME type and extra key
            // are decoded strings; it starts only if some activity resolves it, otherwise a
            // snackbar error shows on listView.
            Intent intent = new Intent(decode(8, 34, 23751));
            intent.setType(decode(34, 44, 25165));
            intent.putExtra(decode(44, 69, 25167), cookies);
            PackageManager packageManager = getPackageManager();
            if (packageManager.resolveActivity(intent, 0) != null) {
                startActivity(intent);
            } else {
                ToastUtils.showSnackError(listView, R.string.str038b);
            }

        }
        // Both handled items still fall through to the superclass, so its handling runs as well.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void onItemClick(final Object o) {
        // The unchecked cast holds because the adapter from createAdapter and the list given to
        // setData both hold Pair<String, String>.
        Pair<String, String> item = (Pair<String, String>) o;
        DetailMenu popup = new DetailMenu(this, item.first, item.second, getString(R.string.str03a5));
        popup.menu.show();
    }

    @Override
    protected final boolean onItemLongClick(final Object o) {
        final Pair<String, String> item = (Pair<String, String>) o;
        // Joins name and value with the same string resource DetailMenu receives as its separator;
        // returning true consumes the long press.
        showCopyResult(item.first + getString(R.string.str03a5) + item.second);
        return true;
    }

    @Override
    protected final BaseItemAdapter<Pair<String, String>> createAdapter() {
        return new BaseItemAdapter<Pair<String, String>>(this) {
            @Override
            protected final void bindView(final View convertView, final Pair<String, String> object, final int position) {
                Pair<String, String> item = object;
                TextView nameTextView = convertView.findViewById(R.id.id0093);
                nameTextView.setText(item.first);
                TextView valueTextView = convertView.findViewById(R.id.id025c);
                valueTextView.setText(item.second);
            }

            @Override
            protected final int getLayoutId(final int position) {
                return R.layout.layout0091;
            }
        };
    }

    /**
     * The toast text depends on whether ClipboardUtils reports success, and the toast is anchored
     * to listView.
     */
    private void showCopyResult(final String text) {
        int message;
        if (ClipboardUtils.copyToClipboard(text)) {
            message = R.string.str00c2;
        } else {
            message = R.string.str00c1;
        }
        ToastUtils.show(listView, message);
    }
}
