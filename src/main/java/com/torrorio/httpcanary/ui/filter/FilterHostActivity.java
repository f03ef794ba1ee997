package com.torrorio.httpcanary.ui.filter;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.httpcanary.ui.common.CommonHostInputActivity;
import com.httpcanary.pro.R;

/**
 * The host filter list: the capture's hosts to choose from, and new ones typed in CommonHostInputActivity.
 */
public class FilterHostActivity extends ItemPickerActivity {

    @Override
    protected int getTitleRes() {
        return R.string.str0148;
    }

    @NonNull
    @Override
    protected Class<? extends BaseActivity> getPickerActivityClass() {
        return CommonHostInputActivity.class;
    }

    @Nullable
    @Override
    protected String extractValue(@NonNull Intent data) {
        return data.getStringExtra(CommonHostInputActivity.EXTRA_HOST);
    }
}
