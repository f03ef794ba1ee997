package com.torrorio.httpcanary.ui.certificate;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.httpcanary.pro.R;
import com.torrorio.httpcanary.base.BaseActivity;

/**
 * The certificate part of the settings: one row for each certificate screen, in the order of the labels.
 */
public class CertificateSettingsActivity extends BaseActivity {

    private static final Class<?>[] SCREENS = {CertificateManagerActivity.class,
            InstallSystemCertificateActivity.class, FirefoxInstallRootCertificateActivity.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.certificate_settings)));
        listView.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, SCREENS[position])));
        setContentView(listView);
    }
}
