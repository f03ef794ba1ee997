/*
 * Shows the current HTTP capture filter as one summary text per criterion, and lets the user edit
 * each criterion in a separate picker screen. onFinishInflate attaches a click listener to eight
 * rows and caches their TextViews, so setFilterOptions only works after inflation.
 * setFilterOptions must come before any row is tapped or any result is delivered, because the open
 * and summary methods read filterOptions. Each open method builds an Intent holding the current
 * selection, the candidate items and a title, then starts it with its own request code from 1001
 * to 1008. The host Activity must pass results to onSelectionResult, which writes them back into
 * the same filterOptions object and refreshes the matching text.
 */
package com.torrorio.httpcanary.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.HttpProtocol;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.IntParser;
import com.torrorio.httpcanary.base.StringItemSelectListActivity;
import com.torrorio.httpcanary.base.StringItemsSelectListActivity;
import com.torrorio.httpcanary.model.HttpFilterOptions;
import com.torrorio.httpcanary.model.MimeType;
import com.torrorio.httpcanary.ui.filter.KeywordInputActivity;
import com.httpcanary.pro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Filter editor row group. It holds a reference to the caller's HttpFilterOptions and edits that
 * object directly rather than a copy.
 */
public class HttpFilterOptionsView extends LinearLayout {
    /**
     * filterOptions is the model being edited, and every picker result mutates it in place.
     * availableOptions is optional and is only read to add extra status-code candidates.
     */
    private HttpFilterOptions filterOptions, availableOptions;
    /**
     * These are assigned in onFinishInflate and stay null until then.
     */
    private TextView
            protocolText, methodText, httpTypeText, statusCodeText, reqMimeTypeText, resMimeTypeText,
            cookieText, keywordText;

    public HttpFilterOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * All list-based summaries follow the same rule: null or empty gives null, which shows as
     * blank text. One entry shows that entry itself. Two or more show only the count through
     * getFormattedString.
     */
    private String getCookieOption() {
        if (CollectionUtils.isEmpty(filterOptions.cookies)) {
            return null;
        }
        if (filterOptions.cookies.size() == 1) {
            return filterOptions.cookies.get(0);
        }
        return getFormattedString(filterOptions.cookies.size());
    }

    /**
     * Only values 1 and 2 have a label. Value 0, or any other value, falls to default and returns
     * null, so the row shows blank.
     */
    private String getHttpTypeOption() {
        String option;
        switch (filterOptions.httpType) {
            default: return null;
            case 1:
                option = getString2(R.string.str014a);
                break;
            case 2:
                option = getString2(R.string.str014b);
                break;
        }
        return option;
    }

    /**
     * For example, methods [GET] shows the name() of that constant, while [GET, POST] shows
     * str0162 formatted with 2.
     */
    private String getMethodOption() {
        if (CollectionUtils.isEmpty(filterOptions.methods)) {
            return null;
        }
        if (filterOptions.methods.size() == 1) {
            return filterOptions.methods.get(0).name();
        }
        return getFormattedString(filterOptions.methods.size());
    }

    /**
     * Builds the candidate list for both MIME pickers in enum declaration order, leaving out
     * UNKNOWN so that it can never be chosen.
     */
    private ArrayList<String> getMimeTypes() {
        ArrayList<String> strings = new ArrayList<>();
        for (MimeType mimeType : MimeType.values()) {
            if (mimeType != MimeType.UNKNOWN) {
                strings.add(mimeType.mimeType());
            }
        }
        return strings;
    }

    /**
     * The single protocol is shown through toString(). This is the same form openProtocolSelect
     * sends as the initial selection.
     */
    private String getProtocolOption() {
        if (CollectionUtils.isEmpty(filterOptions.protocols)) {
            return null;
        }
        if (filterOptions.protocols.size() == 1) {
            return filterOptions.protocols.get(0).toString();
        }
        return getFormattedString(filterOptions.protocols.size());
    }

