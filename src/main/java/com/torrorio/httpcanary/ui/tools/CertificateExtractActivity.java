/*
 * Fetches the certificates served for a domain through the app-wide certificate exporter, then
 * opens the certificate details screen for the saved result. A progress dialog is shown before the
 * fetch. It is dismissed on each outcome: the success callback, the error callback, or an
 * exception thrown synchronously by fetchCertificates. Both callbacks post their UI work with
 * runOnUiThread, so they can be invoked from any thread.
 */
package com.torrorio.httpcanary.ui.tools;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.cert.CertificateExporter;
import com.torrorio.httpcanary.db.SSLCertificate;
import com.torrorio.httpcanary.ui.certificate.CertificateDetailsActivity;
import com.torrorio.httpcanary.utils.PatternUtils;
import com.httpcanary.pro.R;

public class CertificateExtractActivity extends TextInputActivity {

    /**
     * Slice [0,3) is the certificate format and [3,14) the intent extra key.
     */
    private static short[] encoded = {-6141, -6139, -6126, -10141, -10139, -10126, -10124, -10135, -10138, -10135,
            -10141, -10143, -10124, -10139};

    // Decodes a string stored in the encoded table.
    private static String decodeString(int start, int end, int flag) {
        // Each char is the table entry XOR flag. For example, (0, 3, flag) yields a 3-char string
        // from entries 0 to 2.
        char[] output = new char[end - start];
        for (int i = 0; i < (end - start); i++) output[i] = (char) (encoded[start + i] ^ flag);
        return new String(output);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout005d);

        EditText input = findViewById(R.id.id02bf);
        bindInput(input);
    }

    @Override
    protected final boolean validateInput(String content) {
        // Only text accepted as a domain reaches submit and, through it, the exporter.
        return PatternUtils.matchesDomain(content);
    }

    @Override
    protected final void submit(String content) {
        showDialog();
        try {
            App.getInstance().certificateExporter
                    .fetchCertificates(content, new CertificateExporter.ExportCallback() {
                        @Override
                        public void onSuccess(String path) {
                            runOnUiThread(() -> showCertificate(path, content));
                        }

                        @Override
                        public void onError() {
                            runOnUiThread(() -> showExtractError());
                        }

                        // Builds the SSLCertificate from three sources: the decoded format, the
                        // path from the exporter, and the user's domain as host. putExtra accepts
                        // it only because it is Parcelable or Serializable.
                        private void showCertificate(String path, String host) {
                            dialog.dismiss();
                            SSLCertificate certificate = new SSLCertificate();
                            certificate.setFormat(decodeString(0, 3, -6080));
                            certificate.setPath(path);
                            certificate.setHost(host);
                            Intent intent = new Intent(CertificateExtractActivity.this, CertificateDetailsActivity.class);
                            intent.putExtra(decodeString(3, 14, -10240), certificate);
                            startActivity(intent);
                        }

                        // The error callback carries no detail, so the user only sees a fixed
                        // message.
                        private void showExtractError() {
                            dialog.dismiss();
                            ToastUtils.showToast(input, R.string.str0095);
                        }
                    });
        } catch (Exception e) {
            // A synchronous failure only clears the progress dialog and shows no message.
            dialog.dismiss();
        }
    }
}
