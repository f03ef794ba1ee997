package com.torrorio.httpcanary.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.httpcanary.base.StringItemsSelectListActivity;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.ui.filter.ItemPickerActivity;
import com.httpcanary.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The DNS servers the capture uses. New ones are typed in AddDNSServerActivity; the chosen ones are
 * stored (a JSON list, under the key SettingsActivity shows them from) when the user leaves the screen, and
 * SettingsActivity then restarts the capture.
 */
public final class DNSServerActivity extends ItemPickerActivity {

    /** The stored servers, in their order; empty when none are set. */
    public static List<String> getServers() {
        String value = StoragePaths.openStore().getString(SettingsActivity.KEY_DNS_SERVERS);
        if (TextUtils.isEmpty(value)) {
            return new ArrayList<>();
        }
        return App.getLogger().fromJson(value, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ArrayList<String> servers = new ArrayList<>(getServers());
        getIntent().putStringArrayListExtra(StringItemsSelectListActivity.SELECTED_EXTRA, servers);
        getIntent().putStringArrayListExtra(StringItemsSelectListActivity.ITEMS_EXTRA, servers);
        getIntent().putExtra(StringItemsSelectListActivity.TITLE_EXTRA, getString(R.string.settings_dns_servers));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        StoragePaths.openStore().putString(SettingsActivity.KEY_DNS_SERVERS, App.getLogger().toJson(getSelectedItems())).apply();
        super.onBackPressed();
    }

    @Override
    protected int getTitleRes() {
        return R.string.str0386;
    }

    @NonNull
    @Override
    protected Class<? extends BaseActivity> getPickerActivityClass() {
        return AddDNSServerActivity.class;
    }

    @Nullable
    @Override
    protected String extractValue(@NonNull Intent data) {
        return data.getStringExtra(AddDNSServerActivity.EXTRA_DNS_SERVER);
    }
}
