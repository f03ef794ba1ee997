/*
 * Shows an agreement page in a WebView and hands every link the user taps to an external activity.
 * The page URL is built from decoded parts, with one part chosen by the device locale. The Accept
 * button is enabled either 20 seconds after setup or when a touch finds the page scrolled near its
 * end, and never in view-only mode. Accepting writes three preference flags. It then finishes in
 * view-only mode, opens HomeActivity when the intent came from the foreplay screen, or otherwise
 * opens ForeplayActivity and finishes. onDestroy drops pending WebView callbacks, including the
 * delayed enable.
 */
package com.torrorio.httpcanary.ui.others;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.torrorio.httpcanary.FormatUtils;
import com.torrorio.httpcanary.ui.HomeActivity;
import com.torrorio.httpcanary.ui.foreplay.ForeplayActivity;
import com.torrorio.httpcanary.utils.ReflectionUtils;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.common.util.PrefStore;
import com.httpcanary.pro.R;

import java.util.Locale;

public class EULAActivity extends BaseActivity {

    // Must be initialized before the constants decoded from it.
    private static short[] encodedChars = {
            11259, 11262, 11242, 11247, 11258, 11243, 1413, 1415,
            1415, 1409, 1428, 1424, 1409, 1408, -2397, -2381,
            -2390, -2393, -2407, -2393, -2395, -2395, -2397, -2378,
            -2382, -2397, -2398, -6928, -6944, -6919, -6924, -6966,
            -6924, -6922, -6922, -6928, -6939, -6943, -6928, -6927,
            -6966, -6941, -7004, -8411, -8393, -8386, -8399, -8387,
            -8385, -8393, -4291, -4304, -4316, -4289, -4302, -4295,
            21055, 21040, 21045, 21052, 21091, 21110, 21110, 21110,
            21110, 21048, 21047, 21053, 21035, 21046, 21040, 21053,
            20998, 21048, 21034, 21034, 21052, 21037, 21110, 21038,
            21052, 21051, 21110, 32607, 30164, 30150, 30083, 30202,
            30201, 30085, 30103, 30162, 30135, 30132, 29140, 29126,
            29059, 29165, 29152, 31421, 31458, 31410, 31468, 31415,
            31421, 31437, 31417, 22321, 22385, 22382, 22383, 22398,
            22372, 22335, 22330, 21177, 21235, 21219, 21242, 21239,
            21176, 21246, 21218, 21243, 21242, 32046, 32060, 32053,
            32058, 32054, 32052, 32060 };

    /**
     * This key is read in onAcceptClicked to choose between HomeActivity and ForeplayActivity.
     */
    public static final String EXTRA_FROM_FOREPLAY = decodeString(0, 6, 11150);
    /**
     * This key is read once in onCreate to set viewOnly.
     */
    public static final String EXTRA_VIEW_ONLY = decodeString(6, 14, 1508);

    /**
     * Set from EXTRA_VIEW_ONLY, defaulting to false. While true, neither the timer nor the touch
     * check enables the button, and accepting just finishes.
     */
    private boolean viewOnly;
    /**
     * Stays null if setContentView throws, which is why onDestroy checks it before use.
     */
    private WebView webView;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflating the layout throws, the exception message is shown in a dialog whose button
        // finishes the activity. The return then leaves viewOnly and webView at their defaults.
        try {
            setContentView(R.layout.layout0035);
        } catch (Exception e) {
            final EULAActivity activity = this;
            ListeningDialogBuilder builder = new ListeningDialogBuilder(this);
            builder.setMessage(e.getMessage()).setNegativeButton(R.string.str00de, (d, w) -> activity.finishOnClick(d, w)).show();
            return;
        }
        viewOnly = getIntent().getBooleanExtra(EXTRA_VIEW_ONLY, false);

