/*
 * Collects a host and an IP address for a new SSL host mapping and returns them to the caller as
 * result extras under EXTRA_HOST and EXTRA_IP. The save item is disabled until both fields are
 * non-empty. On save, the host, the IP, and whether that IP is already stored are checked in turn,
 * and the first failure is shown on its field. The host field autocompletes from hosts that
 * already have mappings, with the typed part shown in bold.
 */
package com.torrorio.httpcanary.ui.certificate;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.common.util.BaseItemAdapter;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.db.SSLHostMapping;
import com.torrorio.httpcanary.db.SSLHostMappingDao;
import com.torrorio.httpcanary.utils.PatternUtils;
import com.torrorio.httpcanary.widget.SingleInputLayout;
import com.httpcanary.pro.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SSLHostMappingAddActivity extends BaseActivity implements TextWatcher {

    private static short[] DATA = {3035, 3036, 3008, 3015, 6269, 6244, 21370, 21374, 26374};
    /**
     * EXTRA_HOST and EXTRA_IP are the keys under which the caller reads the result.
     */
    public static final String EXTRA_HOST = decode(0, 4, 2995);
    public static final String EXTRA_IP = decode(4, 6, 6164);

    private SingleInputLayout hostLayout;
    private SingleInputLayout ipLayout;
    private MenuItem saveItem;

    // Each character of the range [start, end) in DATA is XOR-ed with key.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (DATA[start + index] ^ key);
        }
        return new String(chars);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout005c);

        hostLayout = findViewById(R.id.id0291);
        ipLayout = findViewById(R.id.id0293);

        hostLayout.setErrorEnabled(true);
        ipLayout.setErrorEnabled((true));
        AutoCompleteTextView view = (AutoCompleteTextView) hostLayout.getInputView();
        // A threshold of 1 starts suggestions after the first typed character.
        view.setThreshold(1);
        view.setAdapter(new HostSuggestionAdapter(this));
        // Both fields share this activity as their listener, so any edit re-checks whether saving
        // is allowed.
        hostLayout.getInputView().addTextChangedListener(this);
        ipLayout.getInputView().addTextChangedListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu0007, menu);
        saveItem = menu.findItem(R.id.id017f);
        // The item starts disabled; afterTextChanged turns it on once both fields have text.
        saveItem.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == saveItem) {
            String host = hostLayout.getInput();
            String ip = ipLayout.getInput();
            // Null input leaves both fields' error text untouched and does not save.
            if (host == null || ip == null)
                return false;
            hostLayout.setError(null);
            ipLayout.setError(null);
            // If the host starts with the two-character prefix, only the rest is checked by
            // matchesDomain. The returned host still carries the prefix.
            String domain = host.startsWith(decode(6, 8, 21328)) ? host.substring(2) : host;
            // The full host must contain the one-character marker, and the part after any prefix
            // must match matchesDomain. Either failure shows the error on the host field.
            if (!host.contains(decode(8, 9, 26408)) || !PatternUtils.matchesDomain(domain)) {
                hostLayout.setError(getString(R.string.str039e));
                return false;
            }
            if (!PatternUtils.matchesIp(ip)) {
                ipLayout.setError(getString(R.string.str03a1));
                return false;
            }
            // Any stored mapping with the same IP rejects the save, whatever host it belongs to.
            List<SSLHostMapping> mappings = App.getInstance().daoSession.getSSLHostMappingDao()
                    .queryBuilder()
                    .where(SSLHostMappingDao.Properties.Ip.eq(ip))
                    .build().list();
            if (!CollectionUtils.isEmpty(mappings)) {
                ipLayout.setError(getString(R.string.str039f));
                return false;
            }
            Intent data = new Intent();
            data.putExtra(EXTRA_HOST, host);
            data.putExtra(EXTRA_IP, ip);
            // The new mapping is not stored here; only the host and IP are handed back to the
            // caller.
            setResult(RESULT_OK, data);
            finish();
        }
        // super is still called after finish, and for items other than save.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String host = hostLayout.getInput();
        String ip = ipLayout.getInput();
        // saveItem is null until the options menu has been created, and text can change before
        // that.
        if (saveItem != null) {
            saveItem.setEnabled(!TextUtils.isEmpty(host) && !TextUtils.isEmpty(ip));
        }
    }

    private static final class HostSuggestionAdapter extends BaseItemAdapter implements Filterable {

        /**
         * The set holds each host once, even when several mappings share it.
         */
        private final Set<String> hosts = new HashSet<>();

        private HostSuggestionAdapter(Context context) {
            super(context);
            // All stored mappings are read once, when the adapter is built, so later additions are
            // not suggested until a new adapter exists.
            List<SSLHostMapping> sslHostMappings = App.getInstance().daoSession.getSSLHostMappingDao()
                    .queryBuilder().build().list();
            if (sslHostMappings != null) {
                for (SSLHostMapping mapping : sslHostMappings) {
                    hosts.add(mapping.getHost());
                }
            }
        }

        @Override
        protected final void bindView(View view, Object obj, int position) {
            CharSequence item = (CharSequence) obj;
            ((TextView) view).setText(item);
        }

        @Override
        public final Filter getFilter() {
            return new Filter() {
                @Override
                protected final FilterResults performFiltering(CharSequence constraint) {
                    // A null result makes publishResults clear the suggestion list.
                    if (TextUtils.isEmpty(constraint))
                        return null;
                    FilterResults results = new FilterResults();
                    final List<CharSequence> list = new ArrayList<>();
                    String keyword = constraint.toString();

                    for (String host : hosts) {
                        if (host.contains(keyword)) {
                            // Only the first occurrence is highlighted. For the keyword "ex" in
                            // "a.example.com", start is 2 and end is 4, so "ex" is shown in bold.
                            int start = host.indexOf(keyword);
                            int end = start + keyword.length();
                            SpannableStringBuilder builder = new SpannableStringBuilder(host);
                            builder.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            list.add(builder);
                        }
                    }
                    // When the only match is exactly what was typed, the list is cleared so the
                    // dropdown does not just repeat the input.
                    if (list.size() == 1 && list.get(0).toString().equals(keyword))
                        list.clear();
                    results.values = list;
                    results.count = list.size();
                    return results;
                }

                @Override
                protected final void publishResults(CharSequence constraint,
                                              FilterResults results) {
                    //noinspection unchecked
                    setItems(results == null ? null : (List) results.values);
                    // Refreshes the dropdown with the filtered items, or with none.
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        protected final int getLayoutId(int position) {
            // The root of simple_list_item_1 is a TextView, which bindView casts the row view to.
            return android.R.layout.simple_list_item_1;
        }
    }
}
