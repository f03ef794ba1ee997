package com.torrorio.httpcanary.ui.filter;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.httpcanary.ui.common.CommonPortInputActivity;
import com.httpcanary.pro.R;

/**
 * The port filter list: the capture's ports to choose from, and new ones typed in CommonPortInputActivity.
 */
public class FilterPortActivity extends ItemPickerActivity {

    @Override
    protected int getTitleRes() {
        return R.string.str0157;
    }

    @NonNull
    @Override
    protected Class<? extends BaseActivity> getPickerActivityClass() {
        return CommonPortInputActivity.class;
    }

    @Nullable
    @Override
    protected String extractValue(@NonNull Intent data) {
        return data.getStringExtra(CommonPortInputActivity.EXTRA_PORT);
    }
}
