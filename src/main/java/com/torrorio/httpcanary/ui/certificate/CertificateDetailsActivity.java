/*
 * Shows the contents of a stored certificate or key file in a tabbed pager, and lets the user
 * share or copy that file. onCreate reads an SSLCertificate from the launching intent, then a
 * background task opens its file and either loads it as a keystore, gathering the certificates and
 * private keys under every alias, or reads it with a certificate factory. Each X.509 certificate
 * and private key becomes a BaseInfoFragment that carries that object in its arguments, and the
 * finished list is posted to the UI thread, where InfoPagerAdapter pages through it. Each fragment
 * turns its object into InfoRow entries that InfoRowAdapter shows as title, value and spacer rows.
 * A caught load error, or a load that produces no fragments, ends in a non-cancelable dialog that
 * closes the activity.
 */
package com.torrorio.httpcanary.ui.certificate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.base.PermissionFragment;
import com.torrorio.httpcanary.db.SSLCertificate;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.FormatUtils;
import com.torrorio.httpcanary.utils.Logger;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.common.util.BaseItemAdapter;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.FileUtils;
import com.torrorio.common.util.IoUtils;
import com.torrorio.common.util.DateUtils;
import com.httpcanary.pro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

public class CertificateDetailsActivity extends BaseActivity {
    /**
     * Backing table for the static decode below. Every call site passes fixed start, end and key
     * values, so inserting or removing an entry shifts every later range used in this class.
     */
    private static short[] encoded = {9, 15, 24, 30, 3, 12, 3, 9, 11, 30, 15, -6595, -6616, -6624, -6606, -6610, -6616, -6593,
            -6599, -1357, -1374, -1372, -2297, -2303, -2282, -8008, -8015, -8023, -5229, -5240, -5248, -5232, -5134,
            -5135, -3492, -3542, -3535, -3532, -3523, -898, -936, -945, -951, -940, -933, -940, -930, -932, -951, -936,
            -995, -940, -946, -995, -941, -952, -943, -943, -3743, -3740, -3727, -3740, -3823, -3820, -3839, -3820,
            -6080, -6075, -6064, -6075, -1992, -2003, -2011, -1993, -2005, -2003, -1990, -1988, -9780, -9767, -9775,
            -9789, -9769, -9767, -9787, -9020, -9003, -9005, -333, -331, -350, -3707, -3700, -3692, -9975, -9966, -9958,
            -9974, -9880, -9877, -7582, -7569, -7615, -7598, -7591, -7598, -7618, -7618, -1178, -1173, -1211, -1201,
            -1186, -1168, -1222, -1222, -1879, -1885, -1914, -1920, -1874, -1911, -1803, -1803, -4979, -4992, -4950,
            -4954, -4939, -4981, -4911, -4911, -1238, -1248, -1274, -1249, -1278, -1220, -1162, -1162, 18606, 18672,
            18674, 18671, 18678, 18665, 18660, 18661, 18674, 21532, 21523, 21529, 21519, 21522, 21524, 21529, 21587,
            21524, 21523, 21513, 21528, 21523, 21513, 21587, 21532, 21534, 21513, 21524, 21522, 21523, 21587, 21550,
            21560, 21555, 21561, 17056, 17061, 17056, 23395, 23404, 23398, 23408, 23405, 23403, 23398, 23340, 23403,
            23404, 23414, 23399, 23404, 23414, 23340, 23399, 23418, 23414, 23408, 23395, 23340, 23377, 23382, 23376,
            23367, 23363, 23375};
    /**
     * Intent extra key under which callers must put the SSLCertificate parcelable that onCreate
     * reads back.
     */
    public static final String EXTRA_CERTIFICATE = decode(0,11,106);

    /**
     * viewPager also serves as the anchor view for every toast shown from the menu actions.
     */
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Set only when the intent carried a certificate; the share and save menu actions read its
     * path, host and format.
     */
    private SSLCertificate certificate;

