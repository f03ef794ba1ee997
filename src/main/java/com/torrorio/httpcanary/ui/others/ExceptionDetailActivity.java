/*
 * Shows one captured network exception passed in the launching intent: its address as the title,
 * its raw message (a long press copies it), and a heading and explanation chosen by its type. For
 * self-signed certificate failures whose address lacks one decoded character, an options item
 * offers to export the server certificate. Confirming starts a background fetch whose callback
 * moves back to the UI thread to either show an error or open the certificate manager on the saved
 * file. onCreate must store netException before the menu is built, because onCreateOptionsMenu and
 * exportCertificate both read it.
 */
package com.torrorio.httpcanary.ui.others;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.base.ProgressDialog;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.cert.CertificateExporter;
import com.torrorio.httpcanary.model.CaptureStopEvent;
import com.torrorio.httpcanary.model.NetException;
import com.torrorio.httpcanary.ui.certificate.CertificateManagerActivity;
import com.torrorio.httpcanary.utils.ClipboardUtils;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.torrorio.httpcanary.base.BaseActivity;
import com.httpcanary.pro.R;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

/**
 * 异常会话详情页
 */
public class ExceptionDetailActivity extends BaseActivity {

    /**
     * Character table for decode: entries 0–8 hold the intent extra key, and entry 9 holds the
     * single character looked for in the address when building the menu.
     */
    private static short[] encoded = new short[]{
            3781, 3800, 3779, 3781, 3792, 3796, 3785, 3791, 3790,
            13156
    };

    /**
     * Key under which callers must put the parcelable NetException; onCreate finishes the activity
     * when this extra is absent.
     */
    public static final String EXTRA_EXCEPTION = decode(0, 9, 3744);

    /**
     * Set only after onCreate has checked the intent; it stays null when the activity finishes
     * early, which makes onCreateOptionsMenu return false.
     */
    private NetException netException = null;
    /**
     * Created on the first export and reused for later ones, so repeated exports share one dialog.
     */
    ProgressDialog progressDialog;

    // Decodes a string from the table: entries [start, end) XORed with key
    private static String decode(int start, int end, int key) {
        // Each output char is one table entry XORed with key, so the string has end - start chars;
        // end is exclusive.
        char[] cArr = new char[(end - start)];
        for (int i = 0; i < end - start; i++) {
            cArr[i] = (char) (encoded[start + i] ^ key);
        }
        return new String(cArr);
    }

