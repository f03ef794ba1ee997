/*
 * Opens a help page in a WebView. The URL is built from a fixed base, a directory chosen by the
 * device locale, and the page name passed in the intent. onDestroy detaches the WebView and tears
 * it down before the activity's own teardown.
 */
package com.torrorio.httpcanary.ui.others;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torrorio.httpcanary.FormatUtils;
import com.torrorio.httpcanary.base.BaseActivity;
import com.httpcanary.pro.R;

import java.util.Locale;

/**
 * 帮助界面
 */
public class HelpActivity extends BaseActivity {

    private static short[] encoded = new short[]{
            1328, 1313, 1332, 1320,
            32132, 32139, 32142, 32135, 32216, 32205, 32205,
            32205, 32205, 32131, 32140, 32134, 32144, 32141, 32139, 32134, 32189, 32131,
            32145, 32145, 32135, 32150, 32205, 32132, 32131, 32147, 32205,
            29523,
            32125, 32111, 32042, 32083, 32080, 21711, 21725, 21656, 21757, 21758, 31009, 31027, 31094, 31000, 30997,
            32696, 32743, 32695, 32745, 32690, 32696, 32712, 32700,
            25969, 25905, 25902, 25903, 25918, 25892, 25983, 25978,
            30533
    };

    /**
     * Key for the page name appended to the URL; a missing extra is joined as the text "null" by
     * string concatenation.
     */
    public static final String EXTRA_PAGE = decode(0, 4, 1344);

    private WebView webView;

    // Decodes a string from the table: entries [start, end) XORed with key
    private static String decode(int start, int end, int key) {
        char[] cArr = new char[(end - start)];
        for (int i = 0; i < end - start; i++) {
            cArr[i] = (char) (encoded[start + i] ^ key);
        }
        return new String(cArr);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout003f);
        this.webView = findViewById(R.id.id00fd);
        this.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        String file = getIntent().getStringExtra(EXTRA_PAGE);
        String baseUrl = decode(4, 31, 32226);
        // The locale tag is the language, a decoded separator, then the country, as
        // Locale.getDefault reports them.
        String locale = Locale.getDefault().getLanguage() + decode(31, 32, 29566) + Locale.getDefault().getCountry();
        // The hash narrows the tag to one candidate, and equals then confirms it, so a hash
        // collision cannot pick the wrong branch.
        int hashCode = locale.hashCode();
        int localeIndex = -1;
        if (hashCode == 115813226) {
            if (locale.equals(decode(42, 47, 31067))) {
                localeIndex = 0;
            }
        } else if (hashCode == 115813378) {
            if (locale.equals(decode(37, 42, 21685))) {
                localeIndex = 2;
            }
        } else if (hashCode == 115813762 && locale.equals(decode(32, 37, 32007))) {
            localeIndex = 1;
        }
        // The three matched locales share one directory; every other locale, left at index -1,
        // uses the other one.
        String dir;
        switch (localeIndex) {
            case 0:
            case 1:
            case 2:
                dir = decode(55, 63, 25927);
                break;
            default:
                dir = decode(47, 55, 32641);
                break;
        }
        // The URL is the base, then dir after FormatUtils.format, then a decoded separator, then
        // the page name.
        this.webView.loadUrl(baseUrl + FormatUtils.format(dir) + decode(63, 64, 30570) + file);
    }

    @Override
    protected void onDestroy() {
        if (this.webView != null) {
            // The WebView is removed from its parent first, so it is detached before being stopped
            // and destroyed.
            ViewParent parent = this.webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(this.webView);
            }
            this.webView.stopLoading();
            this.webView.getSettings().setJavaScriptEnabled(false);
            this.webView.clearHistory();
            this.webView.clearView();
            this.webView.removeAllViews();
            this.webView.destroy();
        }
        // super runs last, so the WebView is torn down before the base activity's own destruction.
        super.onDestroy();
    }
}