    private String getReqMimeTypeOption() {
        if (CollectionUtils.isEmpty(filterOptions.reqMimeTypes)) {
            return null;
        }
        if (filterOptions.reqMimeTypes.size() == 1) {
            return filterOptions.reqMimeTypes.get(0).mimeType();
        }
        return getFormattedString(filterOptions.reqMimeTypes.size());
    }

    private String getResMimeTypeOption() {
        if (CollectionUtils.isEmpty(filterOptions.resMimeTypes)) {
            return null;
        }
        if (filterOptions.resMimeTypes.size() == 1) {
            return filterOptions.resMimeTypes.get(0).mimeType();
        }
        return getFormattedString(filterOptions.resMimeTypes.size());
    }

    /**
     * For example, statusCodes [404] gives "404", while [200, 404, 500] gives str0162 formatted
     * with 3.
     */
    private String getStatusCodeOption() {
        if (CollectionUtils.isEmpty(filterOptions.statusCodes)) {
            return null;
        }
        if (filterOptions.statusCodes.size() == 1) {
            return String.valueOf(filterOptions.statusCodes.get(0));
        }
        return getFormattedString(filterOptions.statusCodes.size());
    }

    private String getString2(int id) {
        return getResources().getString(id);
    }

    /**
     * The varargs are passed straight to the format resource. Every caller passes just the list
     * size.
     */
    private String getFormattedString(Object... params) {
        return getResources().getString(R.string.str0162, params);
    }

    /**
     * A null list returns null rather than an empty list, so no initial selection is filled in for
     * an unset filter. UNKNOWN entries are dropped to match the candidates from getMimeTypes.
     */
    private static ArrayList<String> toMimeTypeNames(List<MimeType> list) {
        if (list == null) {
            return null;
        }
        ArrayList<String> names = new ArrayList<>();
        for (MimeType mimeType : list) {
            if (mimeType != MimeType.UNKNOWN) {
                names.add(mimeType.mimeType());
            }
        }
        return names;
    }

