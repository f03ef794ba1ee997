package com.torrorio.httpcanary.utils.glide;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

/**
 * Loads an AppIconModel as the icon the package manager holds for its package.
 */
public final class AppIconModelLoader implements ModelLoader<AppIconModel, Drawable> {

    private final Context context;

    AppIconModelLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public LoadData<Drawable> buildLoadData(@NonNull AppIconModel model, int width, int height,
                                            @NonNull Options options) {
        return new LoadData<>(new ObjectKey(model), new IconFetcher(context, model.packageName));
    }

    @Override
    public boolean handles(@NonNull AppIconModel model) {
        return true;
    }

    public static final class Factory implements ModelLoaderFactory<AppIconModel, Drawable> {

        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public ModelLoader<AppIconModel, Drawable> build(@NonNull MultiModelLoaderFactory factory) {
            return new AppIconModelLoader(context);
        }

        @Override
        public void teardown() {
        }
    }

    private static final class IconFetcher implements DataFetcher<Drawable> {

        private final Context context;
        private final String packageName;

        IconFetcher(Context context, String packageName) {
            this.context = context;
            this.packageName = packageName;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Drawable> callback) {
            try {
                callback.onDataReady(context.getPackageManager().getApplicationIcon(packageName));
            } catch (PackageManager.NameNotFoundException e) {
                // An uninstalled package fails the load, so the request shows its error drawable.
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<Drawable> getDataClass() {
            return Drawable.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }
    }
}
