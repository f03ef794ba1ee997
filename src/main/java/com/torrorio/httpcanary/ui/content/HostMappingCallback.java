/*
 * Receives the result of a certificate fetch for one remote IP and turns it into a stored host
 * mapping. onSuccess reads every certificate from the exported file and picks the first one whose
 * subject common name passes a domain check. It then inserts a mapping from that name to the IP
 * and asks Capture to reload its mappings. Each outcome handled here ends on the owner's UI
 * thread, where a toast is shown and the progress dialog that the activity opened before the fetch
 * is dismissed.
 */
package com.torrorio.httpcanary.ui.content;

import com.github.valrelia.netbare.NetBareUtils;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.cert.CertificateExporter;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.db.SSLCertificate;
import com.torrorio.httpcanary.db.SSLHostMapping;
import com.torrorio.httpcanary.utils.Logger;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.IoUtils;
import com.httpcanary.pro.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * One instance is created for each fetch request, holding the activity to report back to and the
 * IP that the request was for.
 */
final class HostMappingCallback implements CertificateExporter.ExportCallback {
    @SuppressWarnings("ALL")
    private static short[] encodedStrings = new short[] {-5476, -5398, -5391, -5388, -5379, -9658, -9662, -3662, -3691, -3703, -3698, -3622, -3693, -3703, -3622, -3692, -3697, -3690, -3690, -1108, -1142, -1123, -1125, -1146, -1143, -1146, -1140, -1138, -1125, -1142, -1073, -1146, -1124, -1073, -1151, -1126, -1149, -1149};

    /**
     * Builds a string of length end - start by XOR-ing each entry of encodedStrings, from start
     * inclusive to end exclusive, with k; for example start 5 and end 7 yield a two-character
     * string.
     */
    private static String decodeString(int start, int end, int k) {
        char[] cArr = new char[(end - start)];
        for (int i = 0; i < end - start; i++) {
            cArr[i] = (char) (((int) encodedStrings[start + i]) ^ k);
        }
        return new String(cArr);
    }

    final TransportContentActivity owner;
    final String remoteIp;

    HostMappingCallback(TransportContentActivity owner, String remoteIp) {
        this.owner = owner;
        this.remoteIp = remoteIp;
    }

    @Override
    public void onSuccess(String path) {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(path);
            // An empty parse result is turned into a CertificateException, so it ends in the same
            // catch branch as a read failure.
            Collection<? extends Certificate> certs = CertificateFactory.getInstance(decodeString(0, 5, -5436)).generateCertificates(fileInputStream);
            if (CollectionUtils.isEmpty(certs)) {
                throw new CertificateException(decodeString(19, 38, -1041));
            }
            String domainToMap = null;
            // Entries are skipped if they are not X509Certificate, have no subject, or have no
            // common name; the loop stops at the first name that is accepted.
            for (Certificate cert : certs) {
                if (!(cert instanceof X509Certificate)) {
                    continue;
                }
                X509Certificate x509Cert = (X509Certificate) cert;

                // The domain is taken from the subject's common name
                Principal subjectDN = x509Cert.getSubjectDN();
                if (subjectDN == null) {
                    continue;
                }
                // The subject DN is parsed again from its string form as an X500Name, so that
                // SSLCertificate.DN can pull out the common name.
                SSLCertificate.DN subject = SSLCertificate.DN.parse(new org.bouncycastle.asn1.x500.X500Name(subjectDN.toString()));
                domainToMap = subject.commonName;
                if (domainToMap == null) { // No common name in the certificate?
                    continue;
                }

                // Accept a wildcard domain or a plain valid domain, otherwise try the next certificate
                if (domainToMap.startsWith(decodeString(5, 7, -9620)) && NetBareUtils.isDomain(domainToMap.substring(2))) { // Wild character
                    break;
                } else if (NetBareUtils.isDomain(domainToMap)) {   // Normal domain
                    break;
                }
                // Cleared so that a name rejected on the last certificate is not carried out of
                // the loop.
                domainToMap = null;
            }

            // Still null here when no certificate passed, which leads through the catch to the
            // no-certificate toast.
            if (domainToMap == null) {
                throw new CertificateException(decodeString(7, 19, -3590));
            }
            SSLHostMapping sslHostMapping = new SSLHostMapping(domainToMap, remoteIp);
            // The row is inserted before loadHostMappings is called, so the reload can pick up the
            // new mapping.
            App.getInstance().daoSession.getSSLHostMappingDao().insert(sslHostMapping);
            Capture.getInstance().loadHostMappings();
            // Every UI change in this class goes through runOnUiThread, so these callbacks can be
            // invoked off the main thread.
            owner.runOnUiThread(() -> this.showImportSucceeded());
        } catch (CertificateException | IOException e) {
            Logger.logError(e);
            owner.runOnUiThread(() -> this.showNoCertificate());
        } finally {
            // Runs on every path that reaches it; fileInputStream is still null if opening the
            // file threw.
            IoUtils.closeQuietly(fileInputStream);
        }
    }

    @Override
    public void onError() {
        // An export error shows the same failure text as a parse failure and also dismisses the
        // progress dialog.
        owner.runOnUiThread(() -> showImportFailed());
    }

    private void showImportFailed() {
        ToastUtils.showToast(owner.listView, R.string.str0395);
        owner.progressDialog.dismiss();
    }

    private void showNoCertificate() {
        ToastUtils.showToast(owner.listView, R.string.str0395);
        owner.progressDialog.dismiss();
    }

    private void showImportSucceeded() {
        ToastUtils.showToast(owner.listView, R.string.str0396);
        owner.progressDialog.dismiss();
    }
}