        // Setup web view
        webView = findViewById(R.id.id00bf);
        webView.setWebViewClient(new WebViewClient() {
            // Holds this client's own table; its decodeString shadows the outer one.
            private final short[] encodedChars = {
                    3659, 3652, 3662, 3672, 3653, 3651, 3662, 3588,
                    3651, 3652, 3678, 3663, 3652, 3678, 3588, 3659,
                    3657, 3678, 3651, 3653, 3652, 3588, 3708, 3683,
                    3695, 3709 };

            private String decodeString(int begin, int end, int key) {
                char[] buffer = new char[end - begin];
                for (int index = 0; index < end - begin; index++) {
                    buffer[index] = (char) (encodedChars[begin + index] ^ key);
                }
                return new String(buffer);
            }

            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true means the WebView never navigates on its own. The link is started
                // externally when an activity resolves it, and silently dropped otherwise.
                Intent intent = new Intent(decodeString(0, 26, 3626));
                intent.setData(request.getUrl());
                if (getPackageManager().resolveActivity(intent, 0) != null) {
                    startActivity(intent);
                }
                return true;
            }
        });

        // The URL is assembled in order: decoded base, then a locale-dependent segment, then the
        // decoded tail from slice [115,125).
        String url = decodeString(56, 83, 21081);
        // Joins the language and the country with a decoded separator. When the country is empty,
        // only the language and the separator remain, which can match none of the three codes, so
        // the default segment is used.
        String locale = Locale.getDefault().getLanguage() + decodeString(83, 84, 32626) + Locale.getDefault().getCountry();
        if (locale.equals(decodeString(84, 89, 30126))
                || locale.equals(decodeString(89, 94, 30207))
                || locale.equals(decodeString(94, 99, 29102))) {
            url += FormatUtils.format(decodeString(107, 115, 22279));
        } else {
            url += FormatUtils.format(decodeString(99, 107, 31364));
        }

        url += decodeString(115, 125, 21142);
        webView.loadUrl(url);

        // Get preferences
        final PrefStore preferences = com.torrorio.httpcanary.storage.StoragePaths.openStore();

        // The title changes only outside view-only mode, and only when the stored flag is false;
        // the flag defaults to true when unset.
        if (!viewOnly && !preferences.getBoolean(decodeString(125, 132, 32089), true)) {
            setTitle(R.string.str010f);
        }

        // Setup button
        Button button = findViewById(R.id.id00be);
        button.setOnClickListener(view -> onAcceptClicked(preferences, view));
        // In view-only mode the button shows different text but still runs onAcceptClicked when
        // clicked.
        button.setText(getString(viewOnly ? R.string.str010d : R.string.str010c));

        // Enable button if waiting 20s
        final EULAActivity activity = this;
        final Button finalButton = button;
        // Posts on the WebView's handler with a delay of 20,000 ms. onDestroy removes it so it
        // cannot run after the screen is gone.
        webView.postDelayed(() -> activity.enableAcceptButton(finalButton), 20_000);
        // Alternative approach, touches to page end
        webView.setOnTouchListener((view, event) -> onWebViewTouch(finalButton, view, event));
    }

    @Override
    protected void onDestroy() {
        ReflectionUtils.clearCache();

        if (webView != null) {
            // getHandler can be null when the view is not attached. Passing null to
            // removeCallbacksAndMessages clears every pending callback and message, including the
            // 20-second enable.
            Handler handler = webView.getHandler();
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
        super.onDestroy();
    }

    /**
     * Matches the dialog button's listener signature; both arguments are ignored.
     */
    private void finishOnClick(DialogInterface d, int w) {
        finish();
    }

    private void enableAcceptButton(Button button) {
        if (!viewOnly) {
            button.setEnabled(true);
        }
    }

    private void onAcceptClicked(PrefStore preferences, View view) {
        // The three flags are written in every mode, including view-only: the first two set to
        // true and the third to false, chained on one store.
        preferences.setBoolean(decodeString(14, 27, -2362), true).setBoolean(decodeString(27, 43, -7019), true).setBoolean(decodeString(43, 50, -8366), false).commit();
        if (viewOnly) {
            finish();
            return;
        }
        // From foreplay, HomeActivity is started with a decoded extra set to 1, and this activity
        // is not finished. Otherwise ForeplayActivity is started and this screen finishes.
        if (getIntent().getBooleanExtra(EXTRA_FROM_FOREPLAY, false)) {
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.putExtra(decodeString(50, 56, -4271), 1);
            startActivity(intent);
        } else {
            startActivity(new Intent(this, ForeplayActivity.class));
            finish();
        }
    }

    // Enables the button once the page has been scrolled close to its end.
    private boolean onWebViewTouch(Button button, View view, MotionEvent event) {
        // Measures the pixels still below the visible area as contentHeight × scale − (scrollY +
        // height). For example, with content 5000, scale 1.0, scrollY 3500 and height 800, the gap
        // is 700, which is under 1000, so the button is enabled.
        if (webView.getContentHeight() * webView.getScale() - (webView.getScrollY() + webView.getHeight()) < 1000 && !viewOnly) {
            if (!button.isEnabled()) {
                button.setEnabled(true);
            }
        }
        // Returning false leaves the event unconsumed, so the WebView still scrolls normally.
        return false;
    }

    /**
     * XORs each short in [begin, end) with key to produce one char each. It must only run after
     * encodedChars is initialized, which is why the table is declared before the static constants.
     */
    private static String decodeString(int begin, int end, int key) {
        char[] buffer = new char[end - begin];
        for (int index = 0; index < end - begin; index++) {
            buffer[index] = (char) (encodedChars[begin + index] ^ key);
        }
        return new String(buffer);
    }
}
