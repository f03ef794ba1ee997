/*
 * Lists installed apps that the user can pick as a target and returns the chosen package name.
 * onCreate reads a list of package names from an extra and starts loadInstalledApps on a
 * background thread. The loader drops this app's own package and the passed packages, keeps only
 * apps that request one fixed permission, and moves apps named in a stored JSON list to the front.
 * It then posts the list to the UI thread, where allApps keeps the full list for the search filter
 * and for restoring it when search closes. A click on a package already recorded in
 * selectedPackages shows a toast instead of returning a result.
 */
package com.torrorio.httpcanary.ui.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.torrorio.common.util.BaseItemAdapter;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.base.BaseSelectActivity;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.capture.RiskLevel;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.utils.glide.AppIconModel;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.httpcanary.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AddTargetAppActivity extends BaseSelectActivity<AddTargetAppActivity.AppItem> {
    private static short[] encodedStrings = {12091, 12077, 12068, 12077, 12075, 12092, 12077, 12076, 12055, 12073, 12088, 12088,
            -1132, -1150, -1133, -1133, -1138, -1143, -1152, -1132, -1096, -1146, -1129, -1129, -1096, -1136, -1137,
            -1138, -1133, -1150, -1096, -1141, -1138, -1132, -1133, -1096, -1131, -1150, -1148, -1150, -1143, -1133,
            -1141, -1122, -2370, -2383, -2373, -2387, -2384, -2378, -2373, -2319, -2385, -2374, -2387, -2382, -2378,
            -2388, -2388, -2378, -2384, -2383, -2319, -2410, -2415, -2421, -2406, -2419, -2415, -2406, -2421, 30302,
            30280, 30273, 30280, 30286, 30297, 30280, 30281, 30322, 30284, 30301, 30301, 30302};
    /**
     * The result key under which onItemClick returns the chosen package name.
     */
    public static final String EXTRA_PACKAGE_NAME = decode(0, 12, 12104);
    /**
     * Filled by the loader with installed packages found in Capture's metaDataApps; onItemClick
     * refuses these.
     */
    private List<String> selectedPackages;
    private List<AppItem> allApps;

    // Decodes a XOR-masked string stored in encodedStrings[start, end).
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encodedStrings[start + i] ^ key);
        }
        return new String(chars);
    }

    private void loadInstalledApps(final List<String> userSelected) {
        PackageManager pm = getPackageManager();
        List<PackageInfo> installedApps = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        // With no installed packages, no UI update is posted, so allApps keeps its initial null
        // and the list stays unset.
        if (CollectionUtils.isEmpty(installedApps)) {
            return;
        }
        List<String> highlightedPackages = null;
        // A stored JSON array of package names is read under a fixed key and parsed into a
        // List<String>; these apps go to the front of the result.
        String highlightedPackagesStr = StoragePaths.openStore().getString(decode(12, 44, -1049));
        if (!TextUtils.isEmpty(highlightedPackagesStr)) {
            highlightedPackages = App.getLogger().fromJson(highlightedPackagesStr, new TypeToken<List<String>>(){}.getType());
        }
        // Keyed by package name so the highlighted items can be put in the stored list's order
        // afterwards.
        Map<String, AppItem> highlightedApps = new ArrayMap<>();
        List<AppItem> otherApps = new ArrayList<>();
        // The loop walks a copy, so removing entries from installedApps inside it does not disturb
        // the iteration.
        List<PackageInfo> apps = new ArrayList<>(installedApps);
        for (PackageInfo app : apps) {
            // This app's own package is never offered.
            if (app.packageName.equals(getPackageName())) {
                continue;
            }
            // This check runs before the user-selected skip, so a package can be marked here even
            // when it is left out of the list.
            if (Capture.getInstance().metaDataApps.contains(app.packageName)) {
                selectedPackages.add(app.packageName);
            }
            // Packages passed in by the caller are skipped entirely and never shown.
            if (!CollectionUtils.isEmpty(userSelected) && userSelected.contains(app.packageName)) {
                installedApps.remove(app);
                continue;
            }
            // Apps that request no permissions never appear; the rest are kept only if one
            // requested permission equals the fixed value.
            if (app.requestedPermissions != null && app.requestedPermissions.length > 0) {
                for (String p : app.requestedPermissions) {
                    if (decode(44, 71, -2337).equals(p)) {
                        if (!CollectionUtils.isEmpty(highlightedPackages) && highlightedPackages.contains(app.packageName)) {
                            highlightedApps.put(app.packageName, new AppItem(app.packageName, pm.getApplicationLabel(app.applicationInfo)));
                        } else {
                            otherApps.add(new AppItem(app.packageName, pm.getApplicationLabel(app.applicationInfo)));
                        }
                        // The break adds an app at most once, even if it lists the permission
                        // twice.
                        break;
                    }
                }
            }
        }

        // Each hit is inserted at index 0, so the stored order ends up reversed at the front:
        // stored [A, B, C] gives C, B, A followed by the other apps.
        if (!CollectionUtils.isEmpty(highlightedPackages)) {
            for (String packageName : highlightedPackages) {
                AppItem highlightedApp = highlightedApps.get(packageName);
                if (highlightedApp != null) {
                    otherApps.add(0, highlightedApp);
                }
            }
        }
        // The list was built on a background thread and is handed to the UI thread before it
        // touches the adapter.
        runOnUiThread(() -> onAppsLoaded(otherApps));
    }

    private void onAppsLoaded(final List<AppItem> apps) {
        // Keeps the unfiltered list so that search can filter it and closing search can restore
        // it.
        allApps = apps;
        setData(apps);
    }

    /**
     * Returning true overrides SearchView's default close behaviour after the full list is
     * restored.
     */
    private boolean onSearchClosed() {
        setData(allApps);
        return true;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra may be absent; the loader consults it only when it is non-empty.
        List<String> userSelectedPackages = getIntent().getStringArrayListExtra(decode(71, 84, 30253));
        // Created before the loader starts, because the background thread adds to it.
        selectedPackages = new ArrayList<>();
        BackgroundExecutor.execute(() -> loadInstalledApps(userSelectedPackages));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu001b, menu);
        MenuItem searchItem = menu.findItem(R.id.id0194);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.str0381));
        // The search field opens expanded as soon as the menu is created.
        searchView.onActionViewExpanded();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public final boolean onQueryTextSubmit(String query) {
                // False leaves submit handling to SearchView; filtering already happens as the
                // text changes.
                return false;
            }

            @Override
            public final boolean onQueryTextChange(String newText) {
                // Until loading finishes, typing does not filter anything.
                if (!CollectionUtils.isEmpty(allApps)) {
                    List<AppItem> filterApps = new ArrayList<>();
                    for (AppItem app : allApps) {
                        // A case-insensitive substring match on either the package name or the
                        // label; for example, "cam" matches the label "Camera".
                        if (app.packageName.toLowerCase().contains(newText.toLowerCase()) || app.appLabel.toString().toLowerCase().contains(newText.toLowerCase())) {
                            filterApps.add(app);
                        }
                    }
                    setData(filterApps);
                }
                // True marks the query change as handled.
                return true;
            }
        });
        searchView.setOnCloseListener(this::onSearchClosed);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected final void onItemClick(Object item) {
        AppItem app = (AppItem) item;
        // A package already marked as selected shows a toast and keeps the screen open.
        if (selectedPackages.contains(app.packageName)) {
            ToastUtils.showToast(findViewById(android.R.id.content), R.string.str0047);
            return;
        }
        Intent result = new Intent();
        result.putExtra(EXTRA_PACKAGE_NAME, app.packageName);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected final boolean onItemLongClick(Object item) {
        return false;
    }

    @Override
    protected final BaseItemAdapter<AppItem> createAdapter() {
        return new BaseItemAdapter<AppItem>(this) {
            @Override
            protected final int getLayoutId(int position) {
                return R.layout.layout0086;
            }

            @Override
            protected final void bindView(View convertView, AppItem item, int position) {
                AppItem app = item;
                ImageView icon = findView(convertView, R.id.id0046);
                // The icon is loaded through Glide with a model keyed by package name.
                Glide.with(context).asDrawable().load(new AppIconModel(app.packageName)).into(icon);
                ImageView risk = findView(convertView, R.id.id0049);
                // The risk level is looked up each time a row is bound; any level other than the
                // three known ones clears the badge.
                RiskLevel level = RiskLevel.getLevel(context, app.packageName);
                if (level == RiskLevel.GREEN) {
                    risk.setImageResource(R.drawable.draw01ab);
                } else if (level == RiskLevel.YELLOW) {
                    risk.setImageResource(R.drawable.draw01ad);
                } else if (level == RiskLevel.RED) {
                    risk.setImageResource(R.drawable.draw01ac);
                } else {
                    risk.setImageDrawable(null);
                }
                // The listener is set on every bind, so a row's badge always opens the dialog for
                // the item just bound.
                risk.setOnClickListener(v -> showRiskDialog(level, v));

                TextView title = findView(convertView, R.id.id0047);
                title.setText(app.appLabel);
                TextView desc = findView(convertView, R.id.id0048);
                desc.setText(app.packageName);
            }

            private void showRiskDialog(RiskLevel level, View view) {
                // A null level opens nothing; a non-null level other than the three known ones
                // shows a dialog with only the negative button.
                if (level == null) {
                    return;
                }
                ListeningDialogBuilder builder = new ListeningDialogBuilder(AddTargetAppActivity.this);
                if (level == RiskLevel.GREEN) {
                    builder.setTitle(R.string.str034a);
                    builder.setMessage(AddTargetAppActivity.this.getString(R.string.str0349));
                } else if (level == RiskLevel.YELLOW) {
                    builder.setTitle(R.string.str034e);
                    builder.setMessage(AddTargetAppActivity.this.getString(R.string.str034d));
                } else if (level == RiskLevel.RED) {
                    builder.setTitle(R.string.str034c);
                    builder.setMessage(AddTargetAppActivity.this.getString(R.string.str034b));
                }
                builder.setNegativeButton(R.string.str00de, null);
                builder.show();
            }
        };
    }

    /**
     * Immutable pair of a package name and its display label; the search compares both.
     */
    static final class AppItem {
        final String packageName;
        final CharSequence appLabel;

        AppItem(final String packageName, final CharSequence appLabel) {
            this.packageName = packageName;
            this.appLabel = appLabel;
        }
    }
}
