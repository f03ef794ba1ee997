/*
 * Edits the host of a certificate that arrives in, and is returned through, one intent extra.
 * onCreate reads the certificate, finishing at once if it is absent, and fills the text field. The
 * text watcher and onCreateOptionsMenu enable the save item only while the text is a valid IP or
 * domain. Saving writes the text into the certificate and returns it with RESULT_OK. Back returns
 * the certificate without a new host, with RESULT_CANCELED.
 */
package com.torrorio.httpcanary.ui.certificate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.httpcanary.db.SSLCertificate;
import com.torrorio.httpcanary.utils.PatternUtils;
import com.httpcanary.pro.R;

public class CertificateHostInputActivity extends BaseActivity {
    private static short[] encoded = {5579, 5581, 5594, 5596, 5569, 5582, 5569, 5579, 5577, 5596, 5581, -7150, -7146,
            -3061, -2947, -3061, -2951};
    /**
     * The same key serves for the incoming certificate and the one handed back, so the caller
     * reads the result under it.
     */
    public static final String EXTRA_CERTIFICATE = decode(0, 11, 5544);

    private SSLCertificate certificate;
    private EditText hostEdit;
    private MenuItem saveItem;

    // Decodes an XOR-masked string from the table.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }

    /**
     * Null or empty text is invalid. Text starting with the slice 11 to 13 has the first match of
     * the regular expression in slice 13 to 17 removed before the IP and domain checks. Only this
     * check strips it; saving stores the full text.
     */
    private static boolean isValidHost(String host) {
        if (TextUtils.isEmpty(host)) return false;
        if (host.startsWith(decode(11, 13, -7112))) {
            host = host.replaceFirst(decode(13, 17, -2985), "");
        }
        return PatternUtils.matchesIp(host) || PatternUtils.matchesDomain(host);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The certificate goes back even on cancel, so the caller still gets its object.
        intent.putExtra(EXTRA_CERTIFICATE, certificate);
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout0024);

        certificate = getIntent().getParcelableExtra(EXTRA_CERTIFICATE);
        if (certificate == null) {
            // finish does not stop onCreate, hence the return.
            finish();
            return;
        }

        hostEdit = findViewById(R.id.id007a);
        hostEdit.setText(certificate.getHost());
        hostEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // saveItem is null until onCreateOptionsMenu runs, so edits made before then only
                // count once the menu builds.
                if (saveItem == null) return;
                saveItem.setEnabled(isValidHost(s.toString()));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu0007, menu);
        saveItem = menu.findItem(R.id.id017f);
        // The initial state comes from the current text, since the watcher's earlier call returned
        // early.
        saveItem.setEnabled(isValidHost(hostEdit.getText().toString()));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result is set before finish, and super still handles the item afterwards.
        if (item == saveItem) {
            certificate.setHost(hostEdit.getText().toString());
            Intent intent = new Intent();
            intent.putExtra(EXTRA_CERTIFICATE, certificate);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
