/*
 * Builds inline preview views for captured bodies stored as files behind file Uris: JSON is parsed
 * and pretty-printed, query text is split into key/value lines, plain text is read on a background
 * thread, and audio and video get tap targets. Each create method inflates its layout against the
 * shared container without attaching it, and returns null when the content cannot be shown, so
 * callers must handle null. A tap launches a preview activity through an Intent whose extra keys
 * come from decodeString. ImageLoadListener reuses the context field to launch its own preview.
 */
package com.torrorio.httpcanary.ui.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.FileUtils;
import com.torrorio.common.util.IoUtils;
import com.torrorio.httpcanary.body.GzipInputStream;
import com.torrorio.httpcanary.model.MediaType;
import com.torrorio.httpcanary.model.MimeType;
import com.torrorio.httpcanary.ui.preview.PreviewAudioActivity;
import com.torrorio.httpcanary.ui.preview.PreviewFormActivity;
import com.torrorio.httpcanary.ui.preview.PreviewJsonActivity;
import com.torrorio.httpcanary.ui.preview.PreviewVideoActivity;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.widget.UiUtils;
import com.httpcanary.pro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

final class ContentViewFactory {

    /**
     * Character table read only through decodeString; slices of it become Intent extra keys and
     * the separators used by createQueryView.
     */
    private static short[] encodedChars = {-591, -586, -595, -4262, -4259, -4282, -1755, -1733, -1738, -1754, -1734, -5294, -5281, -5293, -5283, -5294, -5298, -8717, -8713, -8717, -8709, -8781, -8726, -8729, -8722, -8709, -7257, -7264, -7237, -9151, -9147, -9151, -9143, -9215, -9128, -9131, -9124, -9143, -7393, -7400, -7421, -9759, -9750, -9757, -9744, -9743, -9753, -9738, -7666, -7671, -7662, -2247, -2267, -2267, -2271, -2197, -2178, -2178, -2271, -2269, -2252, -2265, -2248, -2252, -2266, -2194, -3134, -951, -951, -404, -5370, -5370};

    /**
     * Takes indices offset (inclusive) to offset2 (exclusive) and XORs each short with xorKey
     * before casting to char, so decodeString(0, 3, k) yields a 3-character string; offset2 below
     * offset or past the array end throws.
     */
    private static String decodeString(int offset, int offset2, int xorKey) {
        char[] chars = new char[offset2 - offset];
        for (int i = 0; i < offset2 - offset; i++) {
            chars[i] = (char) (encodedChars[offset + i] ^ xorKey);
        }

        return new String(chars);
    }

    /**
     * Package-visible because ImageLoadListener reads it to start its activity.
     */
    Context context;
    /**
     * Serves only as the parent for layout parameters during inflation; no view is attached to it
     * here.
     */
    private ViewGroup container;

    ContentViewFactory(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;
    }

