package com.torrorio.httpcanary.utils.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.GlideModule;

/**
 * Teaches Glide to load AppIconModel (app icons). Glide finds it through the manifest's
 * meta-data entry naming this class with the value "GlideModule".
 */
public final class AppIconGlideModule implements GlideModule {

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.prepend(AppIconModel.class, Drawable.class, new AppIconModelLoader.Factory(context));
    }
}
