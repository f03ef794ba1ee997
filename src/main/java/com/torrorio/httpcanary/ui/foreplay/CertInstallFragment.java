package com.torrorio.httpcanary.ui.foreplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChain;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.valrelia.netbare.ssl.JKS;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.base.ToastUtils;
import com.httpcanary.pro.R;

import java.security.cert.CertificateEncodingException;

/**
 * Setup step that installs the app's CA certificate as a user certificate through the system's
 * installer, so that HTTPS capture is trusted. The step ends when the installer reports success.
 */
public final class CertInstallFragment extends BaseForeplayFragment {

    private static final int REQUEST_INSTALL = 2;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return ForeplayViews.create(inflater.getContext(), R.string.str0175, this::install);
    }

    private void install(View view) {
        JKS jks = App.getInstance().sslConfig;
        Intent intent = KeyChain.createInstallIntent();
        try {
            intent.putExtra(KeyChain.EXTRA_CERTIFICATE, jks.getCaCertificate().getEncoded());
        } catch (CertificateEncodingException e) {
            ToastUtils.showMessage(view, e.getMessage());
            return;
        }
        intent.putExtra(KeyChain.EXTRA_NAME, jks.getCertName());
        startActivityForResult(intent, REQUEST_INSTALL);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_INSTALL && resultCode == Activity.RESULT_OK) {
            finishStep();
        }
    }
}
