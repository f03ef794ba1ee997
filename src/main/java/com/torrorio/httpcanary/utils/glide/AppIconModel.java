package com.torrorio.httpcanary.utils.glide;

import androidx.annotation.NonNull;

/**
 * What Glide loads for an installed app's icon: the app's package name. Equal package names give
 * equal models, so Glide's caches share one icon per app.
 */
public final class AppIconModel {

    public final String packageName;

    public AppIconModel(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppIconModel && packageName.equals(((AppIconModel) o).packageName);
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return packageName;
    }
}
