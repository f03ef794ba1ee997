/*
 * Shows the details of one captured HTTP exchange as a list of labelled rows. onCreate reads the
 * record from the fragment arguments, and onViewCreated then builds the rows once through
 * buildItems and binds them to an InfoAdapter. The record must therefore be loaded before the view
 * is created. A tap opens a preview screen, a request menu or a copy dialog, chosen by the row's
 * class and title, while a long tap copies the row's value at once. Each row carries a view type
 * that the adapter maps to one of three layouts, and null values are shown as a placeholder.
 */
package com.torrorio.httpcanary.ui.content;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.github.valrelia.netbare.http.HttpProtocol;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.FormatUtils;
import com.torrorio.httpcanary.base.BaseFragment;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.ui.menu.RequestMenu;
import com.torrorio.httpcanary.ui.preview.PreviewCookieActivity;
import com.torrorio.httpcanary.ui.preview.PreviewSetCookiesActivity;
import com.torrorio.httpcanary.ui.preview.PreviewURLActivity;
import com.torrorio.httpcanary.utils.ClipboardUtils;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.torrorio.common.util.BaseItemAdapter;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.DateUtils;
import com.httpcanary.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class HttpDetailFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    /**
     * Encoded string table. Each $(start, end, key) call XORs the entries in [start, end) with key
     * to yield one string, so every range passed below must stay inside the array.
     */
    private static short[] $ = {-2938, -2918, -2918, -2914, -9478, -9474, -2469, -2436, -2464, -2457, -1707, -1671, -1672, -1672, -1677, -1675, -1694, -1665, -1671, -1672, -2051, -2061, -2061, -2074, -2117, -2057, -2054, -2049, -2080, -2061, -688, -644, -643, -643, -650, -656, -665, -646, -644, -643, -8343, -8346, -8347, -8327, -8337, -7995, -7959, -7960, -7950, -7965, -7960, -7950, -8021, -7982, -7937, -7946, -7965, -5289, -5253, -5253, -5249, -5251, -5263, -3834, -3798, -3797, -3791, -3808, -3797, -3791, -3736, -3823, -3780, -3787, -3808, -7561, -7615, -7600, -7671, -7577, -7605, -7605, -7601, -7603, -7615, -9683, -8126, -3149, -3149, -3149, -3149, -3097, -3193, -3193, -3097, -3154, -3154, -3094, -3198, -3198, -3088, -3161, -3161, -3088, -3143, -3143, -3100, -3175, -3175, -3175, -7761, -7761, -7761, -7761, -7685, -7781, -7781, -7685, -7758, -7758, -7690, -7778, -7778, -7700, -7749, -7749, -7700, -7771, -7771, -7688, -7803, -7803, -7803, -718, -724, -712, -700, -8063, -8054, -8042, -7998, -4605, -4516, -4602, -4602, -26665, -26672, -26677, -31935, -31923, -31923, -31927, -31925, -31929, -32368, -32361, -32373, -32372, -27839, -27817, -27834, -27873, -27823, -27811, -27811, -27815, -27813, -27817, -27839, -8738, -8740, -8755, -8759, -8760, -8753, -8744, -8734, -8753, -8744, -8738, -8750, -8753, -8743};

    // Decodes an entry of the string table above.
    private static String $(int i, int i2, int i3) {
        // The result length is i2 - i, so i2 below i would make a negative array size and throw.
        char[] cArr = new char[i2-i];
        for (int i4 = 0; i4 < i2 - i; i4++) {
            cArr[i4] = (char) ($[i + i4] ^ i3);}
        return new String(cArr);
    }

    /**
     * Set in onCreate and left null when the fragment has no arguments, in which case buildItems
     * returns an empty list.
     */
    private HttpCaptureRecord record;
    /**
     * Created in onViewCreated; both click handlers read rows through it, so they rely on the view
     * having been created.
     */
    private InfoAdapter adapter;

    /**
     * Picks the success or failure toast from the boolean that ClipboardUtils returns for the
     * copy.
     */
    private void showCopyResult(String text) {
        if (ClipboardUtils.copyToClipboard(text)) {
            com.torrorio.httpcanary.base.ToastUtils.showToast(rootView, R.string.str00c2);
        } else {
            com.torrorio.httpcanary.base.ToastUtils.showToast(rootView, R.string.str00c1);
        }
    }

    /**
     * Only the text is used; dialog and which exist to match the button listener's parameters.
     */
    private void copyOnConfirm(String text, DialogInterface dialog, int which) {
        showCopyResult(text);
    }

    /**
     * Row order here is display order, and HEADER rows split the list into sections. Rows are
     * added even when their value is null, and the adapter renders those with a placeholder.
     */
    private List<InfoItem> buildItems() {
        List<InfoItem> items = new ArrayList<>();
        if (record == null) {
            return items;
        }
        String url = record.getUrl();
        // Only WebSocket records are rewritten. replaceFirst treats its first argument as a
        // regular expression and changes only the first match.
        if (url != null && record.isWebSocket()) {
            url = url.replaceFirst($(0, 4, -2834), $(4, 6, -9587));
        }
        items.add(new UrlItem(getString(R.string.str01e1), url));
        String[] methodText = requireContext().getResources().getStringArray(R.array.array0010);
        // The status indexes the string array, so a negative status or one at or past the array
        // length gives a null value instead of an exception.
        items.add(new InfoItem(InfoItem.ITEM, getString(R.string.str01df),
                (record.getStatus() >= 0 && record.getStatus() < methodText.length) ? methodText[record.getStatus()] : null));
        items.add(new InfoItem(InfoItem.ITEM, getString(R.string.str01da),
                String.valueOf(record.getInjected())));
        // The response code is only meaningful once the exchange finished, so any other status
        // leaves this row empty.
        items.add(new InfoItem(InfoItem.ITEM, getString(R.string.str01d8),
                (record.getStatus() == HttpCaptureRecord.STATUS_COMPLETE ? String.valueOf(record.getCode()) : null)));
        // When both protocols are present, the response protocol overrides the request one; when
        // only one is set, that one is shown.
        HttpProtocol protocol;
        if (record.getReqProtocol() != null) {
            protocol = record.getReqProtocol();
        } else {
            protocol = null;
        }
        if (record.getResProtocol() != null) {
            protocol = record.getResProtocol();
        }
        items.add(new InfoItem(InfoItem.ITEM, getString(R.string.str01d5),
                protocol != null ? protocol.toString() : null));
        items.add(new InfoItem(InfoItem.ITEM, getString(R.string.str01d4),
                record.getMethod() != null ? record.getMethod().name() : null));
        String host = record.getHost();
        // If the record has no host, the first request header whose name matches
        // case-insensitively supplies it.
        if (host == null && record.getReqHeaders() != null) {
            for (HttpCaptureRecord.Entry h : record.getReqHeaders()) {
                if (h.name.equalsIgnoreCase($(6, 10, -2541))) {
                    host = h.value;
                    break;
                }
            }
        }
        items.add(new InfoItem(InfoItem.ITEM, getString(R.string.str01d2), host));
        boolean isWebSocket = false;
        // The flag can only become true for HTTP/1.1 requests carrying a matching header name and
        // value pair. It is then cleared again if the response carries its own matching pair, so
        // every other protocol yields false.
        if (record.getReqProtocol() == HttpProtocol.HTTP_1_1 && record.getReqHeaders() != null) {
            for (HttpCaptureRecord.Entry h : record.getReqHeaders()) {
                if (h.name.equalsIgnoreCase($(10, 20, -1770)) &&
                        $(20, 30, -2154).equalsIgnoreCase(h.value)) {
                    isWebSocket = true;
                    break;
                }
            }
            if (isWebSocket && record.getResHeaders() != null) {
                for (HttpCaptureRecord.Entry h : record.getResHeaders()) {
                    if (h.name.equalsIgnoreCase($(30, 40, -749)) &&
                            $(40, 45, -8438).equalsIgnoreCase(h.value)) {
                        isWebSocket = false;
                        break;
                    }
                }
            }
        }
        items.add(new InfoItem(InfoItem.ITEM, getString(R.string.str01d3),
                String.valueOf(isWebSocket)));
        String reqContentType = null;
        List<String> reqCookies = null;
        if (record.getReqHeaders() != null) {
            // A single pass over the request headers. If several content-type matches occur, the
            // last one wins, while every cookie match is kept in header order.
            for (HttpCaptureRecord.Entry h : record.getReqHeaders()) {
                if (h.name.equalsIgnoreCase($(45, 57, -8058))) {
                    reqContentType = h.value;
                } else if (h.name.equalsIgnoreCase($(57, 63, -5356))) {
                    if (reqCookies == null) {
                        reqCookies = new ArrayList<>();
                    }
                    reqCookies.add(h.value);
                }
            }
        }
        String resContentType = null;
        List<String> respHeaderValues = null;
        if (record.getResHeaders() != null) {
            for (HttpCaptureRecord.Entry h : record.getResHeaders()) {
                if (h.name.equalsIgnoreCase($(63, 75, -3771))) {
                    resContentType = h.value;
                } else if (h.name.equalsIgnoreCase($(75, 85, -7644))) {
                    // Empty response values are skipped, so the list stays null and no row is
                    // added when every match is empty.
                    if (!TextUtils.isEmpty(h.value)) {
                        if (respHeaderValues == null) {
                            respHeaderValues = new ArrayList<>();
                        }
                        respHeaderValues.add(h.value);
                    }
                }
            }
        }
        items.add(new InfoItem(InfoItem.ITEM, getString(R.string.str01cd), reqContentType));
        items.add(new InfoItem(InfoItem.ITEM, getString(R.string.str01ce), resContentType));
        // The cookie row appears only when at least one header matched. Values are joined with a
        // separator, so two headers give the first, the separator, then the second.
        if (reqCookies != null) {
            StringBuilder allCookies = new StringBuilder();
            for (String cookie : reqCookies) {
                if (allCookies.length() > 0) {
                    allCookies.append($(85, 86, -9706));
                }
                allCookies.append(cookie);
            }
            items.add(new CookieItem(getString(R.string.str01cf), allCookies.toString()));
        }
        if (respHeaderValues != null) {
            // The visible value is a formatted count, while the raw values travel in the item for
            // the preview screen and for long-press copying.
            items.add(new SetCookiesItem(getString(R.string.str01db),
                    getString(R.string.str01dc, respHeaderValues.size()), respHeaderValues));
        }
        // String concatenation never yields null here; a null IP or port shows up as the literal
        // text "null".
        items.add(new InfoItem(InfoItem.ITEM, getString(R.string.str01d6),
                record.getRemoteIp() + $(86, 87, -8072) + record.getRemotePort()));
        items.add(new InfoItem(InfoItem.HEADER, getString(R.string.str01e0), null));
        items.add(new InfoItem(InfoItem.ITEM, getString(R.string.str01de),
                DateUtils.formatMillis($(87, 110, -3126), record.getTime())));
        // The end time is start plus duration, shown only when the duration is positive.
        items.add(new InfoItem(InfoItem.ITEM, getString(R.string.str01d1), record.getDuration() > 0 ?
                DateUtils.formatMillis($(110, 133, -7722), record.getTime() + record.getDuration()) : null));
        String duration = null;
        if (record.getDuration() > 0) {
            // Durations under one second are shown as whole milliseconds plus a suffix. Longer
            // ones are divided by 1000f, so 1500 becomes 1.5 before being formatted in the default
            // locale.
            if (record.getDuration() < 1000) {
                duration = record.getDuration() + FormatUtils.format($(133, 137, -647));
            } else {
                duration = String.format(Locale.getDefault(), $(137, 141, -8028),
                        record.getDuration() / 1000f) + FormatUtils.format($(141, 145, -4549));
            }
        }
        items.add(new InfoItem(InfoItem.ITEM, getString(R.string.str01d0), duration));
        items.add(new InfoItem(InfoItem.HEADER, getString(R.string.str01dd), null));
        // Body sizes are read from the saved files on disk, so a missing path or a deleted file
        // leaves the size row empty.
        File reqBodyFile = record.getReqFilePath() != null ? new File(record.getReqFilePath()) : null;
        File resBodyFile = record.getResFilePath() != null ? new File(record.getResFilePath()) : null;
        items.add(new InfoItem(InfoItem.ITEM, getString(R.string.str01d7), (reqBodyFile != null &&
                reqBodyFile.exists()) ? Formatter.formatFileSize(context, reqBodyFile.length()) : null));
        items.add(new InfoItem(InfoItem.ITEM, getString(R.string.str01d9), (resBodyFile != null &&
                resBodyFile.exists()) ? Formatter.formatFileSize(context, resBodyFile.length()) : null));
        return items;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows with a null or empty value ignore taps, as do taps made after the activity is gone
        // or finishing.
        InfoItem item = (InfoItem) adapter.getItem(position);
        if (TextUtils.isEmpty(item.value)) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (com.torrorio.common.util.ToastUtils.isActivityFinished(activity)) {
            return;
        }
        // A URL row opens the preview only when its query has parameters; otherwise it falls
        // through to the copy dialog below.
        if (item instanceof UrlItem) {
            Uri uri = Uri.parse(item.value);
            if (!CollectionUtils.isEmpty(uri.getQueryParameterNames())) {
                Intent intent = new Intent(activity, PreviewURLActivity.class);
                intent.putExtra($(145, 148, -26718), uri);
                startActivity(intent);
                return;
            }
        } else if (item instanceof CookieItem) {
            Intent intent = new Intent(activity, PreviewCookieActivity.class);
            intent.putExtra($(148, 154, -31966), item.value);
            startActivity(intent);
            return;
        } else if (item instanceof SetCookiesItem) {
            Intent intent = new Intent(activity, PreviewSetCookiesActivity.class);
            intent.putExtra($(154, 158, -32264), record.getHost());
            // The cast holds because buildItems creates this list as an ArrayList.
            ArrayList<String> cookies = (ArrayList<String>) ((SetCookiesItem) item).cookies;
            intent.putStringArrayListExtra($(158, 169, -27854), cookies);
            startActivity(intent);
            return;
        }
        // Host and remote address rows are recognised by comparing titles with their string
        // resources, and they open a request menu built from the value.
        if (getString(R.string.str01d2).equals(item.title) ||
                getString(R.string.str01d6).equals(item.title)) {
            RequestMenu requestMenu = new RequestMenu(activity, item.value);
            requestMenu.menu.show();
            return;
        }

        final String title = item.title;
        final String text = item.value;
        // Every other row shows its full value in a dialog, where the positive button copies it
        // and the negative button only dismisses.
        new ListeningDialogBuilder(activity)
            .setTitle(title)
            .setMessage(text)
            .setNegativeButton(R.string.str00d3, null)
            .setPositiveButton(R.string.str00d5, (dialog, which) -> {
                copyOnConfirm(text, dialog, which);
            })
            .show();
    }

    /**
     * Always returns true to consume the long press, even on empty rows where nothing is copied.
     */
    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        InfoItem item = (InfoItem) adapter.getItem(position);
        if (!TextUtils.isEmpty(item.value)) {
            String toCopy = item.value;
            // For Set-Cookie rows the raw values are copied instead of the count summary,
            // one per line.
            if (item instanceof SetCookiesItem) {
                StringBuilder combined = new StringBuilder();
                for (String header : ((SetCookiesItem) item).cookies) {
                    if (combined.length() > 0) {
                        combined.append('\n');
                    }
                    combined.append(header);
                }
                toCopy = combined.toString();
            }
            showCopyResult(toCopy);
        }
        return true;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout0084, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Rows are built only here, so later changes to the record are not reflected until the
        // view is recreated.
        adapter = new InfoAdapter(context, buildItems());
        ListView listView = view.findViewById(R.id.id0142);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setAdapter(adapter);

        App.getCore().register(view);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The record comes from the arguments, the extras HttpContentActivity was started with.
            record = getArguments().getParcelable($(169, 183, -8771));
        }
    }

    /**
     * Row model. The type field selects the layout and must stay in 0..2 because the adapter
     * reports three view types.
     */
    private static class InfoItem {
        static final int ITEM = 0;
        static final int URL = 1;
        static final int HEADER = 2;
        int type;
        String title;
        String value;
        private InfoItem(int type, String title, String value) {
            this.type = type;
            this.title = title;
            this.value = value;
        }
    }

    private static final class UrlItem extends InfoItem {

        private UrlItem(String title, String value) {
            super(InfoItem.URL, title, value);
        }
    }

    /**
     * Cookie rows reuse the plain ITEM layout, and the click handler tells them apart by class,
     * not by type.
     */
    private static final class CookieItem extends InfoItem {

        private CookieItem(String title, String value) {
            super(InfoItem.ITEM, title, value);
        }
    }

    /**
     * The cookies list holds the non-empty raw response values collected in buildItems, while
     * value holds only their count summary.
     */
    private static final class SetCookiesItem extends InfoItem {
        List<String> cookies;

        private SetCookiesItem(String title, String value, List<String> cookies) {
            super(InfoItem.ITEM, title, value);
            this.cookies = cookies;
        }
    }

    /**
     * Maps each row's type to a layout and fills that layout's text views from the row.
     */
    private final class InfoAdapter extends BaseItemAdapter {
        /**
         * Uses the same XOR scheme as the outer table; each single entry decodes to the
         * placeholder shown for a null value.
         */
        private static short[] $ = {-4447, -4561};

        // Decodes an entry of the string table above.
        private static String $(int i, int i2, int i3) {
            char[] cArr = new char[i2 - i];
            for (int i4 = 0; i4 < i2 - i; i4++) {
                cArr[i4] = (char) ($[i + i4] ^ i3);
            }
            return new String(cArr);
        }

        private InfoAdapter(Context context, List<InfoItem> data) {
            super(context, data);
        }

        @Override
        public final int getItemViewType(int position) {
            // The row's type constant is returned unchanged as the view type index.
            return ((InfoItem) getItem(position)).type;
        }

        @Override
        public final int getViewTypeCount() {
            // Must match the number of type constants, since ListView needs every view type to be
            // below this count.
            return 3;
        }

        @Override
        protected final int getLayoutId(int position) {
            // HEADER, ITEM and URL each select their own layout.
            int type = getItemViewType(position);
            if (type == InfoItem.HEADER) {
                return R.layout.layout009b;
            } else if (type == InfoItem.ITEM) {
                return R.layout.layout0099;
            } else if (type == InfoItem.URL) {
                return R.layout.layout009a;
            }
            return 0;
        }

        @Override
        protected final void bindView(View view, Object item, int position) {
            InfoItem infoItem = (InfoItem) item;
            if (infoItem.type == InfoItem.HEADER) {
                TextView header = findView(view, R.id.id0144);
                header.setText(infoItem.title);
            } else if (infoItem.type == InfoItem.ITEM) {
                TextView title = findView(view, R.id.id0143);
                title.setText(infoItem.title);
                TextView valueView = findView(view, R.id.id0145);
                // A null value is rendered with the placeholder instead of leaving the text view
                // blank.
                String value = infoItem.value != null ? infoItem.value : $(0, 1, -4468);
                valueView.setText(value);
            } else if (infoItem.type == InfoItem.URL) {
                TextView urlView = findView(view, R.id.id0146);
                String url = infoItem.value != null ? infoItem.value : $(1, 2, -4606);
                urlView.setText(url);
            }
        }
    }
}
