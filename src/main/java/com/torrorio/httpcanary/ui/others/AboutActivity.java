/*
 * Shows an about page. It reads a raw resource as HTML, swaps every URLSpan in it for a
 * ClickableSpan that launches intents itself, and fills a version line. It also offers an options
 * menu item that opens a chooser for a decoded URI. onCreate finishes the activity before any UI
 * is filled if reading the resource throws or yields null. The outer class and the anonymous span
 * class each decode their own tables with their own decodeString.
 */
package com.torrorio.httpcanary.ui.others;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import botX.mod.p.ActivityHook;

import com.torrorio.httpcanary.utils.ReflectionUtils;
import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.common.util.IoUtils;
import com.torrorio.common.util.PackageUtils;
import com.httpcanary.pro.R;

import java.io.IOException;
import java.io.InputStream;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityHook.attach(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout001c);

        // Read Contents
        String text;
        // The finally block closes the stream on both the success path and the IOException path.
        InputStream inputStream = getResources().openRawResource(R.raw.raw0000);
        try {
            text = IoUtils.readString(inputStream);
        } catch (IOException e) {
            // A read failure ends the screen with no text shown; the return keeps the rest of
            // onCreate from running.
            finish();
            return;
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
        if (text == null) {
            finish();
            return;
        }

        // Setup TextView
        Spanned spanned;
        // On API 24 and later, the two-argument fromHtml with legacy mode is used. Older releases
        // only have the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        else spanned = Html.fromHtml(text);

        // Register Scheme Handler
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        // Runs once per link in the HTML. With no links, the text is shown unchanged.
        for (final URLSpan urlSpan : spanned.getSpans(0, spanned.length(), URLSpan.class)) {
            builder.setSpan(new ClickableSpan() {
                // Holds this span's own table. Its decodeString shadows the outer static one, so
                // these indices refer to this array, not AboutActivity.encodedChars.
                private final short[] encodedChars = {
                        -24944, -24932, -24940, -24943, -24951, -24942, -24889, -17379,
                        -17390, -17384, -17394, -17389, -17387, -17384, -17326, -17387,
                        -17390, -17400, -17383, -17390, -17400, -17326, -17379, -17377,
                        -17400, -17387, -17389, -17390, -17326, -17361, -17351, -17358,
                        -17352, -17368, -17357, -28564, -28573, -28567, -28545, -28574,
                        -28572, -28567, -28637, -28572, -28573, -28551, -28568, -28573,
                        -28551, -28637, -28564, -28562, -28551, -28572, -28574, -28573,
                        -28637, -28581, -28604, -28600, -28582 };

                private String decodeString(int begin, int end, int key) {
                    char[] buffer = new char[end - begin];
                    for (int index = 0; index < end - begin; index++) {
                        buffer[index] = (char) (encodedChars[begin + index] ^ key);
                    }
                    return new String(buffer);
                }

                @Override
                public final void onClick(View widget) {
                    // URLs starting with the first decoded prefix go through a chooser built on
                    // the second decoded action. Any other URL uses the third action, and only
                    // when something resolves it.
                    if (urlSpan.getURL().startsWith(decodeString(0, 7, -24835))) {
                        Intent intent = new Intent(decodeString(7, 35, -17284));
                        intent.setData(Uri.parse(urlSpan.getURL()));
                        AboutActivity.this.startActivity(Intent.createChooser(intent, AboutActivity.this.getString(R.string.str001b)));
                        return;
                    }
                    Intent intent = new Intent(decodeString(35, 61, -28659));
                    intent.setData(Uri.parse(urlSpan.getURL()));
                    // If nothing resolves, the click does nothing instead of throwing
                    // ActivityNotFoundException.
                    if (AboutActivity.this.getPackageManager().resolveActivity(intent, 0) != null) {
                        AboutActivity.this.startActivity(intent);
                    }
                }
            }, spanned.getSpanStart(urlSpan), spanned.getSpanEnd(urlSpan), spanned.getSpanFlags(urlSpan));
            // Removing the original span leaves only the new ClickableSpan on that range, so the
            // custom routing above handles the link.
            builder.removeSpan(urlSpan);
        }
        TextView textView = findViewById(R.id.id000a);
        // LinkMovementMethod is what delivers taps to ClickableSpans; without it, the links would
        // not respond.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(builder);

        textView = findViewById(R.id.id000b);
        // Fills the str001c format with the package version name and a 5-char string decoded from
        // the outer table's first slice.
        textView.setText(getString(R.string.str001c, PackageUtils.getVersionName(this), decodeString(0, 5, 26629)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu0010, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Clears ReflectionUtils' cache before the base class tears down.
        ReflectionUtils.clearCache();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only id0188 is handled here. Every item, handled or not, still falls through to super.
        if (item.getItemId() == R.id.id0188) {
            Intent intent = new Intent(decodeString(5, 33, 19496));
            intent.setData(Uri.parse(decodeString(33, 62, 23208)));
            startActivity(Intent.createChooser(intent, getString(R.string.str001b)));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds three slices for the outer decodeString: [0,5) for the version line, [5,33) for the
     * action and [33,62) for the URI.
     */
    private static short[] encodedChars = { 26676, 26667, 26677, 26667,
            26677, 19529, 19526, 19532, 19546, 19527, 19521, 19532,
            19462, 19521, 19526, 19548, 19533, 19526, 19548, 19462,
            19529, 19531, 19548, 19521, 19527, 19526, 19462, 19579,
            19565, 19558, 19564, 19580, 19559, 23237, 23241, 23233,
            23236, 23260, 23239, 23186, 23259, 23261, 23256, 23256,
            23239, 23258, 23260, 23272, 23232, 23260, 23260, 23256,
            23243, 23241, 23238, 23241, 23258, 23249, 23174, 23243,
            23239, 23237 };

    /**
     * Uses the same XOR-per-short scheme as the span's copy; the result length is end - begin.
     */
    private static String decodeString(int begin, int end, int key) {
        char[] buffer = new char[end - begin];
        for (int index = 0; index < end - begin; index++) {
            buffer[index] = (char) (encodedChars[begin + index] ^ key);
        }
        return new String(buffer);
    }
}
