/*
 * Shows client certificates, server certificates and host mappings as three tabs. When started
 * with a data URI, it also imports a certificate file. With a typed URI, onCreate either sends it
 * to the list fragment chosen by an extra or lets the user choose from a dialog. Fragment imports
 * go through importWhenReady, which polls every 50 ms until the fragment reports ready. The
 * dialog's third choice copies the file into a cache folder, sets suffix and format from the MIME
 * type, and opens the password screen or the details screen.
 */
package com.torrorio.httpcanary.ui.certificate;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.common.util.IoUtils;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.db.SSLCertificate;
import com.torrorio.httpcanary.utils.Logger;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.torrorio.httpcanary.widget.UiUtils;
import com.httpcanary.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CertificateManagerActivity extends BaseActivity {
    /**
     * Masked character table; every string here is a slice with its own key, read through decode.
     */
    private static short[] encoded = {11342, 11329, 11332, 11336, 11331, 11353, 10316, 10330, 10317, 10313, 10330,
            10317, -7441, -7447, -7426, -7432, -7425, -5775, -5805, -5796, -5870, -5796, -5795, -5818, -5870, -5807,
            -5805, -5807, -5798, -5801, -5870, -5807, -5801, -5824, -5818, -5870, -5804, -5797, -5794, -5801, -5860,
            -1678, -1693, -1693, -1665, -1670, -1680, -1678, -1689, -1670, -1668, -1667, -1732, -1685, -1730, -1685,
            -1754, -1757, -1750, -1730, -1690, -1696, -1674, -1695, -1730, -1680, -1674, -1695, -1689, -8723, -8708,
            -8708, -8736, -8731, -8721, -8723, -8712, -8731, -8733, -8734, -8797, -8716, -8799, -8708, -8729, -8721,
            -8705, -8771, -8770, -41, -58, -58, -38, -33, -43, -41, -62, -33, -39, -40, -103, -39, -43, -62, -45, -62,
            -101, -59, -62, -60, -45, -41, -37, -4707, -4724, -4724, -4720, -4715, -4705, -4707, -4728, -4715, -4717,
            -4718, -4653, -4732, -4655, -4732, -4663, -4660, -4667, -4655, -4721, -4711, -4722, -4726, -4711, -4722,
            -4655, -4705, -4711, -4722, -4728, -1339, -1324, -1324, -1336, -1331, -1337, -1339, -1328, -1331, -1333,
            -1334, -1397, -1316, -1399, -1324, -1343, -1335, -1399, -1342, -1331, -1336, -1343, -3307, -3324, -3324,
            -3304, -3299, -3305, -3307, -3328, -3299, -3301, -3302, -3237, -3316, -3239, -3316, -3263, -3260, -3251,
            -3239, -3305, -3307, -3239, -3305, -3311, -3322, -3328, -8079, -8096, -8096, -8068, -8071, -8077, -8079,
            -8092, -8071, -8065, -8066, -8129, -8096, -8069, -8071, -8088, -8131, -8077, -8075, -8094, -8092, -2608,
            -2659, -2676, -2678, -9997, -10014, -10012, -3088, -3139, -3141, -3156, -9508, -9510, -9523, -9835, -9781,
            -9762, -9770, -952, -931, -939, -953, -933, -931, -950, -948, -6078, -6130, -6137, -6113, -6703, -6696,
            -6720, -593, -527, -592, -589, -8054, -8047, -8039, -8055, -7957, -7960, -6239, -6233, -6224, -6218, -6229,
            -6236, -6229, -6239, -6237, -6218, -6233, -9672, -9666, -9687, -9681, -9678, -9667, -9678, -9672, -9670,
            -9681, -9666, -4583, -4574, -4563, -4562, -4576, -4567, -4500, -4552, -4573, -4500, -4546, -4567, -4545,
            -4573, -4576, -4550, -4567, -4500, -4575, -4571, -4575, -4567, -4500, -4552, -4555, -4548, -4567, -4510,
            -8817, -8787, -8798, -8724, -8798, -8797, -8776, -8724, -8797, -8772, -8791, -8798, -8724, -8785, -8791,
            -8770, -8776, -8714, -8724};
    /**
     * Boolean extras checked in order in onCreate, so if both are true the client tab is used.
     */
    public static final String EXTRA_SHOW_FIRST_TAB = decode(0, 6, 11309);
    public static final String EXTRA_SHOW_SECOND_TAB = decode(6, 12, 10303);

    private ViewPager viewPager;
    private ClientCertificateListFragment clientListFragment;
    private ServerCertificateListFragment serverListFragment;

    // Decodes an XOR-masked string from the table.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }

    /**
     * Reschedules itself through importDeferred every 50 ms on the pager until isReady returns
     * true, then hands the URI to openParser.
     */
    private void importWhenReady(CertificateListFragment listFragment, String mimeType, Uri uri) {
        if (listFragment.isReady()) {
            listFragment.openParser(mimeType, uri);
            return;
        }
        // The fragment is not ready yet; try again shortly.
        viewPager.postDelayed(() -> importDeferred(listFragment, mimeType, uri), 50);
    }
    /**
     * Called from the delayed runnable; re-entering importWhenReady checks readiness again on each
     * try.
     */
    private void importDeferred(CertificateListFragment listFragment, String mimeType, Uri uri) {
        importWhenReady(listFragment, mimeType, uri);
    }
    /**
     * which is the index of the dialog item: 0 is client, 1 is server, 2 is a direct import. Any
     * other value only dismisses the dialog.
     */
    private void handleImportChoice(String mimeType, Uri uri, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == 0) {
            importWhenReady(clientListFragment, mimeType, uri);
            return;
        }
        if (which == 1) {
            importWhenReady(serverListFragment, mimeType, uri);
            return;
        }
        if (which == 2) {
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = getContentResolver().openInputStream(uri);
                // openInputStream may return null. That case is turned into an IOException so it
                // goes to the same log and toast as other failures.
                if (is == null) throw new IOException(decode(305, 324, -8756) + uri);
                File distDir = new File(getExternalCacheDir(), decode(12, 17, -7540));
                // A failed mkdirs counts as an error only while the folder is still missing.
                if (!distDir.exists() && !distDir.mkdirs()) {
                    throw new IOException(decode(17, 41, -5838));
                }
                SSLCertificate certificate = new SSLCertificate();
                boolean needsPassword = false;
                String suffix = null;
                // Five MIME branches. The first two need a password; the last one accepts any of
                // three MIME types and gives them one shared suffix and format.
                if (mimeType.equals(decode(69, 89, -8820))) {
                    suffix = decode(245, 249, -639);
                    certificate.setFormat(decode(249, 255, -7974));
                    needsPassword = true;
                } else if (mimeType.equals(decode(89, 113, -74))) {
                    suffix = decode(238, 242, -6036);
                    certificate.setFormat(decode(242, 245, -6765));
                    needsPassword = true;
                } else if (mimeType.equals(decode(143, 165, -1372))) {
                    suffix = decode(226, 230, -9797);
                    certificate.setFormat(decode(230, 238, -1000));
                } else if (mimeType.equals(decode(191, 212, -8176))) {
                    suffix = decode(219, 223, -3106);
                    certificate.setFormat(decode(223, 226, -9569));
                } else if (mimeType.equals(decode(41, 69, -1773))
                        || mimeType.equals(decode(113, 143, -4612))
                        || mimeType.equals(decode(165, 191, -3212))) {
                    suffix = decode(212, 216, -2562);
                    certificate.setFormat(decode(216, 219, -10064));
                }
                // An unmatched MIME type fails here, before any output file is opened.
                if (suffix == null) {
                    throw new IOException(decode(277, 305, -4532));
                }
                // The file name is the current time in milliseconds plus the suffix, so imports in
                // different milliseconds get different files.
                File distFile = new File(distDir, System.currentTimeMillis() + suffix);
                fos = new FileOutputStream(distFile);
                IoUtils.copy(is, fos);
                certificate.setPath(distFile.getPath());
                Intent intent;
                // Password-protected formats go to the password screen first. The others go
                // straight to details, each under its own extra key.
                if (needsPassword) {
                    intent = new Intent(this, CertificatePasswordInputActivity.class);
                    intent.putExtra(decode(255, 266, -6206), certificate);
                } else {
                    intent = new Intent(this, CertificateDetailsActivity.class);
                    intent.putExtra(decode(266, 277, -9637), certificate);
                }
                startActivity(intent);
            } catch (IOException ex) {
                Logger.logError(ex);
                ToastUtils.showToast(viewPager, R.string.str0082);
            } finally {
                IoUtils.closeQuietly(is);
                IoUtils.closeQuietly(fos);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout0025);

        viewPager = findViewById(R.id.id007b);
        TabLayout tabLayout = findViewById(R.id.id007e);
        tabLayout.setupWithViewPager(viewPager);

        clientListFragment = new ClientCertificateListFragment();
        serverListFragment = new ServerCertificateListFragment();
        FragmentManager manager = getSupportFragmentManager();
        // After recreation the pager shows the fragments the manager restored, so hold those.
        for (Fragment restored : manager.getFragments()) {
            if (restored.getClass() == ClientCertificateListFragment.class) {
                clientListFragment = (ClientCertificateListFragment) restored;
            } else if (restored.getClass() == ServerCertificateListFragment.class) {
                serverListFragment = (ServerCertificateListFragment) restored;
            }
        }
        // A limit of 2 keeps all three pages alive, so a list fragment awaiting an import is not
        // torn down when off screen.
        viewPager.setOffscreenPageLimit(2);
        // FragmentPagerAdapter calls getItem only for positions the manager does not already hold,
        // so the new host-mapping fragment is used only when none was restored.
        viewPager.setAdapter(new CertificatePagerAdapter(manager,
                new Fragment[] {
                        clientListFragment, serverListFragment, new SslHostMappingFragment()
                }));

        Uri uri = getIntent().getData();
        if (uri == null) return;
        // resolveType returns the intent's explicit type or asks the content resolver; with no
        // type, nothing is imported.
        String type = getIntent().resolveType(this);
        if (TextUtils.isEmpty(type)) return;

        CertificateListFragment listFragment;
        if (getIntent().getBooleanExtra(EXTRA_SHOW_FIRST_TAB, false)) {
            listFragment = clientListFragment;
        } else if (getIntent().getBooleanExtra(EXTRA_SHOW_SECOND_TAB, false)) {
            listFragment = serverListFragment;
        } else {
            // With neither tab extra set, the user chooses the destination, and the chosen index
            // goes to handleImportChoice.
            new ListeningDialogBuilder(this)
                    .setTitle(R.string.str0070)
                    .setItems(R.array.array0008, (di, i) -> handleImportChoice(type, uri, di, i))
                    .show();
            return;
        }
        importWhenReady(listFragment, type, uri);
    }

    /**
     * Serves a fixed fragment array. Titles come from a string array indexed the same way, so it
     * needs at least as many entries as there are fragments.
     */
    private final class CertificatePagerAdapter extends FragmentPagerAdapter {
        private Fragment[] fragments;
        private String[] titles;

        private CertificatePagerAdapter(FragmentManager fm, Fragment[] fragments) {
            super(fm);
            this.fragments = fragments;
            titles = getResources().getStringArray(R.array.array000a);
        }

        @Override
        public final Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public final int getCount() {
            return fragments.length;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Icons are turned on before super lets the menu open.
        UiUtils.showMenuIcons(menu);
        return super.onMenuOpened(featureId, menu);
    }
}