    /**
     * Results can only come back through an Activity. If the context is not itself an Activity,
     * for example a wrapper context, the tap silently does nothing.
     */
    private void startActivityForResult2(Intent intent, int requestCode) {
        Context context = getContext();
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Sends the current keyword, which may be null, and uses request code 1008. The 1008 branch of
     * onSelectionResult reads the typed text back.
     */
    private void openKeywordInput(View v) {
        Intent intent = new Intent(getContext(), KeywordInputActivity.class);
        intent.putExtra(decrypt(0, 5, -4015), filterOptions.keyword);
        startActivityForResult2(intent, 1008);
    }

    /**
     * Copies the resource array into a growable ArrayList. putStringArrayListExtra needs an
     * ArrayList, and openStatusCodeSelect appends to the returned list; a fixed-size Arrays.asList
     * view would reject that append.
     */
    private ArrayList<String> getStringList(int resId) {
        String[] array = getResources().getStringArray(resId);
        ArrayList<String> list = new ArrayList<>(array.length);
        list.addAll(Arrays.asList(array));
        return list;
    }

    /**
     * The cookie candidates come from a fixed resource array, not from captured traffic. The
     * current cookie list goes in unchanged as the initial selection.
     */
    private void openCookieSelect(View v) {
        Intent intent = new Intent(getContext(), StringItemsSelectListActivity.class);
        intent.putStringArrayListExtra(decrypt(5, 19, -7130), filterOptions.cookies);
        intent.putStringArrayListExtra(decrypt(19, 24, -2709), getStringList(R.array.array0014));
        intent.putExtra(decrypt(24, 29, -4686), getString2(R.string.str0145));
        startActivityForResult2(intent, 1007);
    }

    /**
     * Response MIME picker, request code 1006. The candidates are every known MIME type, and the
     * preselection is the current resMimeTypes converted to names.
     */
    private void openResMimeTypeSelect(View v) {
        Intent intent = new Intent(getContext(), StringItemsSelectListActivity.class);
        intent.putStringArrayListExtra(decrypt(29, 43, -4210), toMimeTypeNames(filterOptions.resMimeTypes));
        intent.putStringArrayListExtra(decrypt(43, 48, -4903), getMimeTypes());
        intent.putExtra(decrypt(48, 53, -8898), getString2(R.string.str015c));
        startActivityForResult2(intent, 1006);
    }

    /**
     * Same as the response picker, but for request MIME types with request code 1005.
     */
    private void openReqMimeTypeSelect(View v) {
        Intent intent = new Intent(getContext(), StringItemsSelectListActivity.class);
        intent.putStringArrayListExtra(decrypt(53, 67, -8205), toMimeTypeNames(filterOptions.reqMimeTypes));
        intent.putStringArrayListExtra(decrypt(67, 72, -5660), getMimeTypes());
        intent.putExtra(decrypt(72, 77, -128), getString2(R.string.str015a));
        startActivityForResult2(intent, 1005);
    }

    /**
     * The initial selection is only attached when a status-code filter exists. The codes are sent
     * as decimal strings so they match the candidate strings.
     */
    private void openStatusCodeSelect(View v) {
        Intent intent = new Intent(getContext(), StringItemsSelectListActivity.class);
        if (filterOptions.statusCodes != null) {
            ArrayList<String> initItems = new ArrayList<>();
            if (filterOptions.statusCodes != null) {
                for (Integer integer : filterOptions.statusCodes) {
                    initItems.add(String.valueOf(integer.intValue()));
                }
            }
            intent.putStringArrayListExtra(decrypt(77, 91, -7729), initItems);
        }
        // The candidates start from the resource array, and then any codes from availableOptions
        // are appended unless they are already there, compared as strings. For example, if the
        // resource holds "200" and "404" and availableOptions holds 200 and 418, only "418" is
        // appended.
        ArrayList<String> items = getStringList(R.array.array0018);
        if (availableOptions != null && availableOptions.statusCodes != null) {
            for (Integer item : availableOptions.statusCodes) {
                String codeStr = String.valueOf(item.intValue());
                if (!items.contains(codeStr)) {
                    items.add(codeStr);
                }
            }
        }
        intent.putExtra(decrypt(91, 96, -3659), items);
        intent.putExtra(decrypt(96, 101, -1653), getString2(R.string.str015f));
        startActivityForResult2(intent, 1004);
    }

    /**
     * This is a single-choice picker, unlike the others. The current value is sent as the label
     * text, not the number.
     */
    private void openHttpTypeSelect(View v) {
        Intent intent = new Intent(getContext(), StringItemSelectListActivity.class);
        String[] httpTypeOptions = getResources().getStringArray(R.array.array0015);
        // httpType is used directly as an array index, so it must lie within array0015. The 1003
        // branch of onSelectionResult keeps it there by storing a found index or 0.
        intent.putExtra(decrypt(101, 114, -8556), httpTypeOptions[filterOptions.httpType]);
        intent.putExtra(decrypt(114, 119, -1223), httpTypeOptions);
        intent.putExtra(decrypt(119, 124, -271), getString2(R.string.str014c));
        startActivityForResult2(intent, 1003);
    }

    /**
     * The methods are sent as toString() text. The 1002 branch turns the returned strings back
     * through HttpMethod.parse.
     */
    private void openMethodSelect(View v) {
        Intent intent = new Intent(getContext(), StringItemsSelectListActivity.class);
        if (filterOptions.methods != null) {
            ArrayList<String> initItems = new ArrayList<>(filterOptions.methods.size());
            for (HttpMethod method : filterOptions.methods) {
                initItems.add(method.toString());
            }
            intent.putStringArrayListExtra(decrypt(124, 138, -4394), initItems);
        }
        intent.putStringArrayListExtra(decrypt(138, 143, -8006), getStringList(R.array.array0016));
        intent.putExtra(decrypt(143, 148, -5961), getString2(R.string.str0154));
        startActivityForResult2(intent, 1002);
    }

    /**
     * Protocol picker, request code 1001, built the same way as the method picker but with
     * HttpProtocol values.
     */
    private void openProtocolSelect(View v) {
        Intent intent = new Intent(getContext(), StringItemsSelectListActivity.class);
        if (filterOptions.protocols != null) {
            ArrayList<String> initItems = new ArrayList<>(filterOptions.protocols.size());
            for (HttpProtocol protocol : filterOptions.protocols) {
                initItems.add(protocol.toString());
            }
            intent.putStringArrayListExtra(decrypt(148, 162, -7421), initItems);
        }
        intent.putStringArrayListExtra(decrypt(162, 167, -7550), getStringList(R.array.array0017));
        intent.putExtra(decrypt(167, 172, -5286), getString2(R.string.str0159));
        startActivityForResult2(intent, 1001);
    }

    /**
     * Returns the same live object passed to setFilterOptions, including every edit made since.
     */
    public HttpFilterOptions getFilterOptions() {
        return filterOptions;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Each clickable row is paired with the TextView that shows its summary. The IDs must
        // exist in the inflated layout, or findViewById returns null and the call that follows
        // fails.
        findViewById(R.id.id00e2).setOnClickListener((v) -> openProtocolSelect(v));
        protocolText = findViewById(R.id.id00e3);
        findViewById(R.id.id00de).setOnClickListener((v) -> openMethodSelect(v));

        methodText = findViewById(R.id.id00df);
        findViewById(R.id.id00d8).setOnClickListener((v) -> openHttpTypeSelect(v));
        httpTypeText = findViewById(R.id.id00d9);
        findViewById(R.id.id00e8).setOnClickListener((v) -> openStatusCodeSelect(v));
        statusCodeText = findViewById(R.id.id00e9);
        findViewById(R.id.id00e4).setOnClickListener((v) -> openReqMimeTypeSelect(v));
        reqMimeTypeText = findViewById(R.id.id00e5);
        findViewById(R.id.id00e6).setOnClickListener((v) -> openResMimeTypeSelect(v));
        resMimeTypeText = findViewById(R.id.id00e7);
        findViewById(R.id.id00d4).setOnClickListener((v) -> openCookieSelect(v));
        cookieText = findViewById(R.id.id00d5);
        findViewById(R.id.id00dc).setOnClickListener((v) -> openKeywordInput(v));
        keywordText = findViewById(R.id.id00dd);
    }

    /**
     * This only stores the reference. It takes effect the next time the status-code picker opens,
     * and null is allowed.
     */
    public void setFilterAvailableOptions(HttpFilterOptions availableOptions_) {
        this.availableOptions = availableOptions_;
    }

    /**
     * Refreshes all eight summaries from the new model. The argument must be non-null, and
     * onFinishInflate must already have run.
     */
    public void setFilterOptions(HttpFilterOptions filterOptions_) {
        this.filterOptions = filterOptions_;
        protocolText.setText(getProtocolOption());
        methodText.setText(getMethodOption());
        httpTypeText.setText(getHttpTypeOption());
        statusCodeText.setText(getStatusCodeOption());
        reqMimeTypeText.setText(getReqMimeTypeOption());
        resMimeTypeText.setText(getResMimeTypeOption());
        cookieText.setText(getCookieOption());
        keywordText.setText(filterOptions.keyword);
    }

    /**
     * Expects the Intent returned by the picker that was started with requestCode. For codes 1001
     * to 1008, data must be non-null because each branch reads an extra from it; other codes
     * change nothing. At most one of these independent if-blocks matches.
     */
    public final void onSelectionResult(int requestCode, Intent data) {
        String[] httpTypes;

        // In the list branches, an empty or missing result sets the field to null, which clears
        // that criterion. Otherwise an existing list is cleared and refilled in place rather than
        // replaced, so other holders of the same list see the new contents.
        if (requestCode == 1001) {
            List<String> protocols = data.getStringArrayListExtra(decrypt(172, 186, -5606));
            if (CollectionUtils.isEmpty(protocols)) {
                filterOptions.protocols = null;
            } else {
                if (filterOptions.protocols == null) {
                    filterOptions.protocols = new ArrayList<>(protocols.size());
                } else {
                    filterOptions.protocols.clear();
                }
                for (String protocol : protocols) {
                    filterOptions.protocols.add(HttpProtocol.parse(protocol));
                }
            }
            protocolText.setText(getProtocolOption());
        }

        if (requestCode == 1002) {
            List<String> methods = data.getStringArrayListExtra(decrypt(186, 200, -973));
            if (CollectionUtils.isEmpty(methods)) {
                filterOptions.methods = null;
            } else {
                if (filterOptions.methods == null) {
                    filterOptions.methods = new ArrayList<>(methods.size());
                } else {
                    filterOptions.methods.clear();
                }
                for (String method : methods) {
                    filterOptions.methods.add(HttpMethod.parse(method));
                }
            }
            methodText.setText(getMethodOption());
        }

        if (requestCode == 1003) {
            String httpType = data.getStringExtra(decrypt(200, 213, -5447));
            httpTypes = getResources().getStringArray(R.array.array0015);
            // The returned label is matched back to its index in array0015. If nothing matches,
            // httpType falls back to 0, which getHttpTypeOption shows as blank.
            int httpTypeInt = 0;
            for (int i = 0; i < httpTypes.length; i++) {
                if (httpTypes[i].equals(httpType)) {
                    httpTypeInt = i;
                    break;
                }
            }
            filterOptions.httpType = httpTypeInt;

            httpTypeText.setText(getHttpTypeOption());
        }

        if (requestCode == 1004) {
            List<String> statusCodes = data.getStringArrayListExtra(decrypt(213, 227, -3063));
            if (CollectionUtils.isEmpty(statusCodes)) {
                filterOptions.statusCodes = null;
            } else {
                if (filterOptions.statusCodes == null) {
                    filterOptions.statusCodes = new ArrayList<>();
                } else {
                    filterOptions.statusCodes.clear();
                }
                for (String statusCode : statusCodes) {
                    // Strings that come back as -1 (the fallback passed in) are skipped. If every
                    // entry is skipped, the list is left empty rather than null.
                    int statusCodeInt = IntParser.parseInt(statusCode, -1);
                    if (statusCodeInt != -1) {
                        filterOptions.statusCodes.add(statusCodeInt);
                    }
                }
            }
            statusCodeText.setText(getStatusCodeOption());
        }

        if (requestCode == 1005) {
            List<String> mimeTypes = data.getStringArrayListExtra(decrypt(227, 241, -4364));
            if (CollectionUtils.isEmpty(mimeTypes)) {
                filterOptions.reqMimeTypes = null;
            } else {
                if (filterOptions.reqMimeTypes == null) {
                    filterOptions.reqMimeTypes = new ArrayList<>();
                } else {
                    filterOptions.reqMimeTypes.clear();
                }
                for (String mimeType : mimeTypes) {
                    MimeType t = MimeType.parse(mimeType);
                    // Names that parse to UNKNOWN are dropped, as in the response branch below.
                    // The list can therefore end up empty but non-null.
                    if (t != MimeType.UNKNOWN) {
                        filterOptions.reqMimeTypes.add(t);
                    }
                }
            }
            reqMimeTypeText.setText(getReqMimeTypeOption());
        }

        if (requestCode == 1006) {
            List<String> mimeTypes = data.getStringArrayListExtra(decrypt(241, 255, -5656));
            if (CollectionUtils.isEmpty(mimeTypes)) {
                filterOptions.resMimeTypes = null;
            } else {
                if (filterOptions.resMimeTypes == null) {
                    filterOptions.resMimeTypes = new ArrayList<>();
                } else {
                    filterOptions.resMimeTypes.clear();
                }
                for (String mimeType : mimeTypes) {
                    MimeType t = MimeType.parse(mimeType);
                    if (t != MimeType.UNKNOWN) {
                        filterOptions.resMimeTypes.add(t);
                    }
                }
            }
            resMimeTypeText.setText(getResMimeTypeOption());
        }

        if (requestCode == 1007) {
            // The returned list is stored as it is, including null or empty; getCookieOption shows
            // both as blank.
            filterOptions.cookies =
                    data.getStringArrayListExtra(decrypt(255, 269, -363));
            cookieText.setText(getCookieOption());
        }

        if (requestCode == 1008) {
            // The keyword may come back null, which blanks the text and the filter keyword
            // together.
            filterOptions.keyword = data.getStringExtra(decrypt(269, 274, -782));
            keywordText.setText(filterOptions.keyword);
        }
    }

    /**
     * Character data for the Intent extra keys. Each decrypt call names a slice of this table by
     * start and end index and supplies its own key; the calls in this class use adjacent slices.
     */
    private static short[] encryptedChars = {-4057, -4048, -4035, -4060, -4044, -7083, -7101, -7094, -7101, -7099, -7086, -7101, -7102, -7047, -7089, -7086, -7101, -7093, -7083, -2814, -2785, -2802, -2810, -2792, -4666, -4645, -4666, -4642, -4649, -4099, -4117, -4126, -4117, -4115, -4102, -4117, -4118, -4143, -4121, -4102, -4117, -4125, -4099, -4944, -4947, -4932, -4940, -4950, -8886, -8873, -8886, -8878, -8869, -8320, -8298, -8289, -8298, -8304, -8313, -8298, -8297, -8276, -8294, -8313, -8298, -8290, -8320, -5747, -5744, -5759, -5751, -5737, -12, -23, -12, -20, -27, -7748, -7766, -7773, -7766, -7764, -7749, -7766, -7765, -7792, -7770, -7749, -7766, -7774, -7748, -3620, -3647, -3632, -3624, -3642, -1537, -1566, -1537, -1561, -1554, -8473, -8463, -8456, -8463, -8457, -8480, -8463, -8464, -8501, -8451, -8480, -8463, -8455, -1200, -1203, -1188, -1196, -1206, -379, -360, -379, -355, -364, -4443, -4429, -4422, -4429, -4427, -4446, -4429, -4430, -4471, -4417, -4446, -4429, -4421, -4443, -7981, -7986, -7969, -7977, -7991, -5949, -5922, -5949, -5925, -5934, -7312, -7322, -7313, -7322, -7328, -7305, -7322, -7321, -7332, -7318, -7305, -7322, -7314, -7312, -7445, -7434, -7449, -7441, -7439, -5330, -5325, -5330, -5322, -5313, -5527, -5505, -5514, -5505, -5511, -5522, -5505, -5506, -5563, -5517, -5522, -5505, -5513, -5527, -960, -938, -929, -938, -944, -953, -938, -937, -916, -934, -953, -938, -930, -960, -5430, -5412, -5419, -5412, -5414, -5427, -5412, -5411, -5402, -5424, -5427, -5412, -5420, -2950, -2964, -2971, -2964, -2966, -2947, -2964, -2963, -2986, -2976, -2947, -2964, -2972, -2950, -4473, -4463, -4456, -4463, -4457, -4480, -4463, -4464, -4437, -4451, -4480, -4463, -4455, -4473, -5733, -5747, -5756, -5747, -5749, -5732, -5747, -5748, -5705, -5759, -5732, -5747, -5755, -5733, -282, -272, -263, -272, -266, -287, -272, -271, -310, -260, -287, -272, -264, -282, -892, -877, -866, -889, -873};

    /** Decodes the XOR-masked string stored in encryptedChars[startIndex, endIndex). */
    private static String decrypt(int startIndex, int endIndex, int key) {
        // endIndex must not be less than startIndex, and must not be greater than the table
        // length, or array creation or indexing throws.
        char[] decoded = new char[endIndex - startIndex];

        // Each short is XORed with the key after both are widened to int, and the cast keeps the
        // low 16 bits as the char. For example, -4 ^ -1 gives 3.
        for (int i = 0; i < endIndex - startIndex; i++) {
            decoded[i] = (char) (encryptedChars[startIndex + i] ^ key);
        }
        return new String(decoded);
    }
}
