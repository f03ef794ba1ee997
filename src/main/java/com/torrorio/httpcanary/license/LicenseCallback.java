package com.torrorio.httpcanary.license;

import android.content.Context;
import android.view.View;

import com.torrorio.httpcanary.App;

/**
 * The licence core App hands out through getCore(); a view registered with it runs the check on click.
 */
public interface LicenseCallback extends View.OnClickListener {

    String getKey();

    void onAppStart(Context context);

    String getName();

    void onCheck(Context context);

    String getDownloadUrl(Context context);

    boolean shouldShowMarket(Context context);

    boolean hasInstallerFile(Context context);

    default void init(Context context) {
        onAppStart(context);
    }

    default void register(View view) {
        view.setOnClickListener(this);
    }

    default boolean isPlayInstall(Context context) {
        return shouldShowMarket(context);
    }

    default String getAppDataDir() {
        return App.getInstance().getApplicationInfo().dataDir;
    }

    default String getAppFilesDir() {
        return App.getInstance().getFilesDir().getPath();
    }
}
