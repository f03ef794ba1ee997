package com.torrorio.httpcanary.ui.certificate;

import static com.torrorio.httpcanary.AppStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.httpcanary.pro.R;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.AppStartTest;
import com.torrorio.httpcanary.db.SSLCertificate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The certificate jobs, each from the app's start through its screens. */
@RunWith(RobolectricTestRunner.class)
public class CertificateJobsTest {

    /** All texts the rows of a list would show. */
    static String texts(ListView list) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), all);
        }
        return all.toString();
    }

    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collect(View view, StringBuilder all) {
        if (view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), all);
            }
        }
    }

    @Test
    public void theAppsCaShowsSubjectIssuerValidityAndFingerprint() throws Exception {
        App app = AppStartTest.start();
        X509Certificate ca = app.sslConfig.getCaCertificate();
        SSLCertificate record = new SSLCertificate();
        record.setFormat(SSLCertificate.FORMAT_CRT);
        record.setPath(new File(app.getCacheDir(), app.sslConfig.getFileName() + ".crt").getPath());
        Intent intent = new Intent(app, CertificateDetailsActivity.class)
                .putExtra(CertificateDetailsActivity.EXTRA_CERTIFICATE, record);
        CertificateDetailsActivity screen = Robolectric.buildActivity(CertificateDetailsActivity.class, intent)
                .setup().get();
        ViewPager pager = screen.findViewById(R.id.id0077);
        await(() -> pager.getAdapter() != null);
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getAdapter().getCount());
        ListView rows = (ListView) ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter())
                .getItem(0).getView();
        String shown = texts(rows);
        String cn = new org.bouncycastle.asn1.x500.X500Name(ca.getSubjectX500Principal().getName())
                .getRDNs(org.bouncycastle.asn1.x500.style.BCStyle.CN)[0].getFirst().getValue().toString();
        assertTrue(shown, shown.contains(cn));
        assertTrue(shown, shown.contains(app.getString(R.string.str0091)));
        assertTrue(shown, shown.contains(app.getString(R.string.str007b)));
        assertTrue(shown, shown.contains(app.getString(R.string.str0081)));
        byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(ca.getEncoded());
        assertTrue(shown, shown.contains(String.format("%02X %02X", sha256[0], sha256[1])));
    }

    private static final KeyPair KEYS;
    private static final X509Certificate CERT;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KEYS = generator.generateKeyPair();
            X500Name name = new X500Name("CN=import.test, O=Jobs");
            long now = System.currentTimeMillis();
            CERT = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                    BigInteger.ONE, new Date(now - 60_000), new Date(now + 86_400_000L), name, KEYS.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(KEYS.getPrivate())));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Opens a parser screen on a file as CertificateListFragment does: the Uri is the one extra. */
    private static Activity parse(Class<? extends Activity> parser, File file) {
        Intent intent = new Intent().putExtra("uri", Uri.fromFile(file));
        return Robolectric.buildActivity(parser, intent).setup().get();
    }

    private static SSLCertificate imported(Activity screen) {
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent().getParcelableExtra(CertificateDetailsActivity.EXTRA_CERTIFICATE);
    }

    private static File pem(App app) throws Exception {
        File pem = new File(app.getCacheDir(), "made.pem");
        try (JcaPEMWriter writer = new JcaPEMWriter(new OutputStreamWriter(new FileOutputStream(pem),
                StandardCharsets.US_ASCII))) {
            writer.writeObject(CERT);
        }
        return pem;
    }

    @Test
    public void pemAndCrtCertificatesImport() throws Exception {
        App app = AppStartTest.start();
        File pem = pem(app);
        File crt = new File(app.getCacheDir(), "made.crt");
        try (FileOutputStream out = new FileOutputStream(crt)) {
            out.write(CERT.getEncoded());
        }
        SSLCertificate fromPem = imported(parse(PemCertificateParserActivity.class, pem));
        // A CRT file handed to the certificate screen: the user picks the tab it goes to.
        CertificateManagerActivity manager = Robolectric.buildActivity(CertificateManagerActivity.class, new Intent(app,
                CertificateManagerActivity.class).setDataAndType(Uri.fromFile(crt), CertificateListFragment.MIME_CRT))
                .setup().get();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, 1, 1);
        SSLCertificate fromCrt = imported(Robolectric.buildActivity(CrtCertificateParserActivity.class,
                shadowOf(manager).getNextStartedActivity()).setup().get());
        assertEquals(SSLCertificate.TYPE_PUBLIC, fromPem.getType());
        assertEquals(CERT.getNotAfter().getTime(), fromPem.getEndDate());
        assertEquals(SSLCertificate.STATUS_ENABLED, fromCrt.getStatus());
        assertEquals(CERT, CertificateImportActivity.readX509(new File(fromCrt.getPath())));
    }

    @Test
    public void aCertificateFileOpenedFromAFileManagerIsImported() throws Exception {
        App app = AppStartTest.start();
        Uri pem = Uri.fromFile(pem(app));
        // The type a file manager names for the file, read from the app's own constant.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(pem, CertificateListFragment.MIME_PEM);
        assertTrue(app.getPackageManager().queryIntentActivities(view, 0).stream()
                .anyMatch(info -> info.activityInfo.name.equals(CertificateManagerActivity.class.getName())));
        CertificateManagerActivity manager = Robolectric.buildActivity(CertificateManagerActivity.class, view).setup().get();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent parse = shadowOf(manager).getNextStartedActivity();
        assertEquals(PemCertificateParserActivity.class.getName(), parse.getComponent().getClassName());
        assertEquals(CERT.getNotAfter().getTime(),
                imported(Robolectric.buildActivity(PemCertificateParserActivity.class, parse).setup().get()).getEndDate());
    }

    @Test
    public void pkcs12OpensWithItsPasswordAndNotWithAWrongOne() throws Exception {
        App app = AppStartTest.start();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("client", KEYS.getPrivate(), "right".toCharArray(), new X509Certificate[] {CERT});
        File p12 = new File(app.getCacheDir(), "made.p12");
        try (FileOutputStream out = new FileOutputStream(p12)) {
            store.store(out, "right".toCharArray());
        }
        Activity screen = parse(Pkcs12CertificateParserActivity.class, p12);
        EditText password = screen.findViewById(R.id.id007d);
        MenuItem confirm = shadowOf(screen).getOptionsMenu().findItem(R.id.id017f);

        password.setText("wrong");
        screen.onOptionsItemSelected(confirm);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.str00a3), ShadowToast.getTextOfLatestToast());
        assertTrue(!screen.isFinishing());

        password.setText("right");
        screen.onOptionsItemSelected(confirm);
        await(screen::isFinishing);
        SSLCertificate client = imported(screen);
        assertEquals(SSLCertificate.TYPE_PRIVATE, client.getType());
        assertEquals("client", client.getAlias());
        assertEquals("right", client.getPassword());
    }

    @Test
    public void anSslHostMappingIsAddedEditedAndDeleted() throws Exception {
        App app = AppStartTest.start();
        SSLHostMappingAddActivity add = Robolectric.buildActivity(SSLHostMappingAddActivity.class).setup().get();
        ((com.torrorio.httpcanary.widget.SingleInputLayout) add.findViewById(R.id.id0291)).getInputView()
                .setText("api.jobs.test");
        ((com.torrorio.httpcanary.widget.SingleInputLayout) add.findViewById(R.id.id0293)).getInputView()
                .setText("10.0.0.2");
        add.onOptionsItemSelected(shadowOf(add).getOptionsMenu().findItem(R.id.id017f));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        androidx.appcompat.app.AppCompatActivity host =
                Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        SslHostMappingFragment mappings = new SslHostMappingFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mappings).commitNow();
        mappings.onActivityResult(1, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        ListView list = mappings.getView().findViewById(R.id.id028e);
        await(() -> list.getAdapter().getCount() == 2);
        String shown = texts(list);
        assertTrue(shown, shown.contains("api.jobs.test") && shown.contains("10.0.0.2"));
        assertEquals(1, app.daoSession.getSSLHostMappingDao().count());

        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        androidx.appcompat.app.AlertDialog edit =
                (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        firstEditText(edit.getWindow().getDecorView()).setText("www.jobs.test");
        edit.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> texts(list).contains("www.jobs.test"));
        assertEquals("www.jobs.test", app.daoSession.getSSLHostMappingDao().loadAll().get(0).getHost());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, app.daoSession.getSSLHostMappingDao().count());
    }

    @Test
    public void editingAnIpSharedByTwoHostsChangesTheRowOfTheHostEdited() throws Exception {
        App app = AppStartTest.start();
        app.daoSession.getSSLHostMappingDao().insert(new com.torrorio.httpcanary.db.SSLHostMapping(null, 1000L, "a.jobs.test", "10.0.0.7"));
        app.daoSession.getSSLHostMappingDao().insert(new com.torrorio.httpcanary.db.SSLHostMapping(null, 2000L, "b.jobs.test", "10.0.0.7"));
        androidx.appcompat.app.AppCompatActivity host =
                Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        SslHostMappingFragment mappings = new SslHostMappingFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mappings).commitNow();
        ListView list = mappings.getView().findViewById(R.id.id028e);
        await(() -> list.getAdapter().getCount() == 4);
        assertEquals("b.jobs.test", list.getAdapter().getItem(0).toString());

        list.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        androidx.appcompat.app.AlertDialog edit =
                (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        firstEditText(edit.getWindow().getDecorView()).setText("10.0.0.8");
        edit.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        java.util.Map<String, String> stored = new java.util.HashMap<>();
        for (com.torrorio.httpcanary.db.SSLHostMapping row : app.daoSession.getSSLHostMappingDao().loadAll()) {
            stored.put(row.getHost(), row.getIp());
        }
        assertEquals("10.0.0.8", stored.get("b.jobs.test"));
        assertEquals("10.0.0.7", stored.get("a.jobs.test"));
    }

    @Test
    public void theCaIsExportedToAFile() throws Exception {
        App app = AppStartTest.start();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File crt = new File(app.getCacheDir(), app.sslConfig.getFileName() + ".crt");
        SSLCertificate record = new SSLCertificate();
        record.setFormat(SSLCertificate.FORMAT_CRT);
        record.setHost("jobs-ca");
        record.setPath(crt.getPath());
        Intent intent = new Intent(app, CertificateDetailsActivity.class)
                .putExtra(CertificateDetailsActivity.EXTRA_CERTIFICATE, record);
        CertificateDetailsActivity screen = Robolectric.buildActivity(CertificateDetailsActivity.class, intent)
                .setup().get();
        shadowOf(screen).clickMenuItem(R.id.id0193);
        File root = new File(com.torrorio.httpcanary.storage.StoragePaths.externalRoot);
        File exported = find(root, "jobs-ca");
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), exported != null);
        assertEquals(app.sslConfig.getCaCertificate(), CertificateImportActivity.readX509(exported));
    }

    private static File find(File dir, String namePart) {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            File found = file.isDirectory() ? find(file, namePart) : file.getName().contains(namePart) ? file : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theCaIsServedToFirefoxOverLoopback() throws Exception {
        App app = AppStartTest.start();
        org.robolectric.android.controller.ActivityController<FirefoxInstallRootCertificateActivity> controller =
                Robolectric.buildActivity(FirefoxInstallRootCertificateActivity.class).setup();
        try {
            controller.get().findViewById(R.id.id00eb).performClick();
            Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
            Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                    new java.net.URL(open.getDataString()).openConnection(java.net.Proxy.NO_PROXY);
            try (java.io.InputStream in = connection.getInputStream()) {
                assertEquals(200, connection.getResponseCode());
                assertEquals(app.sslConfig.getCaCertificate(),
                        java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void anImportedCertificateIsListedViewedAndDeleted() throws Exception {
        App app = AppStartTest.start();
        File crt = new File(app.getCacheDir(), "listed.crt");
        try (FileOutputStream out = new FileOutputStream(crt)) {
            out.write(CERT.getEncoded());
        }
        com.torrorio.httpcanary.ui.settings.SettingsActivity settings = Robolectric.buildActivity(
                com.torrorio.httpcanary.ui.settings.SettingsActivity.class).setup().get();
        settings.findViewById(R.id.id0272).performClick();
        CertificateManagerActivity host = Robolectric.buildActivity(CertificateManagerActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ViewPager tabs = host.findViewById(R.id.id007b);
        tabs.setCurrentItem(1);
        View servers = ((androidx.fragment.app.FragmentPagerAdapter) tabs.getAdapter()).getItem(1).getView();
        // The list's own load ends first (it hides its loading view), or it could replace the list later on.
        await(() -> servers.findViewById(R.id.id028b).getVisibility() == View.INVISIBLE);
        // The tab's import item opens the document picker; the file picked goes to its parser.
        assertTrue(shadowOf(host).getOptionsMenu().findItem(R.id.id017b).isVisible());
        shadowOf(host).clickMenuItem(R.id.id017b);
        Intent picker = shadowOf(host).getNextStartedActivity();
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setDataAndType(Uri.fromFile(crt), CertificateListFragment.MIME_CRT));
        Intent parse = shadowOf(host).getNextStartedActivity();
        Activity parser = Robolectric.buildActivity(CrtCertificateParserActivity.class, parse).setup().get();
        shadowOf(host).receiveResult(parse, Activity.RESULT_OK, shadowOf(parser).getResultIntent());
        ListView list = servers.findViewById(R.id.id028a);
        await(() -> list.getAdapter().getCount() == 1);
        SSLCertificate stored = app.daoSession.getSSLCertificateDao().loadAll().get(0);
        assertEquals(SSLCertificate.TYPE_PUBLIC, stored.getType());

        list.performItemClick(null, 0, 0);
        Intent details = shadowOf(host).getNextStartedActivity();
        assertEquals(CertificateDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(stored.getPath(), ((SSLCertificate) details.getParcelableExtra(
                CertificateDetailsActivity.EXTRA_CERTIFICATE)).getPath());

        // The action list's fourth entry is delete (the list's titles are one placeholder for now).
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        androidx.appcompat.app.AlertDialog actions =
                (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        actions.getListView().performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, app.daoSession.getSSLCertificateDao().count());
        assertTrue(!new File(stored.getPath()).exists());
    }

    @Test
    public void installAsSystemCertificateStopsWhereRootIsRefused() throws Exception {
        App app = AppStartTest.start();
        // The root shell must reach the su stand-in (stubs/bin first on PATH), never this machine's own su.
        File su = null;
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            su = su == null && new File(dir, "su").canExecute() ? new File(dir, "su").getCanonicalFile() : su;
        }
        assertEquals(new File("stubs/bin/su").getCanonicalFile(), su);
        InstallSystemCertificateActivity screen =
                Robolectric.buildActivity(InstallSystemCertificateActivity.class).setup().get();
        screen.findViewById(R.id.id0157).performClick();
        await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        android.app.Dialog refused = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.str03a7),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        // The CA was copied under its hash name before root was asked for.
        String[] copies = app.getCacheDir().list((dir, name) -> name.startsWith(app.sslConfig.getHashName()));
        assertEquals(1, copies.length);
        assertTrue(new File(app.getCacheDir(), copies[0]).length() > 0);
    }

    @Test
    public void aLoopbackTlsServersChainIsExtracted() throws Exception {
        AppStartTest.start();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", KEYS.getPrivate(), "pw".toCharArray(), new X509Certificate[] {CERT});
        javax.net.ssl.KeyManagerFactory managers = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, "pw".toCharArray());
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        com.torrorio.httpcanary.ui.tools.CertificateExtractActivity extract = Robolectric.buildActivity(
                com.torrorio.httpcanary.ui.tools.CertificateExtractActivity.class).setup().get();
        try (javax.net.ssl.SSLServerSocket server = (javax.net.ssl.SSLServerSocket) tls.getServerSocketFactory()
                .createServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (java.net.Socket client = server.accept()) {
                    client.getInputStream().read(new byte[4096]);
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                } catch (java.io.IOException e) {
                    // The client may refuse the handshake; it keeps the chain all the same.
                }
            }).start();
            // The host is typed without a port; the setting sends the app's request to the loopback server.
            System.setProperty(com.torrorio.common.net.HttpClientProvider.SERVER_OVERRIDE,
                    "https://127.0.0.1:" + server.getLocalPort());
            ((EditText) extract.findViewById(R.id.id02bf)).setText("localhost");
            MenuItem confirm = shadowOf(extract).getOptionsMenu().findItem(R.id.id019c);
            assertTrue(confirm.isEnabled());
            extract.onOptionsItemSelected(confirm);
            await(() -> shadowOf(extract).peekNextStartedActivity() != null);
        } finally {
            System.clearProperty(com.torrorio.common.net.HttpClientProvider.SERVER_OVERRIDE);
        }
        Intent details = shadowOf(extract).getNextStartedActivity();
        SSLCertificate chain = details.getParcelableExtra(CertificateDetailsActivity.EXTRA_CERTIFICATE);
        assertEquals(CERT, CertificateImportActivity.readX509(new File(chain.getPath())));
    }
}
