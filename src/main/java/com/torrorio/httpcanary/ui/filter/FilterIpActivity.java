package com.torrorio.httpcanary.ui.filter;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.httpcanary.ui.common.CommonIpInputActivity;
import com.httpcanary.pro.R;

/**
 * The IP filter list: the capture's IPs to choose from, and new ones typed in CommonIpInputActivity.
 */
public class FilterIpActivity extends ItemPickerActivity {

    @Override
    protected int getTitleRes() {
        return R.string.str014f;
    }

    @NonNull
    @Override
    protected Class<? extends BaseActivity> getPickerActivityClass() {
        return CommonIpInputActivity.class;
    }

    @Nullable
    @Override
    protected String extractValue(@NonNull Intent data) {
        return data.getStringExtra(CommonIpInputActivity.EXTRA_IP);
    }
}