    private void openFormPreview(final Uri uri, View view) {
        Intent intent = new Intent(context, PreviewFormActivity.class);
        intent.putExtra(decodeString(0, 3, -572), uri);
        // startActivity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so the flag is
        // added only in that case; the other open methods repeat this check.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    private void openVideoPreview(final Uri uri, final ImageView thumbView, final MimeType contentType, View view) {
        Intent intent = new Intent(context, PreviewVideoActivity.class);
        intent.putExtra(decodeString(3, 6, -4305), uri);
        // Width and height are read when the play button is tapped, after layout, so they carry
        // the thumbnail's on-screen size.
        intent.putExtra(decodeString(6, 11, -1710), thumbView.getWidth());
        intent.putExtra(decodeString(11, 17, -5318), thumbView.getHeight());
        intent.putExtra(decodeString(17, 26, -8802), contentType.toString());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    private void openAudioPreview(final Uri uri, final MimeType contentType, View view) {
        Intent intent = new Intent(context, PreviewAudioActivity.class);
        intent.putExtra(decodeString(26, 29, -7214), uri);
        intent.putExtra(decodeString(29, 38, -9172), contentType.toString());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    private void openJsonPreview(final Uri uri, final Charset charset, View view) {
        Intent intent = new Intent(context, PreviewJsonActivity.class);
        intent.putExtra(decodeString(38, 41, -7318), uri);
        // The charset extra is sent only when the media type names one; otherwise the receiver
        // gets no charset key at all.
        if (charset != null) {
            intent.putExtra(decodeString(41, 48, -9854), charset.name());
        }

        intent.putExtra(decodeString(48, 51, -7557), uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    /**
     * attachToRoot is false, so the container only supplies layout parameters and the caller must
     * add the returned view itself.
     */
    final View inflateLayout(int resId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(resId, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    final View createJsonView(final Uri uri, MediaType contentType) {
        final Charset charset = contentType.charset();
        String fileName = uri.getPath();
        if (fileName == null) return null;

        // Check JSON content.
        FileInputStream fileInputStream = null;
        InputStreamReader reader = null;
        String source;
        try {
            fileInputStream = new FileInputStream(fileName);
            // With no charset in the media type the reader falls back to the platform default
            // charset.
            if (charset == null) {
                reader = new InputStreamReader(fileInputStream);
            } else {
                reader = new InputStreamReader(fileInputStream, charset.name());
            }

            new JsonParser();
            // The whole file is parsed; malformed JSON, a read error or an unknown charset name
            // all land in the catch, set source to null and produce no view.
            JsonElement element = JsonParser.parseReader(reader).deepCopy();
            GsonBuilder builder = new GsonBuilder();
            builder.setPrettyPrinting();
            // serializeNulls keeps JSON null members in the printed output instead of dropping
            // them.
            builder.serializeNulls();
            source = builder.create().toJson(element);
        } catch (Exception ignored) {
            source = null;
        } finally {
            IoUtils.closeQuietly(reader);
            IoUtils.closeQuietly(fileInputStream);
        }

        if (source == null) return null;

        View view = inflateLayout(R.layout.layout00d7);
        TextView textView = view.findViewById(R.id.id01ed);
        textView.setText(source);
        UiUtils.setTapListener(textView, resView -> openJsonPreview(uri, charset, resView));

        return view;
    }

    /**
     * No content is read here; the whole inflated view acts as the tap target for the audio
     * preview.
     */
    final View createAudioView(final Uri uri, final MimeType contentType) {
        View view = inflateLayout(R.layout.layout00d4);
        view.setOnClickListener(resView -> openAudioPreview(uri, contentType, resView));

        return view;
    }

    final View createQueryView(final Uri fileUri, final MediaType contentType) {
        final Uri uri;
        try {
            String fileName = fileUri.getPath();
            if (fileName == null) return null;

            String query = FileUtils.readText(fileName, contentType.charset());
            if (query != null) {
                // The file's text gets a fixed decoded prefix before Uri.parse, so its parameters
                // can be read back with getQueryParameterNames and getQueryParameters.
                uri = Uri.parse(decodeString(51, 66, -2223) + query);
            } else {
                uri = null;
            }
        } catch (IOException ignored) {
            return null;
        }
        if (uri == null) return null;

        // Extract all keys.
        Set<String> keys = uri.getQueryParameterNames();
        // A Uri with no query parameters gives no view.
        if (CollectionUtils.isEmpty(keys)) return null;

        // Build the query string.
        StringBuilder queryString = new StringBuilder();
        // Names come from a Set, so each appears once, but getQueryParameters returns every value
        // of a repeated name, so a=1&a=2 emits two lines for a.
        for (String key : keys) {
            List<String> values = uri.getQueryParameters(key);
            // A name with no values is still listed, followed directly by the two separator pieces
            // with nothing between them.
            if (CollectionUtils.isEmpty(values)) {
                queryString.append(key).append(decodeString(66, 67, -3073)).append(decodeString(67, 69, -957));
                continue;
            }

            for (String value : values) {
                queryString.append(key).append(decodeString(69, 70, -431)).append(value).append(decodeString(70, 72, -5364));
            }
        }

        View view = inflateLayout(R.layout.layout00d5);
        TextView textView = view.findViewById(R.id.id01ea);
        textView.setText(queryString.toString());
        // The tap passes the reconstructed Uri, not the file Uri, to the form preview.
        UiUtils.setTapListener(textView, resView -> openFormPreview(uri, resView));

        return view;
    }

    final View createVideoView(final Uri uri, final MimeType contentType) {
        View view = inflateLayout(R.layout.layout00d9);
        final ImageView imageView = view.findViewById(R.id.id01f6);
        final ImageView playView = view.findViewById(R.id.id01f7);

        // playView stays hidden until the listener's onResourceReady makes it visible.
        Glide.with(context)
                .asBitmap().load(uri)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public final boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning true marks the failure as handled, so Glide does not call the
                        // target's failure handling and the play button stays hidden.
                        return true;
                    }

                    @Override
                    public final boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        playView.setVisibility(View.VISIBLE);
                        // Returning false lets Glide go on to place the decoded bitmap into
                        // imageView.
                        return false;
                    }
                })
                .into(imageView);

        // The listener is set at once, but a hidden view takes no clicks, so taps only work after
        // a frame has loaded.
        playView.setOnClickListener(resView -> openVideoPreview(uri, imageView, contentType, resView));

        return view;
    }

    private static void setText(TextView textView, String content) {
        textView.setText(content);
    }

    /**
     * Runs on the background executor, reads the whole stream into memory, decodes it with the
     * media type's charset or UTF-8, and posts the text back to the UI thread; on an IOException
     * the text view stays empty.
     */
    private static void loadTextPreview(String fileName, final MediaType contentType, final View view, final TextView textView) {
        FileInputStream fileInputStream = null;
        InputStream inputStream = null;
        try {
            fileInputStream = new FileInputStream(fileName);
            // Only GZIP bodies are decompressed, and the 32 KiB check in createTextView applies to
            // the compressed size, so the decoded text can be larger.
            if (contentType.mimeType() == MimeType.GZIP) {
                inputStream = new GzipInputStream(fileInputStream);
            } else {
                inputStream = fileInputStream;
            }

            Charset charset = contentType.charset();
            if (charset == null) charset = StandardCharsets.UTF_8;
            final String content = new String(IoUtils.readBytes(inputStream), charset);
            view.post(() -> setText(textView, content));
        } catch (IOException ignored) {
        } finally {
            // For non-GZIP bodies inputStream is the same object as fileInputStream, so that
            // stream is closed twice.
            IoUtils.closeQuietly(fileInputStream);
            IoUtils.closeQuietly(inputStream);
        }
    }

    /**
     * A null path gives the empty view, while a file over 32768 bytes gives null; a 40000-byte
     * file returns null, and a 32768-byte file is still shown.
     */
    final View createTextView(Uri uri, MediaType contentType) {
        View view = inflateLayout(R.layout.layout00d8);
        TextView textView = view.findViewById(R.id.id01ee);

        final String fileName = uri.getPath();
        if (fileName == null) return view;

        // Don't preview very large text blob.
        if (new File(fileName).length() > 32 * 1024) return null;

        // The view is returned at once with empty text, and the text arrives later via view.post.
        BackgroundExecutor.execute(() -> loadTextPreview(fileName, contentType, view, textView));
        return view;
    }

}
