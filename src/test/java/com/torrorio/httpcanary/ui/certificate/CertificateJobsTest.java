package com.torrorio.httpcanary.ui.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.httpcanary.pro.R;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.AppStartTest;
import com.torrorio.httpcanary.db.SSLCertificate;

import java.io.File;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Issue 9's jobs, each from the app's start through its screens. */
@RunWith(RobolectricTestRunner.class)
public class CertificateJobsTest {

    /** Lets the background executor work and the main looper run what it posts, until done. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** All texts the rows of a list would show. */
    static String texts(ListView list) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), all);
        }
        return all.toString();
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
}
