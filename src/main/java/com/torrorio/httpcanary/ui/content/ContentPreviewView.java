/*
 * Renders a preview of a captured body inside this frame. previewUri rejects types that can't be
 * previewed and opens the URI on the calling thread. It then hands the stream to
 * BackgroundExecutor, where cacheStreamAndPreview writes the decoded body through
 * EncodedBodyInputStream into a timestamp-named cache file. That file's URI is posted back to the
 * UI thread, where showPreview picks a child view from ContentViewFactory by MIME type. An
 * unopenable URI shows the placeholder; an unsupported type, an IOException or an unmatched type
 * shows the fallback text.
 */
package com.torrorio.httpcanary.ui.content;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torrorio.httpcanary.body.EncodedBodyInputStream;
import com.torrorio.httpcanary.model.ContentInfo;
import com.torrorio.httpcanary.model.MediaType;
import com.torrorio.httpcanary.model.MimeType;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.common.util.IoUtils;
import com.httpcanary.pro.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ContentPreviewView extends FrameLayout {

    private TextView placeholderText;
    private TextView fallbackText;
    private ContentViewFactory previewFactory;
    /**
     * Read by the background copy and by showPreview; once true, the copy closes its stream unused
     * and no preview view is added.
     */
    boolean released;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        placeholderText = findViewById(R.id.id013a);
        fallbackText = findViewById(R.id.id0137);
        // The factory gets this view as well as the context, and showPreview needs it, so
        // previewUri is only usable after inflation.
        previewFactory = new ContentViewFactory(getContext(), this);
    }

    private void showPlaceholder() {
        placeholderText.setVisibility(View.VISIBLE);
    }

    private void showFallbackText() {
        fallbackText.setVisibility(View.VISIBLE);
    }

    public ContentPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * bodyOffset is not used here; it is passed unchanged to EncodedBodyInputStream on the
     * background thread.
     */
    public final void previewUri(final Uri uri, final ContentInfo info, final int bodyOffset) {
        if (info == null || info.type == null
                || !info.type.mimeType().isSupportPreview()) {
            scheduleFallback();
            return;
        }
        final InputStream stream;
        try {
            // Opening happens before the background hop, so a missing file shows the placeholder
            // right away and only the copy runs off the UI thread.
            stream = getContext().getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            showPlaceholder();
            return;
        }
        if (stream == null) {
            showPlaceholder();
            return;
        }
        BackgroundExecutor.execute(() -> cacheStreamAndPreview(stream, info, bodyOffset));
    }

    private void scheduleFallback() {
        // Posting moves the visibility change onto the UI thread, which is why the background copy
        // can call this from its catch block.
        post(this::showFallbackText);
    }

    private void showPreview(final Uri uri, final MediaType type) {
        if (released) return;
        final ContentViewFactory factory = previewFactory;
        View view = null;
        if (type != null) {
            final MimeType mimeType = type.mimeType();
            if (mimeType != null) {
                // Audio types, including M3U8, go to the audio view, video containers to the video
                // view, images to Glide, text and both JSON types to the JSON view, GZIP to the
                // text view and FORM to the query view.
                switch (mimeType) {
                    case MP3:
                    case MP4A:
                    case MPEG_AUDIO:
                    case OGA:
                    case X_AAC:
                    case WAVE:
                    case X_WAV:
                    case WAV:
                    case WEBM_AUDIO:
                    case OPUS:
                    case AAC:
                    case M3U8:
                        view = factory.createAudioView(uri, mimeType);
                        break;
                    case AVI:
                    case MKV:
                    case MOV:
                    case FLV:
                    case WMV:
                    case MP4:
                    case RMVB:
                    case MPEG_VIDEO:
                    case WEBM_VIDEO:
                        view = factory.createVideoView(uri, mimeType);
                        break;
                    case PNG:
                    case JPEG:
                    case JPG:
                    case BMP:
                    case GIF:
                    case WEBP: {
                        final ImageView imageView = (ImageView) factory.inflateLayout(R.layout.layout00d6);
                        // Glide loads asynchronously, so the ImageView is added empty now and
                        // filled later; the listener receives the factory, view, URI and MIME type
                        // to handle the load result.
                        Glide.with(factory.context).load(uri)
                                .listener(new ImageLoadListener(factory, imageView, uri, mimeType))
                                .into(imageView);
                        view = imageView;
                        break;
                    }
                    case TEXT:
                    case JSON:
                    case JSON2:
                        view = factory.createJsonView(uri, type);
                        break;
                    case GZIP:
                        view = factory.createTextView(uri, type);
                        break;
                    case FORM:
                        view = factory.createQueryView(uri, type);
                        break;
                    default:
                        break;
                }
            }
        }
        // Reached with a null type, a null MIME type or any type the switch leaves out.
        if (view == null) {
            scheduleFallback();
            return;
        }
        addView(view);
    }

    private void cacheStreamAndPreview(final InputStream stream, final ContentInfo info,
            final int bodyOffset) {
        if (released) {
            IoUtils.closeQuietly(stream);
            return;
        }
        InputStream decodedStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            final File cacheDir = new File(getContext().getExternalCacheDir(), decode(0, 7, -8422));
            // A failed mkdirs becomes an IOException so the catch below shows the fallback text,
            // as a failed copy does.
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                throw new IOException(decode(7, 34, -5127));
            }
            final File tempFile = new File(cacheDir, String.valueOf(System.currentTimeMillis()));
            decodedStream = new EncodedBodyInputStream(stream, info, bodyOffset);
            fileOutputStream = new FileOutputStream(tempFile);
            IoUtils.copy(decodedStream, fileOutputStream);
            final Uri uri = Uri.fromFile(tempFile);
            final MediaType mediaType = info.type;
            post(() -> showPreview(uri, mediaType));
        } catch (IOException e) {
            scheduleFallback();
        } finally {
            IoUtils.closeQuietly(decodedStream);
            // When the wrapper was never built, the raw stream is closed directly so an early
            // failure does not leave it open.
            if (decodedStream == null) IoUtils.closeQuietly(stream);
            IoUtils.closeQuietly(fileOutputStream);
        }
    }

    private static short[] encodedChars = new short[]{-8342, -8344, -8321, -8340, -8333, -8321, -8339, -5190, -5224, -5225, -5159, -5225, -5226, -5235, -5159, -5222, -5237, -5220, -5224, -5235, -5220, -5159, -5239, -5237, -5220, -5233, -5232, -5220, -5234, -5159, -5219, -5232, -5237, -5161};

    /**
     * XORs each short in encodedChars[start, end) with key to make one char; decode(7, 34, key)
     * reads 27 entries and returns 27 characters.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encodedChars[start + i] ^ key);
        }
        return new String(chars);
    }
}
