package com.torrorio.httpcanary.ui.foreplay;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Setup step that asks for the VPN permission the capture needs. The step ends at once when the
 * permission is already held, and after the system dialog when the user grants it.
 */
public final class VpnPermissionFragment extends BaseForeplayFragment {

    private static final int REQUEST_VPN = 1;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return ForeplayViews.create(inflater.getContext(), com.httpcanary.pro.R.string.str016d, this::requestPermission);
    }

    private void requestPermission(View view) {
        Intent intent = VpnService.prepare(context);
        if (intent == null) {
            finishStep();
            return;
        }
        startActivityForResult(intent, REQUEST_VPN);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refusal leaves the step open, so the user can ask again.
        if (requestCode == REQUEST_VPN && resultCode == Activity.RESULT_OK) {
            finishStep();
        }
    }
}
