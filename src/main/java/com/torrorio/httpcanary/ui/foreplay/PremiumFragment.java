package com.torrorio.httpcanary.ui.foreplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrorio.httpcanary.jni.Bridge;
import com.torrorio.httpcanary.ui.premium.PremiumActivateActivity;
import com.httpcanary.pro.R;

/**
 * Setup step shown once the trial is over: it offers the activation screen. Whatever that screen
 * ends with, the setup goes on.
 */
public final class PremiumFragment extends BaseForeplayFragment {

    private static final int REQUEST_ACTIVATE = 3;

    /**
     * The native licence state gives the end of the trial in milliseconds; the trial is over once
     * that time has passed.
     */
    public static boolean isTrialExpired(Context context) {
        return Bridge.random().l(context) <= System.currentTimeMillis();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return ForeplayViews.create(inflater.getContext(), R.string.str0183, this::openActivation);
    }

    private void openActivation(View view) {
        startActivityForResult(new Intent(context, PremiumActivateActivity.class), REQUEST_ACTIVATE);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ACTIVATE) {
            finishStep();
        }
    }
}
