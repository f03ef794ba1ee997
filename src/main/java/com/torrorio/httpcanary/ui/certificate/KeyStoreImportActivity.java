package com.torrorio.httpcanary.ui.certificate;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.db.SSLCertificate;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.utils.Logger;
import com.torrorio.common.util.IoUtils;
import com.torrorio.common.util.KeyboardUtils;
import com.httpcanary.pro.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Imports a password-protected keystore file (the subclass names its type). The copied file is
 * opened with the password the user types; a wrong one shows a message and the user may try
 * again. The first key entry gives the alias and the validity of the client certificate.
 */
public abstract class KeyStoreImportActivity extends CertificateImportActivity {

    private EditText passwordInput;
    private MenuItem confirmItem;

    /** The KeyStore type the file is opened as. */
    protected abstract String getKeyStoreType();

    @Override
    protected final String getFormatName() {
        return getKeyStoreType();
    }

    @Override
    protected final void onFileReady() {
        setContentView(R.layout.layout0026);
        passwordInput = findViewById(R.id.id007d);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (confirmItem != null) {
                    confirmItem.setEnabled(s.length() > 0);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu0007, menu);
        confirmItem = menu.findItem(R.id.id017f);
        confirmItem.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == confirmItem) {
            KeyboardUtils.hideKeyboard(passwordInput);
            String password = passwordInput.getText().toString();
            BackgroundExecutor.execute(() -> importKeyStore(password));
        }
        return super.onOptionsItemSelected(item);
    }

    private void importKeyStore(String password) {
        SSLCertificate certificate = newCertificate(SSLCertificate.TYPE_PRIVATE);
        try {
            KeyStore keyStore = load(getKeyStoreType(), file.getPath(), password);
            String alias = findKeyAlias(keyStore);
            if (alias == null) {
                throw new GeneralSecurityException("No key entry");
            }
            certificate.setAlias(alias);
            Certificate cert = keyStore.getCertificate(alias);
            if (cert instanceof X509Certificate) {
                setValidity(certificate, (X509Certificate) cert);
            }
        } catch (IOException | GeneralSecurityException e) {
            Logger.logError(e);
            runOnUiThread(() -> ToastUtils.showToast(passwordInput, R.string.str00a3));
            return;
        }
        certificate.setPassword(password);
        runOnUiThread(() -> finishWith(certificate));
    }

    static KeyStore load(String type, String path, String password) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(type);
        InputStream in = new FileInputStream(path);
        try {
            keyStore.load(in, password.toCharArray());
        } finally {
            IoUtils.closeQuietly(in);
        }
        return keyStore;
    }

    /** The first alias that holds a key, or null. */
    static String findKeyAlias(KeyStore keyStore) throws GeneralSecurityException {
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                return alias;
            }
        }
        return null;
    }
}
