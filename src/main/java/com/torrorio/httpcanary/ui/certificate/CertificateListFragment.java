/*
 * Shows the stored SSL certificates in a list and lets the user import, enable, disable, re-host
 * and delete them. A subclass supplies loadData, which hands its result to showCertificates.
 * Importing goes through three steps: a document picker (request code 1) returns a URI, openParser
 * sends it to a parser activity chosen by MIME type (request code 3), and the parsed certificate
 * comes back to addCertificate. Every change is written through the shared SSLCertificateDao and
 * shown through the shared adapter. A CaptureStopEvent is posted on the EventBus whenever an
 * enabled certificate, or the set of certificates, changes.
 */
package com.torrorio.httpcanary.ui.certificate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorio.common.util.BaseItemAdapter;
import com.torrorio.common.util.DateUtils;
import com.torrorio.common.util.FileUtils;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.base.BaseFragment;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.db.SSLCertificate;
import com.torrorio.httpcanary.db.SSLCertificateDao;
import com.torrorio.httpcanary.model.CaptureStopEvent;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.httpcanary.pro.R;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.List;

public abstract class CertificateListFragment extends BaseFragment implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    private static short[] DATA = {7308, 7325, 7325, 7297, 7300, 7310, 7308, 7321, 7300, 7298, 7299, 7362, 7317, 7360,
            7325, 7302, 7310, 7326, 7388, 7391, 3149, 3164, 3164, 3136, 3141, 3151, 3149, 3160, 3141, 3139, 3138, 3075,
            3139, 3151, 3160, 3145, 3160, 3073, 3167, 3160, 3166, 3145, 3149, 3137, 979, 962, 962, 990, 987, 977, 979,
            966, 987, 989, 988, 925, 970, 927, 962, 983, 991, 927, 980, 987, 990, 983, 7662, 7679, 7679, 7651, 7654,
            7660, 7662, 7675, 7654, 7648, 7649, 7584, 7671, 7586, 7671, 7610, 7615, 7606, 7586, 7674, 7676, 7658, 7677,
            7586, 7660, 7658, 7677, 7675, 11022, 11039, 11039, 11011, 11014, 11020, 11022, 11035, 11014, 11008, 11009,
            11072, 11039, 11012, 11014, 11031, 11074, 11020, 11018, 11037, 11035, 5993, 6008, 6008, 5988, 5985, 5995,
            5993, 6012, 5985, 5991, 5990, 5927, 6000, 5925, 6000, 5949, 5944, 5937, 5925, 5995, 5993, 5925, 5995, 5997,
            6010, 6012, 1512, 1529, 1529, 1509, 1504, 1514, 1512, 1533, 1504, 1510, 1511, 1446, 1521, 1444, 1521, 1468,
            1465, 1456, 1444, 1530, 1516, 1531, 1535, 1516, 1531, 1444, 1514, 1516, 1531, 1533, -9063, -9057, -9080,
            -9074, -9069, -9060, -9069, -9063, -9061, -9074, -9057, -25716, -25718, -25699, -25701, -25722, -25719,
            -25722, -25716, -25714, -25701, -25718, -10107, -10109, -10092, -10094, -10097, -10112, -10097, -10107,
            -10105, -10094, -10109, -9173, -9171, -9158, -9156, -9183, -9170, -9183, -9173, -9175, -9156, -9171, -80,
            -73, -84, -9991, -9986, -10011, -4187, -4190, -4167, -3040, -3033, -3012, -3077, -3076, -3097, -4144, -4129,
            -4139, -4157, -4130, -4136, -4139, -4193, -4136, -4129, -4155, -4140, -4129, -4155, -4193, -4144, -4142,
            -4155, -4136, -4130, -4129, -4193, -4106, -4108, -4123, -4114, -4110, -4098, -4097, -4123, -4108, -4097,
            -4123, -8819, -8824, -8819, -2555, -2550, -2560, -2538, -2549, -2547, -2560, -2486, -2547, -2550, -2544,
            -2559, -2550, -2544, -2486, -2559, -2532, -2544, -2538, -2555, -2486, -2519, -2515, -2519, -2527, -2501,
            -2512, -2499, -2508, -2527, -2505, -7709, -7700, -7706, -7696, -7699, -7701, -7706, -7764, -7701, -7700,
            -7690, -7705, -7700, -7690, -7764, -7711, -7709, -7690, -7705, -7707, -7699, -7696, -7685, -7764, -7731,
            -7726, -7737, -7732, -7741, -7744, -7730, -7737};
    /**
     * The seven MIME constants are decoded once, at class initialisation. They rely on DATA being
     * declared above them, because static fields are initialised in textual order.
     */
    static final String MIME_PKCS12 = decode(0, 20, 7405);
    static final String MIME_BKS = decode(20, 44, 3116);
    static final String MIME_PEM = decode(44, 66, 946);
    static final String MIME_CRT = decode(66, 94, 7567);
    static final String MIME_CER = decode(94, 115, 11119);
    static final String MIME_CRT_ALT = decode(115, 141, 5896);
    static final String MIME_CRT_EXTRA = decode(141, 171, 1417);

    private CertificateAdapter certificateAdapter;
    private View loadingView;
    private SSLCertificateDao certificateDao;

    // Each character of the range [start, end) in DATA is XOR-ed with key.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (DATA[start + index] ^ key);
        }
        return new String(chars);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout007c, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = view.findViewById(R.id.id028a);
        certificateAdapter = new CertificateAdapter(view.getContext());
        // The empty view takes the list's place whenever the adapter holds no items, including
        // before loadData has delivered anything.
        listView.setEmptyView(view.findViewById(R.id.id0287));
        listView.setAdapter(certificateAdapter);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);

        enableOptionsMenu();

        loadingView = view.findViewById(R.id.id028b);
        // loadData runs before certificateDao is assigned on the next line, so isReady stays false
        // until then, and a subclass loading synchronously cannot rely on the DAO here.
        loadData();
        certificateDao = App.getInstance().daoSession.getSSLCertificateDao();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty results are dropped for all three request codes.
        if (resultCode != Activity.RESULT_OK || data == null)
            return;
        switch (requestCode) {
            case 1: {
                Uri uri = data.getData();
                if (uri != null) {
                    // Only the read and write grant bits from the returned intent are kept. Taking
                    // a persistable grant throws SecurityException when the provider offers none;
                    // that is swallowed so parsing still goes ahead.
                    int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        activity.getContentResolver().takePersistableUriPermission(uri, flags);
                    } catch (SecurityException e) {
                        // ignore
                    }
                    // resolveType may return null, which openParser reports with a toast instead
                    // of opening a parser.
                    openParser(data.resolveType(activity), uri);
                }
                break;
            }
            case 2: {
                // The certificate comes back from the host editor, request code 2. It is matched
                // by id, and only its host is copied onto the list's own instance, so the adapter
                // row and the stored row both show the change.
                SSLCertificate certificate = data.getParcelableExtra(decode(204, 215, -9144));
                if (certificate != null) {
                    for (SSLCertificate sslCertificate : certificateAdapter.getItems()) {
                        if (sslCertificate.getId().equals(certificate.getId())) {
                            sslCertificate.setHost(certificate.getHost());
                            certificateDao.insertOrReplace(sslCertificate);
                            certificateAdapter.notifyDataSetChanged();
                            // Capture is stopped only when the edited certificate is currently
                            // enabled.
                            if (sslCertificate.getStatus() == SSLCertificate.STATUS_ENABLED)
                                EventBus.getDefault().post(new CaptureStopEvent());
                            break;
                        }
                    }
                }
                break;
            }
            case 3: {
                SSLCertificate certificate = data.getParcelableExtra(decode(193, 204, -10010));
                if (certificate != null)
                    addCertificate(certificate);
                break;
            }
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu0001, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.id017b) {
            // Starts the file picker under request code 1. A broad type is set on the intent, and
            // the seven accepted MIME constants are passed as an array extra to narrow it.
            Intent intent = new Intent(decode(230, 263, -4175));
            intent.setType(decode(263, 266, -8793));
            String[] mimeTypes = {MIME_PKCS12, MIME_BKS, MIME_CER, MIME_CRT_ALT,
                    MIME_CRT, MIME_CRT_EXTRA, MIME_PEM};
            intent.putExtra(decode(266, 297, -2460), mimeTypes);
            intent.addCategory(decode(297, 329, -7806));
            startActivityForResult(intent, 1);
        }
        // super is called for every item, including the import item.
        return super.onOptionsItemSelected(item);
    }

    protected void addCertificate(SSLCertificate certificate) {
        // insert returns the new row id, which is stored back on the object so later
        // insertOrReplace and delete calls hit the same row.
        certificate.setId(certificateDao.insert(certificate));
        // Index 0 puts the new certificate at the top of the list.
        certificateAdapter.insertItem(certificate, 0);
        certificateAdapter.notifyDataSetChanged();
        // Every added certificate stops capture, whatever its status.
        EventBus.getDefault().post(new CaptureStopEvent());
    }

    /** Loads this list's certificates and hands them to showCertificates. */
    protected abstract void loadData();

    /** True once the view is set up, so openParser can report back to it. */
    final boolean isReady() {
        // certificateDao is assigned as the last step of onViewCreated, so this is false before
        // the view exists and true afterwards.
        return certificateDao != null;
    }

    public final void openParser(String mimeType, Uri uri) {
        if (mimeType == null) {
            // The toast uses loadingView as its anchor, so this call needs the view to have been
            // created.
            ToastUtils.show(this.loadingView, R.string.str00a8);
            return;
        }
        Intent intent;
        // Each recognised type starts its own parser activity with the URI as an extra. All of
        // them use request code 3, so their results all go to addCertificate.
        if (mimeType.equals(MIME_PKCS12)) {
            intent = new Intent(activity, Pkcs12CertificateParserActivity.class);
            intent.putExtra(decode(227, 230, -3186), uri);
            startActivityForResult(intent, 3);
        } else if (mimeType.equals(MIME_BKS)) {
            intent = new Intent(activity, BksCertificateParserActivity.class);
            intent.putExtra(decode(224, 227, -2987), uri);
            startActivityForResult(intent, 3);
        } else if (mimeType.equals(MIME_CRT) || mimeType.equals(MIME_CRT_ALT)
                || mimeType.equals(MIME_CRT_EXTRA)) {
            intent = new Intent(activity, CrtCertificateParserActivity.class);
            intent.putExtra(decode(215, 218, -59), uri);
            startActivityForResult(intent, 3);
        } else if (mimeType.equals(MIME_CER)) {
            intent = new Intent(activity, CerCertificateParserActivity.class);
            intent.putExtra(decode(218, 221, -10100), uri);
            startActivityForResult(intent, 3);
        } else if (mimeType.equals(MIME_PEM)) {
            intent = new Intent(activity, PemCertificateParserActivity.class);
            intent.putExtra(decode(221, 224, -4144), uri);
            // A MIME type that matches none of the constants starts nothing and shows no message.
            startActivityForResult(intent, 3);
        }
    }

    protected final void showCertificates(List<SSLCertificate> certificates) {
        // Hides the loading indicator once data arrives, even if the list is empty, in which case
        // the empty view shows instead.
        this.loadingView.setVisibility(View.INVISIBLE);
        this.certificateAdapter.setItems(certificates);
        this.certificateAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(activity, CertificateDetailsActivity.class);
        // Opens the details screen with the tapped certificate as an extra. It is started without
        // a request code, so nothing comes back to this fragment.
        intent.putExtra(decode(182, 193, -25617), certificateAdapter.getItem(position));
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        SSLCertificate certificate = certificateAdapter.getItem(position);
        // The status is read before the dialog opens, and the click lambda compares against this
        // snapshot.
        int status = certificate.getStatus();
        new ListeningDialogBuilder(activity)
                .setTitle(R.string.str0070)
                .setItems(R.array.array0009, (dialog, which) -> {
                    dialog.dismiss();
                    // The chosen list index is compared directly with the stored status value.
                    // Picking the first or second option when it already matches that value does
                    // nothing. Options 2 and 3 always go ahead.
                    if (which == status && which <= 1)
                        return;
                    if (which == 0) {
                        certificate.setStatus(SSLCertificate.STATUS_ENABLED);
                        // insertOrReplace writes the changed status to the existing row, because
                        // the certificate already carries its id.
                        certificateDao.insertOrReplace(certificate);
                        EventBus.getDefault().post(new CaptureStopEvent());
                        certificateAdapter.notifyDataSetChanged();
                    } else if (which == 1) {
                        certificate.setStatus(SSLCertificate.STATUS_DISABLED);
                        certificateDao.insertOrReplace(certificate);
                        EventBus.getDefault().post(new CaptureStopEvent());
                        certificateAdapter.notifyDataSetChanged();
                    } else if (which == 2) {
                        // Opens the host editor under request code 2. Its result is merged back in
                        // onActivityResult.
                        Intent data = new Intent(activity, CertificateHostInputActivity.class);
                        data.putExtra(decode(171, 182, -8966), certificate);
                        startActivityForResult(data, 2);
                    } else if (which == 3) {
                        // Deletion needs a second confirmation; the negative button has no
                        // listener and only closes the dialog.
                        new ListeningDialogBuilder(activity)
                                .setMessage(R.string.str0071)
                                .setPositiveButton(R.string.str00d6, (dialog1, which1) -> {
                                    dialog1.dismiss();
                                    deleteCertificate(certificate);
                                })
                                .setNegativeButton(R.string.str00d1, null)
                                .show();
                    }
                })
                .show();
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    protected void deleteCertificate(SSLCertificate certificate) {
        // Capture is stopped before the row is removed, and only if the certificate was enabled.
        if (certificate.getStatus() == SSLCertificate.STATUS_ENABLED)
            EventBus.getDefault().post(new CaptureStopEvent());
        certificateDao.delete(certificate);
        // Also removes the certificate's file from storage, using the path recorded on the entity.
        FileUtils.deletePath(new File(certificate.getPath()).getAbsolutePath());
        certificateAdapter.removeItem(certificate);
        certificateAdapter.notifyDataSetChanged();
    }

    /**
     * Builds one row per certificate showing its host, public or private type, end date and a
     * coloured status.
     */
    private static final class CertificateAdapter extends BaseItemAdapter<SSLCertificate> {

        private static short[] ITEM_DATA = {-6054, -6054, -6054, -6054, -6130, -6034, -6034, -6130, -6073, -6073,
                -6140, -6025, -6140, -6037, -6037, -6119, -6066, -6066, -6119, -6064, -6064, -6131, -6032, -6032,
                -6032, -6140, -6023, -6140};

        // Each character of the range [start, end) in ITEM_DATA is XOR-ed with key.
        private static String decodeItem(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int index = 0; index < end - start; index++) {
                chars[index] = (char) (ITEM_DATA[start + index] ^ key);
            }
            return new String(chars);
        }

        private CertificateAdapter(Context context) {
            super(context);
        }

        @Override
        protected final int getLayoutId(int position) {
            return R.layout.layout008c;
        }

        @Override
        protected final void bindView(View view, SSLCertificate obj, int position) {
            SSLCertificate certificate = obj;

            ((TextView) findView(view, R.id.id0289)).setText(certificate.getHost());
            ((TextView) findView(view, R.id.id028d)).setText(context.getString(certificate.getType()
                    == SSLCertificate.TYPE_PUBLIC ? R.string.str009d : R.string.str009c));
            ((TextView) findView(view, R.id.id0288)).setText(context.getString(R.string.str0098,
                    DateUtils.formatMillis(decodeItem(0, 28, -6109), certificate.getEndDate())));
            // A certificate whose end date has passed is marked expired only in memory here; the
            // DAO is not called. The change is still visible to the later long-press check,
            // because the adapter holds the same instance.
            if (certificate.getEndDate() <= System.currentTimeMillis())
                certificate.setStatus(SSLCertificate.STATUS_EXPIRED);
            TextView statusView = findView(view, R.id.id028c);
            if (certificate.getStatus() == SSLCertificate.STATUS_ENABLED) {
                statusView.setText(R.string.str009a);
                statusView.setTextColor(context.getResources().getColor(R.color.color0037));
            } else if (certificate.getStatus() == SSLCertificate.STATUS_DISABLED) {
                statusView.setText(R.string.str0099);
                statusView.setTextColor(context.getResources().getColor(R.color.color0036));
            } else if (certificate.getStatus() == SSLCertificate.STATUS_EXPIRED) {
                statusView.setText(R.string.str009b);
                statusView.setTextColor(context.getResources().getColor(R.color.color0038));
            }
        }
    }
}
