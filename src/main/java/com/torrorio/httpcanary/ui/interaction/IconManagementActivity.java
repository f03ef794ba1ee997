package com.torrorio.httpcanary.ui.interaction;

import android.os.Bundle;
import android.widget.ImageView;

import com.torrorio.httpcanary.base.BaseActivity;

/**
 * Shows the icon the app currently stands under.
 */
public class IconManagementActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
        setContentView(icon);
    }
}
