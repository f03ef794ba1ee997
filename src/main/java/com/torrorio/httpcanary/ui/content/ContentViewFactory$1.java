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

/**
 * Image-load listener for one image; both callbacks return false.
 */
final class ContentViewFactory$1 implements RequestListener<Drawable> {

    private static short[] encodedChars = {-5989, -5988, -6009, -9531, -9535, -9531, -9523, -9595, -9508, -9519, -9512, -9523};

    private static String decodeString(int offset, int offset2, int xorKey) {
        char[] chars = new char[offset2 - offset];
        for (int i = 0; i < offset2 - offset; i++) {
            chars[i] = (char) (encodedChars[offset + i] ^ xorKey);
        }

        return new String(chars);
    }

    /**
     * Values captured for the image preview: the target view, content Uri and MIME type.
     */
    final ImageView val$imageView;
    final Uri val$resId;
    final MimeType val$contentType;
    final ContentViewFactory this$0;

    ContentViewFactory$1(ContentViewFactory factory, ImageView imageView, Uri resId, MimeType contentType) {
        this.this$0 = factory;
        this.val$imageView = imageView;
        this.val$resId = resId;
        this.val$contentType = contentType;
    }

    private void openImagePreview(final Uri resId, final MimeType contentType, View view) {
        Intent intent = new Intent(this.this$0.context, PreviewImageActivity.class);
        intent.putExtra(decodeString(0, 3, -5906), resId);
        intent.putExtra(decodeString(3, 12, -9560), contentType.toString());
        // Outside an Activity, Android only starts the activity with FLAG_ACTIVITY_NEW_TASK.
        if (!(this.this$0.context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        this.this$0.context.startActivity(intent);
    }

    @Override
    public final boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        return false;
    }

    @Override
    public final boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // The image only becomes clickable once onResourceReady runs, so an image that never reaches it opens no
        // preview.
        val$imageView.setOnClickListener(resView -> openImagePreview(val$resId, val$contentType, resView));

        return false;
    }
}