    // Rebuilds a string from a slice of the encoded table, XOR-ed with the given key.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            // Each char is the table entry XOR key, cut to 16 bits; end is exclusive, so decode(0,
            // 11, k) yields 11 chars from entries 0 to 10.
            chars[i] = (char) (encoded[start + i] ^ key);
        }
        return new String(chars);
    }

    /**
     * Button handler for the load-error dialog. Because that dialog is built non-cancelable, this
     * button is the only way to close it, and it also finishes the activity.
     */
    private void onDialogDismissed(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SSLCertificate certificate = getIntent()
            .getParcelableExtra(CertificateDetailsActivity.EXTRA_CERTIFICATE);
        // Without an extra, the activity ends before setContentView, so no view field is ever
        // assigned.
        if (certificate == null) {
            finish();
            return;
        }
        this.certificate = certificate;

        setContentView(R.layout.layout0022);

        viewPager = findViewById(R.id.id0077);
        tabLayout = findViewById(R.id.id0079);
        // The tabs are linked to the pager before any adapter exists; they fill in when showTabs
        // attaches InfoPagerAdapter later.
        tabLayout.setupWithViewPager(viewPager);

        // File reading and parsing run off the main thread; every UI change that follows is posted
        // back through runOnUiThread.
        BackgroundExecutor.execute(() -> loadCertificate(certificate));
    }

    /**
     * Opens the stored file and hands it to parseStream with the saved password. Every checked
     * failure from opening, loading or parsing is logged and turned into the error dialog.
     */
    private void loadCertificate(SSLCertificate cert) {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(cert.getPath());
            // A null stored password stays null; KeyStore.load accepts a null password.
            final char[] password = cert.getPassword() == null ? null : cert.getPassword().toCharArray();
            parseStream(cert.getFormat(), stream, password);
        }
        catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException |
                UnrecoverableKeyException e) {
            Logger.logError(e);
            // This runs on the background thread, so the dialog has to be posted to the UI thread.
            runOnUiThread(this::showLoadError);
        }
        finally {
            // Runs after both success and failure; stream is still null when the FileInputStream
            // constructor itself threw.
            IoUtils.closeQuietly(stream);
        }
    }

    /**
     * Picks a parser by the stored format string. Two format names are handed straight to
     * KeyStore.getInstance, and three others go to a CertificateFactory. A format that matches
     * neither branch returns without posting anything.
     */
    private void parseStream(String format, InputStream stream, char[] password) throws IOException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        if (format.equals(decode(28,34,-5181)) || format.equals(decode(25,28,-7942))) {
            KeyStore keyStore = KeyStore.getInstance(format);
            keyStore.load(stream, password);

            Enumeration<String> aliases = keyStore.aliases();
            // An empty store throws, which loadCertificate turns into the error dialog.
            if (aliases == null || !aliases.hasMoreElements()) {
                throw new KeyStoreException();
            }
            List<Certificate> certificates = new ArrayList<>();
            List<PrivateKey> privateKeys = new ArrayList<>();
            while(aliases.hasMoreElements()) {
                String alias = aliases.nextElement();

                // One alias can yield a certificate, a private key, both or neither, so each is
                // checked on its own.
                Certificate certificate = keyStore.getCertificate(alias);
                if (certificate != null) {
                    certificates.add(certificate);
                }
                // Keys are read with the store password. Entries holding only a certificate give
                // null here, and the instanceof test skips them.
                Key key = keyStore.getKey(alias, password);
                if (key instanceof PrivateKey) {
                    privateKeys.add((PrivateKey) key);
                }
            }
            // Certificates and keys travel in separate lists, so all certificate tabs come before
            // all key tabs.
            showCertificates(certificates, privateKeys);
        }
        else if (format.equals(decode(11,19,-6547)) || format.equals(decode(19,22,-1296))
                || format.equals(decode(22,25,-2236))) {
            // generateCertificates reads every certificate found in the stream, not only the
            // first.
            Collection<? extends Certificate> certificates = CertificateFactory.getInstance(decode(34, 39, -3580)).generateCertificates(stream);
            if (CollectionUtils.isEmpty(certificates)) {
                // An empty result is raised as a CertificateException, so it follows the same
                // error path as a parse failure.
                throw new CertificateException(decode(39, 58, -963));
            }
            showCertificates(certificates, null);
        }
    }

    /**
     * Runs on the background thread. It wraps each displayable object in a fragment, with
     * certificates first and private keys after, and then posts either the tabs or the error
     * dialog.
     */
    private void showCertificates(Collection<? extends Certificate> certificates,
            Collection<? extends PrivateKey> keys) {
        List<BaseInfoFragment> fragments = new ArrayList<>();

        if (!CollectionUtils.isEmpty(certificates)) {
            for (Certificate certificate : certificates) {
                // Certificates of any other type get no tab.
                if (certificate instanceof X509Certificate) {
                    CertificateInfoFragment fragment = new CertificateInfoFragment();
                    Bundle bundle = new Bundle();
                    // BaseInfoFragment.setArguments reads the payload back from this bundle under
                    // its own DATA_KEY.
                    bundle.putSerializable(decode(58,62,-3835), certificate);
                    fragment.setArguments(bundle);
                    fragments.add(fragment);
                }
            }
        }
        if (!CollectionUtils.isEmpty((Iterable<?>) null)) {
            for (PublicKey publicKey : (Collection<PublicKey>) null) {
                PublicKeyInfoFragment fragment = new PublicKeyInfoFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable(decode(62,66,-3723), publicKey);
                fragment.setArguments(bundle);
                fragments.add(fragment);
            }
        }
        if (!CollectionUtils.isEmpty(keys)) {
            for (PrivateKey key : keys) {
                PrivateKeyInfoFragment fragment = new PrivateKeyInfoFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable(decode(66,70,-6108), key);
                fragment.setArguments(bundle);
                fragments.add(fragment);
            }
        }

        // Nothing to show, for example a keystore whose entries are neither X.509 certificates nor
        // private keys, is treated as a load error.
        if (fragments.isEmpty()) {
            runOnUiThread(this::showLoadError);
        }
        else {
            runOnUiThread(() -> showTabs(fragments));
        }
    }

    /**
     * Runs on the UI thread. A single page hides the tab strip; 2 to 4 pages use fixed tabs, and 5
     * or more use scrollable tabs.
     */
    private void showTabs(List<BaseInfoFragment> fragments) {
        if (fragments.size() == 1) {
            tabLayout.setVisibility(View.GONE);
        }
        else {
            tabLayout.setTabMode(fragments.size() >= 5 ?
                TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
        }
        viewPager.setAdapter(new InfoPagerAdapter(getSupportFragmentManager(), fragments));
        // Keeps every page alive once built; with 3 fragments the limit is 2. With one fragment
        // the value is 0, which ViewPager raises to its default.
        viewPager.setOffscreenPageLimit(fragments.size() - 1);

        // The id0078 view is set to INVISIBLE rather than GONE once the pages are in place, so it
        // keeps its layout space.
        findViewById(R.id.id0078).setVisibility(View.INVISIBLE);
    }

    /**
     * Error dialog with a single button that finishes the activity; setCancelable(false) blocks
     * the back key and outside taps from dismissing it.
     */
    private void showLoadError() {
        new ListeningDialogBuilder(this)
            .setTitle(R.string.str0082)
            .setNegativeButton(R.string.str00de, this::onDialogDismissed)
            .setCancelable(false)
            .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu0005, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share action: exposes the stored file through a content URI and sends it to whichever
        // app handles the intent.
        if (item.getItemId() == R.id.id0197) {
            // Pass the file to another app
            final Uri uri = FileProvider.getUriForFile(this, getPackageName() + decode(140,149,18560),
                new File(certificate.getPath()));

            final Intent intent = new Intent(decode(149,175,21629));
            intent.setType(decode(175,178,17034));
            intent.putExtra(decode(178,205,23298), uri);
            // Checking for a handler first avoids ActivityNotFoundException; when no app matches,
            // an error toast is shown instead.
            if (getPackageManager().resolveActivity(intent, 0) != null) {
                startActivity(intent);
            }
            else {
                ToastUtils.showError(viewPager, R.string.str038b);
            }
        }
        else if (item.getItemId() == R.id.id0193) {
            // Save
            PermissionFragment.request(this, new PermissionFragment.PermissionCallback() {
                // The callback's own table. Unqualified decode calls inside this callback read
                // from it, which is why calls that need the activity's table are written as
                // CertificateDetailsActivity.decode.
                private short[] encoded = {-7305, -8596, -2085, -2083, -2102, -2100, -2101, -2153, -9188, -9184, -9184,
                        -9180, -9193, -9163, -9158, -9163, -9178, -9171, -9093, -9161, -9167, -9178, -9184, -9177};

                private String decode(int start, int end, int key) {
                    char[] chars = new char[end - start];
                    for (int i = 0; i < end - start; i++) {
                        chars[i] = (char) (encoded[start + i] ^ key);
                    }
                    return new String(chars);
                }

                @Override
                public void onGranted() {
                    String name = certificate.getHost();
                    String ext = null;
                    final String format = certificate.getFormat();
                    // Maps the stored format to a file extension; the first two formats share one
                    // extension.
                    if (format.equals(CertificateDetailsActivity.decode(70,78,-1944))
                            || format.equals(CertificateDetailsActivity.decode(78,85,-9828))) {
                        ext = CertificateDetailsActivity.decode(116,124,-1848);
                    }
                    else if (format.equals(CertificateDetailsActivity.decode(85,88,-9081))) {
                        ext = CertificateDetailsActivity.decode(100,108,-7677);
                    }
                    else if (format.equals(CertificateDetailsActivity.decode(88,91,-272))) {
                        ext = CertificateDetailsActivity.decode(108,116,-1273);
                    }
                    else if (format.equals(CertificateDetailsActivity.decode(91,94,-3641))) {
                        ext = CertificateDetailsActivity.decode(124,132,-4884);
                    }
                    else if (format.equals(CertificateDetailsActivity.decode(94,100,-9895))) {
                        ext = CertificateDetailsActivity.decode(132,140,-1205);
                    }
                    // ensureLeadingDot normalises the extension; an unmatched format leaves ext
                    // empty, so the copy gets no extension.
                    if (ext != null) {
                        ext = FormatUtils.ensureLeadingDot(ext);
                    }
                    else {
                        ext = "";
                    }
                    if (name != null) {
                        // Swaps one character in the host for another before it is used as a file
                        // name.
                        name = name.replace(decode(0,1,-7335), decode(1,2,-8653));
                    }
                    else {
                        // Without a host, the current millisecond clock value serves as the base
                        // name.
                        name = String.valueOf(System.currentTimeMillis());
                    }
                    name += ext;

                    // The destination is under StoragePaths.externalRoot, with a fixed prefix
                    // added in front of the file name.
                    final File file = new File(StoragePaths.externalRoot, decode(2,8,-2120) + name);
                    try {
                        FileUtils.copyFile(new File(certificate.getPath()), file);
                        // The success message is filled with a string from the callback's table.
                        ToastUtils.showMessage(viewPager, getString(R.string
                            .str008b, decode(8,24,-9132)));
                    }
                    catch (IOException e) {
                        // Only an IOException from the copy is reported as a failure toast;
                        // unchecked exceptions are not caught here.
                        ToastUtils.showMessage(viewPager, R.string.str008a);
                    }
                }

                @Override
                public void onDenied() {
                }
            });
        }
        // Both handled items still fall through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * One pager page that renders a Serializable object of type D as a list of InfoRow entries.
     * Subclasses supply the tab title and the rows.
     */
    private static abstract class BaseInfoFragment<D extends Serializable> extends Fragment {
        private static short[] encoded = {6878, 6875, 6862, 6875, -860, -7931};
        /**
         * Bundle key for the page's data object; the activity stores each payload in the bundle
         * before it calls setArguments.
         */
        private static final String DATA_KEY = decode(0,4,6842);

        private D data;
        private ListView listView;

        private static String decode(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                chars[i] = (char) (encoded[start + i] ^ key);
            }
            return new String(chars);
        }

        protected abstract String getTitle(Context context);

        @Override
        public void setArguments(Bundle bundle) {
            super.setArguments(bundle);
            // A null bundle keeps whatever data was already set.
            if (bundle == null) {
                return;
            }
            // The object is taken from the bundle as soon as the arguments are attached, so data
            // is ready before onViewCreated.
            data = (D) bundle.getSerializable(DATA_KEY);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // The root of this layout must be a ListView, because onViewCreated casts the returned
            // view to one.
            return inflater.inflate(R.layout.layout0090, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            listView = (ListView) view;
            // data may be null; each subclass returns an empty row list for null.
            listView.setAdapter(new InfoRowAdapter(getContext(), buildInfo(data)));
        }

        protected abstract List<InfoRow> buildInfo(D data);

        /**
         * Writes the value in hex in pairs, grouping from the left. For 0xABCDE, toString(16)
         * gives "abcde", a space goes in each time two digits have been written, and the result is
         * "AB CD E". A null input returns null.
         */
        protected static String formatHex(BigInteger bigInteger) {
            if (bigInteger == null) {
                return null;
            }
            String str = bigInteger.toString(16);
            StringBuilder builder = new StringBuilder();
            int n = 0;
            for (int i = 0; i < str.length(); i ++) {
                if (n == 2) {
                    builder.append(' ');
                    n = 0;
                }
                builder.append(str.charAt(i));
                n ++;
            }
            // Upper-casing after grouping leaves the spaces unchanged.
            return builder.toString().toUpperCase();
        }

        /**
         * Writes each byte as two upper-case hex digits followed by a one-character separator. The
         * separator follows every byte, including the last one.
         */
        protected static String formatBytes(byte[] values) {
            StringBuilder builder = new StringBuilder();
            for (byte b : values) {
                // Masking with 0xff stops sign extension: byte -1 becomes 255, which gives "ff"
                // rather than "ffffffff".
                String v = Integer.toHexString(b & 0xff);
                if (v.length() < 2) {
                    // Values under 0x10 give a single hex digit, so they get a one-character
                    // prefix to keep each byte two characters wide.
                    v = decode(4,5,-876) + v;
                }
                builder.append(v.toUpperCase());
                builder.append(decode(5,6,-7899));
            }
            return builder.toString();
        }
    }

    /**
     * Page for a private key found in a keystore: it shows the algorithm and parameters, and for
     * RSA keys the modulus, exponent and key size.
     */
    public static final class PrivateKeyInfoFragment extends BaseInfoFragment<PrivateKey> {
        @Override
        protected String getTitle(Context context) {
            return context.getString(R.string.str0093);
        }

        @Override
        protected List<InfoRow> buildInfo(PrivateKey privateKey) {
            return buildPrivateKeyInfo(privateKey);
        }

        private List<InfoRow> buildPrivateKeyInfo(PrivateKey privateKey) {
            final List<InfoRow> rows = new ArrayList<>();

            if (privateKey != null) {
                rows.add(new InfoRow(TYPE_SPACER, null));
                rows.add(new InfoRow(TYPE_TITLE, getString(R.string.str0087)));

                rows.add(InfoRow.create(getString(R.string.str0073), privateKey.getAlgorithm(), false));
                AlgorithmParameters params = null;
                try {
                    // getInstance only creates an uninitialized parameters object, and
                    // AlgorithmParameters.toString returns null for one, so the row value can be
                    // null. An unknown algorithm falls back to the str007f text.
                    params = AlgorithmParameters.getInstance(privateKey.getAlgorithm());
                }
                catch (NoSuchAlgorithmException ignored) {
                }
                rows.add(InfoRow.create(getString(R.string.str0085), params == null ? getString(R.string.str007f) : params.toString(), false));
                if (privateKey instanceof RSAPrivateKey) {
                    RSAPrivateKey pk = (RSAPrivateKey) privateKey;
                    // The modulus goes in hex pairs with mono set, so the row uses a monospace
                    // font.
                    rows.add(InfoRow.create(getString(R.string.str0086), formatHex(pk.getModulus()),
                        true));
                    rows.add(InfoRow.create(getString(R.string.str0079), String.valueOf(pk.getPrivateExponent()),
                        false));
                    // The key size is the modulus bit length; a 2048-bit modulus gives 2048 in the
                    // str007d format.
                    rows.add(InfoRow.create(getString(R.string.str007c), getString(R.string.str007d, pk.getModulus().bitLength()),
                        false));
                }
            }
            return rows;
        }
    }

    /**
     * Page for a standalone public key, built the same way as the private key page but using the
     * public exponent.
     */
    public static final class PublicKeyInfoFragment extends BaseInfoFragment<PublicKey> {
        @Override
        protected String getTitle(Context context) {
            return context.getString(R.string.str0088);
        }

        @Override
        protected List<InfoRow> buildInfo(PublicKey publicKey) {
            return buildPublicKeyInfo(publicKey);
        }

        private List<InfoRow> buildPublicKeyInfo(PublicKey publicKey) {
            final List<InfoRow> rows = new ArrayList<>();

            if (publicKey != null) {
                rows.add(new InfoRow(TYPE_SPACER, null));
                rows.add(new InfoRow(TYPE_TITLE, getString(R.string.str0089)));

                rows.add(InfoRow.create(getString(R.string.str0073), publicKey.getAlgorithm(), false));
                AlgorithmParameters params = null;
                try {
                    params = AlgorithmParameters.getInstance(publicKey.getAlgorithm());
                }
                catch (NoSuchAlgorithmException ignored) {
                }
                rows.add(InfoRow.create(getString(R.string.str0085), params == null ? getString(R.string.str007f) : params.toString(), false));
                if (publicKey instanceof RSAPublicKey) {
                    RSAPublicKey pk = (RSAPublicKey) publicKey;
                    rows.add(InfoRow.create(getString(R.string.str0088), formatHex(pk.getModulus()),
                        true));
                    rows.add(InfoRow.create(getString(R.string.str0079), String.valueOf(pk.getPublicExponent()),
                        false));
                    rows.add(InfoRow.create(getString(R.string.str007c), getString(R.string.str007d, pk.getModulus().bitLength()),
                        false));
                }
            }
            return rows;
        }
    }

    /**
     * Page for one X.509 certificate, with sections for subject, issuer, public key, signature and
     * fingerprints.
     */
    public static final class CertificateInfoFragment extends BaseInfoFragment<X509Certificate> {
        /**
         * Its slices serve as the date patterns passed to DateUtils.formatDate and as the
         * algorithm names passed to MessageDigest.getInstance.
         */
        private static short[] encoded = {-1928, -1928, -1928, -1928, -2004, -1972, -1972, -2004, -1947, -1947, -2010, -1963,
                -2010, -1975, -1975, -1989, -1940, -1940, -1989, -1934, -1934, -2001, -1966, -1966, -1966, -2010, -1957,
                -2010, -653, -653, -653, -653, -729, -697, -697, -729, -658, -658, -723, -674, -723, -702, -702, -720,
                -665, -665, -720, -647, -647, -732, -679, -679, -679, -723, -688, -723, -4225, -4252, -4243, -4351,
                -4322, -4327, -4326, -5033, -5044, -5051, -5079, -5067};

        private static String decode(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                chars[i] = (char) (encoded[start + i] ^ key);
            }
            return new String(chars);
        }

        @Override
        protected String getTitle(Context context) {
            return context.getString(R.string.str0092);
        }

        @Override
        protected List<InfoRow> buildInfo(X509Certificate certificate) {
            return buildCertificateInfo(certificate);
        }

        private List<InfoRow> buildCertificateInfo(X509Certificate certificate) {
            final List<InfoRow> rows = new ArrayList<>();

            if (certificate != null) {
                SSLCertificate.DN dn = null;
                if (certificate.getSubjectDN() != null) {
                    // The subject's string form is parsed again with Bouncy Castle's X500Name
                    // before SSLCertificate.DN splits it into fields.
                    dn = SSLCertificate.DN.parse(new org.bouncycastle.asn1.x500.X500Name(certificate.getSubjectDN().toString()));
                }
                if (dn != null) {
                    rows.add(new InfoRow(TYPE_TITLE, getString(R.string.str0091)));
                    // Each DN field gets a row only when the field is present; the subject section
                    // is the only one that lists businessCategory.
                    if (dn.businessCategory != null)
                        rows.add(InfoRow.create(getString(R.string.str0075), dn.businessCategory, false));
                    if (dn.countryCode != null)
                        rows.add(InfoRow.create(getString(R.string.str0077), dn.countryCode, false));
                    if (dn.stateName != null)
                        rows.add(InfoRow.create(getString(R.string.str0090), dn.stateName, false));
                    if (dn.localityName != null)
                        rows.add(InfoRow.create(getString(R.string.str007e), dn.localityName, false));
                    if (dn.organization != null)
                        rows.add(InfoRow.create(getString(R.string.str0083), dn.organization, false));
                    if (dn.organizationalUnitName != null)
                        rows.add(InfoRow.create(getString(R.string.str0084), dn.organizationalUnitName, false));
                    if (dn.commonName != null)
                        rows.add(InfoRow.create(getString(R.string.str0076), dn.commonName, false));
                    if (dn.email != null)
                        rows.add(InfoRow.create(getString(R.string.str0078), dn.email, false));

                    rows.add(new InfoRow(TYPE_SPACER, null));

                    // The validity dates sit inside the subject block, so they are shown only when
                    // a subject DN was parsed.
                    rows.add(InfoRow.create(getString(R.string.str0081), DateUtils.formatDate(decode(0,28,-2047), certificate.getNotBefore()), false));
                    rows.add(InfoRow.create(getString(R.string.str0080), DateUtils.formatDate(decode(28,56,-758), certificate.getNotAfter()), false));
                }

                // Reset so that a missing issuer DN cannot reuse the subject's fields.
                dn = null;
                if (certificate.getIssuerDN() != null) {
                    dn = SSLCertificate.DN.parse(new org.bouncycastle.asn1.x500.X500Name(certificate.getIssuerDN().toString()));
                }
                // The issuer block also holds the serial number, version and signature algorithm
                // rows, so all of them are skipped when the issuer DN is missing.
                if (dn != null) {
                    rows.add(new InfoRow(TYPE_SPACER, null));

                    rows.add(new InfoRow(TYPE_TITLE, getString(R.string.str007b)));
                    if (dn.countryCode != null)
                        rows.add(InfoRow.create(getString(R.string.str0077), dn.countryCode, false));
                    if (dn.stateName != null)
                        rows.add(InfoRow.create(getString(R.string.str0090), dn.stateName, false));
                    if (dn.localityName != null)
                        rows.add(InfoRow.create(getString(R.string.str007e), dn.localityName, false));
                    if (dn.organization != null)
                        rows.add(InfoRow.create(getString(R.string.str0083), dn.organization, false));
                    if (dn.organizationalUnitName != null)
                        rows.add(InfoRow.create(getString(R.string.str0084), dn.organizationalUnitName, false));
                    if (dn.commonName != null)
                        rows.add(InfoRow.create(getString(R.string.str0076), dn.commonName, false));
                    if (dn.email != null)
                        rows.add(InfoRow.create(getString(R.string.str0078), dn.email, false));

                    rows.add(new InfoRow(TYPE_SPACER, null));

                    BigInteger sn = certificate.getSerialNumber();
                    if (sn != null) {
                        // toByteArray is in two's complement, so a serial whose top bit is set
                        // gains a leading zero byte; 128 becomes "00" then "80".
                        rows.add(InfoRow.create(getString(R.string.str008f), formatBytes(sn.toByteArray()), true));
                    }
                    rows.add(InfoRow.create(getString(R.string.str0094), String.valueOf(certificate.getVersion()), false));

                    // The signature algorithm's name and OID are shown together in one formatted
                    // row.
                    rows.add(InfoRow.create(getString(R.string.str0073), getString(R.string.str0074,
                        certificate.getSigAlgName(), certificate.getSigAlgOID()), false));

                    AlgorithmParameters params = null;
                    try {
                        params = AlgorithmParameters.getInstance(certificate.getSigAlgName());
                    }
                    catch (NoSuchAlgorithmException ignored) {
                    }
                    rows.add(InfoRow.create(getString(R.string.str0085), params == null ? getString(R.string.str007f) : params.toString(), false));
                }

                // The same rows as PublicKeyInfoFragment, added here for the certificate's
                // embedded key.
                final PublicKey publicKey = certificate.getPublicKey();
                if  (publicKey != null) {
                    rows.add(new InfoRow(TYPE_SPACER, null));

                    rows.add(new InfoRow(TYPE_TITLE, getString(R.string.str0089)));
                    rows.add(InfoRow.create(getString(R.string.str0073), publicKey.getAlgorithm(), false));

                    AlgorithmParameters params = null;
                    try {
                        params = AlgorithmParameters.getInstance(publicKey.getAlgorithm());
                    }
                    catch (NoSuchAlgorithmException ignored) {
                    }
                    rows.add(InfoRow.create(getString(R.string.str0085), params == null ? getString(R.string.str007f) : params.toString(), false));

                    if (publicKey instanceof RSAPublicKey) {
                        RSAPublicKey pk = (RSAPublicKey) publicKey;
                        rows.add(InfoRow.create(getString(R.string.str0088), formatHex(pk.getModulus()), true));
                        rows.add(InfoRow.create(getString(R.string.str0079), String.valueOf(pk.getPublicExponent()), false));
                        rows.add(InfoRow.create(getString(R.string.str007c), getString(R.string.str007d, pk.getModulus().bitLength()), false));
                    }
                }

                rows.add(new InfoRow(TYPE_SPACER, null));
                rows.add(new InfoRow(TYPE_TITLE, getString(R.string.str007a)));
                // Raw signature bytes, shown in hex.
                rows.add(InfoRow.create(getString(R.string.str008e), certificate.getSignature() == null ? getString(R.string.str007f) : formatBytes(certificate.getSignature()), true));

                rows.add(new InfoRow(TYPE_SPACER, null));

                // Both fingerprints are digests of the certificate's DER encoding, each taken with
                // a different algorithm name from the table. A failure is logged and the row shows
                // the str007f text.
                byte[] fingerprint = null;
                try {
                    MessageDigest md = MessageDigest.getInstance(decode(56,63,-4308));
                    fingerprint = md.digest(certificate.getEncoded());
                }
                catch (NoSuchAlgorithmException | CertificateEncodingException e) {
                    Logger.logError(e);
                }
                rows.add(InfoRow.create(getString(R.string.str008d), fingerprint == null ? getString(R.string.str007f) : formatBytes(fingerprint), true));

                // Reset so that a failure in the second digest cannot show the first digest's
                // bytes.
                fingerprint = null;
                try {
                    MessageDigest md = MessageDigest.getInstance(decode(63,68,-5116));
                    fingerprint = md.digest(certificate.getEncoded());
                }
                catch (NoSuchAlgorithmException | CertificateEncodingException e) {
                    Logger.logError(e);
                }
                rows.add(InfoRow.create(getString(R.string.str008c), fingerprint == null ? getString(R.string.str007f) : formatBytes(fingerprint), true));
            }
            return rows;
        }
    }

    /**
     * Serves the prebuilt fragment instances in list order; each page title comes from the
     * fragment's getTitle.
     */
    private final class InfoPagerAdapter extends FragmentPagerAdapter {
        private List<BaseInfoFragment> fragments;

        private InfoPagerAdapter(FragmentManager fm, List<BaseInfoFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The application context is enough here, since getTitle only resolves string
            // resources.
            return fragments.get(position).getTitle(getApplicationContext());
        }
    }

    /**
     * Row type values double as the ListView view-type indices, so they must stay between 0 and
     * getViewTypeCount() - 1.
     */
    private static final int TYPE_TITLE = 1;
    private static final int TYPE_COMMON = 0;
    private static final int TYPE_SPACER = 2;
    /**
     * One list row: a section title, a title and value pair, or a blank spacer, chosen by type.
     */
    private static final class InfoRow {
        int type;
        String title, value;
        /**
         * When set, the value is drawn in a monospace font, as used for hex dumps.
         */
        boolean mono;

        private InfoRow(int type, String title, String value, boolean mono) {
            this.type = type;
            this.title = title;
            this.value = value;
            this.mono = mono;
        }

        /**
         * Used for title and spacer rows, which carry no value and no mono flag.
         */
        private InfoRow(int type, String title) {
            this(type, title, null, false);
        }

        /**
         * Builds a title and value row, the TYPE_COMMON kind.
         */
        static InfoRow create(String title, String value, boolean mono) {
            return new InfoRow(TYPE_COMMON, title, value, mono);
        }
    }

    /**
     * Renders InfoRow lists with one layout per row type, so recycled views are only reused for
     * rows of the same type.
     */
    private static final class InfoRowAdapter extends BaseItemAdapter<InfoRow> {
        private InfoRowAdapter(Context context, List<InfoRow> data) {
            super(context, data);
        }

        @Override
        public int getItemViewType(int position) {
            InfoRow row = getItem(position);
            return row.type;
        }

        @Override
        public int getViewTypeCount() {
            // Has to match the three TYPE_ constants, or the view recycling gets indices out of
            // range.
            return 3;
        }

        @Override
        protected int getLayoutId(int position) {
            int type = getItemViewType(position);
            // An unknown type maps to layout id 0.
            return type == TYPE_TITLE ? R.layout.layout008f :
                (type == TYPE_COMMON ? R.layout.layout008e :
                    (type == TYPE_SPACER ? R.layout.layout008d : 0));
        }

        @Override
        protected void bindView(View view, InfoRow infoRow, int position) {
            // Spacer rows need no binding; their layout alone gives the gap.
            if (infoRow.type == TYPE_TITLE) {
                TextView text = findView(view, R.id.id015b);
                text.setText(infoRow.title);
            }
            else if (infoRow.type == TYPE_COMMON) {
                TextView text = findView(view, R.id.id0159);
                text.setText(infoRow.title);

                text = findView(view, R.id.id015a);
                text.setText(infoRow.value);
                // The typeface is set both ways because a recycled value view may still carry the
                // previous row's font.
                text.setTypeface(infoRow.mono ? Typeface.MONOSPACE : Typeface.DEFAULT);
            }
        }
    }
}
