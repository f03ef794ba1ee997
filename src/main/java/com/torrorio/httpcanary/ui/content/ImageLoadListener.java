/*
 * Glide request listener for an image content view that makes the ImageView open a full-screen
 * image preview once the drawable has loaded. It keeps the view, Uri and MIME type it was built
 * with, and uses only the context of the given ContentViewFactory to start the activity. Both
 * callbacks return false, so Glide's normal handling of the target runs on success and on failure.
 */
package com.torrorio.httpcanary.ui.content;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.torrorio.httpcanary.model.MimeType;
import com.torrorio.httpcanary.ui.preview.PreviewImageActivity;

final class ImageLoadListener implements RequestListener<Drawable> {

    private static short[] encodedChars = {-5989, -5988, -6009, -9531, -9535, -9531, -9523, -9595, -9508, -9519, -9512, -9523};

    /**
     * Returns the shorts from offset up to, but not including, offset2, each XORed with xorKey and
     * cast to char; a bad range throws.
     */
    private static String decodeString(int offset, int offset2, int xorKey) {
        char[] chars = new char[offset2 - offset];
        for (int i = 0; i < offset2 - offset; i++) {
            chars[i] = (char) (encodedChars[offset + i] ^ xorKey);
        }

        return new String(chars);
    }

    final ImageView imageView;
    final Uri uri;
    final MimeType mimeType;
    final ContentViewFactory factory;

    ImageLoadListener(ContentViewFactory factory, ImageView imageView, Uri uri, MimeType mimeType) {
        this.factory = factory;
        this.imageView = imageView;
        this.uri = uri;
        this.mimeType = mimeType;
    }

    private void openImagePreview(final Uri uri, final MimeType contentType, View view) {
        Intent intent = new Intent(this.factory.context, PreviewImageActivity.class);
        intent.putExtra(decodeString(0, 3, -5906), uri);
        // The MIME type travels as its toString form, so the receiving activity gets a String
        // extra, not the enum.
        intent.putExtra(decodeString(3, 12, -9560), contentType.toString());
        if (!(this.factory.context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        this.factory.context.startActivity(intent);
    }

    @Override
    public final boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // Returning false leaves failure handling to Glide's target, and no click listener is
        // installed on this path.
        return false;
    }

    @Override
    public final boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // The image only becomes clickable once onResourceReady runs, so an image that never reaches it opens no
        // preview.
        imageView.setOnClickListener(resView -> openImagePreview(uri, mimeType, resView));

        // Returning false lets Glide still set the drawable into imageView.
        return false;
    }
}
