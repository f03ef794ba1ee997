package com.torrorio.httpcanary.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.ui.others.EULAActivity;

/**
 * The launcher, also opened by the capture notification. Once home has been reached it goes
 * straight back there; before that the first-run screens start with the licence agreement.
 */
public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        if (StoragePaths.openStore().getBoolean(HomeActivity.PREF_SETUP_DONE, false)) {
            intent = new Intent(this, HomeActivity.class);
            // A home screen that is already open is brought back rather than opened twice.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent = new Intent(this, EULAActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
