package com.torrorio.httpcanary.ui.certificate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.db.SSLCertificate;
import com.torrorio.httpcanary.utils.Logger;
import com.torrorio.common.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Imports one certificate file given as the intent's Uri extra: the file is copied into the app's
 * storage, read, and handed back to CertificateListFragment as an SSLCertificate under
 * CertificateDetailsActivity.EXTRA_CERTIFICATE. A file that cannot be read ends the screen with a
 * message and no result.
 */
public abstract class CertificateImportActivity extends BaseActivity {

    static final String CERTIFICATES_DIR = "certificates";

    protected File file;

    /** The SSLCertificate format stored for this kind of file. */
    protected abstract String getFormatName();

    /** The suffix the copied file gets. */
    protected abstract String getFileSuffix();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = findUri(getIntent());
        if (uri == null) {
            finish();
            return;
        }
        try {
            file = copyToStorage(uri);
        } catch (IOException e) {
            Logger.logError(e);
            fail(e);
            return;
        }
        onFileReady();
    }

    /**
     * Reads the copied file as an X.509 certificate (DER or PEM) and returns it.
     */
    protected void onFileReady() {
        SSLCertificate certificate = newCertificate(SSLCertificate.TYPE_PUBLIC);
        try {
            X509Certificate x509 = readX509(file);
            setValidity(certificate, x509);
        } catch (IOException | GeneralSecurityException e) {
            Logger.logError(e);
            file.delete();
            fail(e);
            return;
        }
        finishWith(certificate);
    }

    protected final SSLCertificate newCertificate(int type) {
        SSLCertificate certificate = new SSLCertificate();
        certificate.setType(type);
        certificate.setFormat(getFormatName());
        certificate.setPath(file.getPath());
        return certificate;
    }

    /**
     * Sets start and end dates; a certificate past its end date is stored as expired.
     */
    protected static void setValidity(SSLCertificate certificate, X509Certificate x509) {
        certificate.setStartDate(x509.getNotBefore().getTime());
        certificate.setEndDate(x509.getNotAfter().getTime());
        certificate.setStatus(x509.getNotAfter().getTime() < System.currentTimeMillis()
                ? SSLCertificate.STATUS_EXPIRED : SSLCertificate.STATUS_ENABLED);
    }

    static X509Certificate readX509(File file) throws IOException, GeneralSecurityException {
        InputStream in = new FileInputStream(file);
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    protected final void finishWith(SSLCertificate certificate) {
        Intent data = new Intent();
        data.putExtra(CertificateDetailsActivity.EXTRA_CERTIFICATE, certificate);
        setResult(RESULT_OK, data);
        finish();
    }

    protected final void fail(Exception e) {
        ToastUtils.showToast(this, String.valueOf(e.getMessage()));
        finish();
    }

    private File copyToStorage(Uri uri) throws IOException {
        File dir = new File(getFilesDir(), CERTIFICATES_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File target = new File(dir, System.currentTimeMillis() + getFileSuffix());
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            IoUtils.copy(in, out);
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
        return target;
    }

    /**
     * The caller sends the file's Uri as the intent's one Parcelable extra.
     */
    private static Uri findUri(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return intent.getData();
        }
        for (String key : extras.keySet()) {
            Parcelable value = extras.getParcelable(key);
            if (value instanceof Uri) {
                return (Uri) value;
            }
        }
        return intent.getData();
    }
}
