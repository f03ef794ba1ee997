package com.torrorio.httpcanary.ui.certificate;

import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.db.SSLCertificate;
import com.torrorio.httpcanary.db.SSLCertificateDao;
import com.torrorio.httpcanary.utils.BackgroundExecutor;

import java.util.List;

/**
 * The tab of client certificates, the ones with a private key that the app presents to servers: it lists the stored certificates of type TYPE_PRIVATE, and a certificate imported here
 * takes that type.
 */
public final class ClientCertificateListFragment extends CertificateListFragment {

    @Override
    protected void loadData() {
        BackgroundExecutor.execute(() -> {
            List<SSLCertificate> certificates = App.getInstance().daoSession.getSSLCertificateDao().queryBuilder()
                    .where(SSLCertificateDao.Properties.Type.eq(SSLCertificate.TYPE_PRIVATE))
                    .list();
            runOnUiThread(() -> showCertificates(certificates));
        });
    }

    @Override
    protected void addCertificate(SSLCertificate certificate) {
        certificate.setType(SSLCertificate.TYPE_PRIVATE);
        super.addCertificate(certificate);
    }
}
