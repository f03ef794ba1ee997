package com.torrorio.httpcanary.ui.certificate;

import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.db.SSLCertificate;
import com.torrorio.httpcanary.db.SSLCertificateDao;
import com.torrorio.httpcanary.utils.BackgroundExecutor;

import java.util.List;

/**
 * The tab of server certificates, the public ones that the app trusts for a host: it lists the stored certificates of type TYPE_PUBLIC, and a certificate imported here
 * takes that type.
 */
public final class ServerCertificateListFragment extends CertificateListFragment {

    @Override
    protected void loadData() {
        BackgroundExecutor.execute(() -> {
            List<SSLCertificate> certificates = App.getInstance().daoSession.getSSLCertificateDao().queryBuilder()
                    .where(SSLCertificateDao.Properties.Type.eq(SSLCertificate.TYPE_PUBLIC))
                    .list();
            runOnUiThread(() -> showCertificates(certificates));
        });
    }

    @Override
    protected void addCertificate(SSLCertificate certificate) {
        certificate.setType(SSLCertificate.TYPE_PUBLIC);
        super.addCertificate(certificate);
    }
}