    /**
     * The signature matches a dialog click listener, and both arguments are ignored. It shows the
     * progress dialog, then asks the app-wide exporter for the certificate at the exception's
     * address.
     */
    private void exportCertificate(DialogInterface dialogInterface, int i) {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
        }
        this.progressDialog.show();
        String address = this.netException.address;
        // Each callback posts its work through runOnUiThread before it touches the dialog or
        // views.
        App.getInstance().certificateExporter.fetchCertificates(address, new CertificateExporter.ExportCallback() {

            // Separate table for this callback: entries 0–8 form the suffix appended to the
            // package name as the FileProvider authority, and entries 9–14 form the boolean extra
            // key sent to the certificate manager.
            private short[] encoded = new short[]{
                    -1194, -1272, -1270, -1257, -1266, -1263, -1252,
                    -1251, -1270,
                    -4278, -4283, -4288, -4276, -4281, -4259
            };

            // Decodes a string from this callback's table: entries [start, end) XORed with key
            private String decode(int start, int end, int key) {
                char[] cArr = new char[(end - start)];
                for (int i = 0; i < end - start; i++) {
                    cArr[i] = (char) (encoded[start + i] ^ key);
                }
                return new String(cArr);
            }

            @Override
            public final void onError() {
                runOnUiThread(() -> showExportFailed());
            }

            @Override
            public final void onSuccess(final String certificatePath) {
                runOnUiThread(() -> openCertificate(certificatePath));
            }

            // Dismisses the dialog that exportCertificate showed, then reports the failure on the
            // content view.
            private void showExportFailed() {
                progressDialog.dismiss();
                ToastUtils.showError(getWindow().findViewById(android.R.id.content), R.string.str0119);
            }

            private void openCertificate(String certificatePath) {
                progressDialog.dismiss();
                Intent intent = new Intent(ExceptionDetailActivity.this, CertificateManagerActivity.class);
                // The authority is the package name plus the decoded suffix, and it must match a
                // FileProvider declared by the app, or getUriForFile throws.
                intent.setData(FileProvider.getUriForFile(ExceptionDetailActivity.this, ExceptionDetailActivity.this.getPackageName() + decode(0, 9, -1160), new File(certificatePath)));
                intent.putExtra(decode(9, 15, -4311), true);
                startActivity(intent);
            }
        });
    }

    /**
     * Returns true so the long press is consumed. The view argument is unused, and textView only
     * anchors the toast.
     */
    private static boolean onMessageLongClick(NetException netException, TextView textView, View view) {
        ClipboardUtils.copyToClipboard(netException.exception.getMessage());
        ToastUtils.show(textView, R.string.str00c2);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra and a NetException without an underlying exception both close the page,
        // because the message shown below comes from exception.exception.
        final NetException exception = getIntent().getParcelableExtra(EXTRA_EXCEPTION);
        if (exception == null || exception.exception == null) {
            finish();
            return;
        }
        this.netException = exception;
        setContentView(R.layout.layout0036);
        setTitle(exception.address);
        final TextView textView = findViewById(R.id.id00c3);
        textView.setText(exception.exception.getMessage());
        textView.setOnLongClickListener(view -> onMessageLongClick(exception, textView, view));
        TextView titleView = findViewById(R.id.id00c2);
        int title;
        // Maps the exception type to a heading, with a generic string for any other type. The
        // description switch below uses the same cases, so a new type must be added to both.
        switch (exception.getType()) {
            case NetException.TYPE_SSL_CERTIFICATE_PINNING:
                title = R.string.str0111;
                break;
            case NetException.TYPE_SSL_CERTIFICATE_SELF_SIGNED:
                title = R.string.str0112;
                break;
            case NetException.TYPE_SSL_CERTIFICATE_UNKNOWN_CA:
                title = R.string.str0113;
                break;
            case NetException.TYPE_SSL_RENEGOTIATION:
                title = R.string.str0116;
                break;
            case NetException.TYPE_SSL_FIREFOX:
                title = R.string.str0115;
                break;
            case NetException.TYPE_SSL_CERTIFICATE_UNTRUSTED:
                title = R.string.str0114;
                break;
            default:
                title = R.string.str0117;
                break;
        }
        titleView.setText(getString(title));
        TextView descriptionView = findViewById(R.id.id00c4);
        int desc;
        switch (exception.getType()) {
            case NetException.TYPE_SSL_CERTIFICATE_PINNING:
                desc = R.string.str011c;
                break;
            case NetException.TYPE_SSL_CERTIFICATE_SELF_SIGNED:
                desc = R.string.str011d;
                break;
            case NetException.TYPE_SSL_CERTIFICATE_UNKNOWN_CA:
                desc = R.string.str011e;
                break;
            case NetException.TYPE_SSL_RENEGOTIATION:
                desc = R.string.str0121;
                break;
            case NetException.TYPE_SSL_FIREFOX:
                desc = R.string.str0120;
                break;
            case NetException.TYPE_SSL_CERTIFICATE_UNTRUSTED:
                desc = R.string.str011f;
                break;
            default:
                desc = R.string.str0122;
                break;
        }
        descriptionView.setText(getString(desc));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu when onCreate finished early without an exception.
        if (this.netException == null) {
            return false;
        }
        getMenuInflater().inflate(R.menu.menu0002, menu);
        MenuItem item = menu.findItem(R.id.id017c);
        // The export item stays visible only when the address is non-null, lacks the decoded
        // character, and the type is self-signed certificate.
        if (this.netException.address == null
                || this.netException.address.contains(decode(9, 10, 13150))
                || this.netException.getType() != NetException.TYPE_SSL_CERTIFICATE_SELF_SIGNED) {
            item.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.id017c) {
            // The export runs from the negative button; the positive button only closes the
            // dialog.
            new ListeningDialogBuilder(this)
                    .setMessage(R.string.str0118)
                    .setNegativeButton(R.string.str00de, (dialog, which) -> exportCertificate(dialog, which))
                    .setPositiveButton(R.string.str00d1, null)
                    .show();
            // Capture is stopped as soon as the dialog appears, before the user picks either
            // button.
            EventBus.getDefault().post(new CaptureStopEvent());
        }
        return super.onOptionsItemSelected(item);
    }
}
