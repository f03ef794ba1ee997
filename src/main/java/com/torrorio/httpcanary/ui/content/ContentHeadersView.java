/*
 * Shows the headers of one captured message as a scrollable list under a summary line. After
 * inflation the child views are looked up once. load then sets the summary, switches between the
 * empty view and the list, and gives the list a HeadersAdapter. Each row renders a name and a
 * value in two colors. Tapping a row routes by header name to PreviewCookieActivity,
 * PreviewSetCookiesActivity, PreviewURLActivity or a DetailMenu, and a long press copies the
 * value.
 */
package com.torrorio.httpcanary.ui.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.db.HttpCaptureRecord.Entry;
import com.torrorio.httpcanary.ui.menu.DetailMenu;
import com.torrorio.httpcanary.ui.preview.PreviewCookieActivity;
import com.torrorio.httpcanary.ui.preview.PreviewSetCookiesActivity;
import com.torrorio.httpcanary.ui.preview.PreviewURLActivity;
import com.torrorio.httpcanary.utils.ClipboardUtils;
import com.torrorio.httpcanary.widget.SimulateListView;
import com.torrorio.common.util.BaseItemAdapter;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.SpannableBuilder;
import com.httpcanary.pro.R;

import java.util.List;

public class ContentHeadersView extends ScrollView {

    //VIEWS
    TextView summaryView;
    View emptyView;
    SimulateListView headersList;

    public ContentHeadersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Override methods
     */

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // load depends on these lookups, so it must only be called after inflation has finished.
        summaryView = findViewById(R.id.id0132);
        emptyView = findViewById(R.id.id0138);
        headersList = findViewById(R.id.id0133);
    }

    /**
     * Shows the header text above the rows of entries; with no entries the empty view stands in
     * for the list.
     */
    public void load(Activity activity, String headerText, List<Entry> entries) {
        summaryView.setText(headerText);
        boolean empty = CollectionUtils.isEmpty(entries);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        headersList.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (!empty) {
            headersList.setAdapter(new HeadersAdapter(activity, entries));
        }
    }

    /**
     * An inner class so it can reach the enclosing view's resources. It keeps the activity used to
     * start previews, and reads the whole entry list through getItems when one header needs
     * another.
     */
    final class HeadersAdapter extends BaseItemAdapter {

        private static short[] 密文 = {-5089, -5069, -5069, -5065, -5067, -5063, -7384, -7388, -7388, -7392, -7390, -7378,
                -9571, -9557, -9542, -9501, -9587, -9567, -9567, -9563, -9561, -9557, -1652, -1621, -1609, -1616, -1474,
                -1479, -1499, -1502, -7993, -7983, -8000, -8039, -7977, -7973, -7973, -7969, -7971, -7983, -157, -140,
                -137, -140, -157, -157, -140, -157, -4822, -4803, -4802, -4803, -4822, -4803, -4822, -6692, -6693,
                -6720, -8501};

        private Activity activity;

        private static String 解码(int 起始,int 结束,int 密钥){
            char[] 字符 = new char[结束-起始];
            for (int i=0;i<(结束-起始);i++)
            {
                字符[i] = (char)(密钥 ^ 密文[起始 + i]);
            }
            return new String(字符);
        }

        private HeadersAdapter(Activity activity, List<Entry> data) {
            super(activity, data);
            this.activity = activity;
        }

        @Override
        protected void bindView(View view, Object item, int position) {
            Entry entry = (Entry) item;
            TextView entryView = findView(view, R.id.id013e);

            // The name span is colored and closed with endSpan before the separator strings are
            // appended, so only the name takes the first color. The value is built as its own span
            // with the second color.
            SpannableBuilder spannableBuilder = new SpannableBuilder(entry.name);
            spannableBuilder.setTextColor(ContentHeadersView.this.getResources().getColor(R.color.小字体颜色))
                    .endSpan()
                    .append(ContentHeadersView.this.getResources().getString(R.string.str03a4))
                    .append(解码(58,59,-8469))
                    .append(new SpannableBuilder(entry.value).
                            setTextColor(ContentHeadersView.this.getResources().getColor(R.color.中字体颜色)).spannable);
            entryView.setText(spannableBuilder.spannable);
            entryView.setOnClickListener(view1 -> openEntry(entry, view1));
            entryView.setOnLongClickListener(view1 -> copyValue(entry, view1));
        }

        @Override
        protected int getLayoutId(int position) {
            return R.layout.layout0097;
        }

        /**
         * Checks run in order and each match returns. A header matching none of the names, or a
         * URL-style value without query parameters, ends in the DetailMenu.
         */
        private void openEntry(Entry entry, View view) {
            // An entry with an empty or null value opens nothing at all, not even the menu.
            if (TextUtils.isEmpty(entry.value)) {
                return;
            }
            if (解码(0,6,-5028).equalsIgnoreCase(entry.name)) {
                Intent intent = new Intent(activity, PreviewCookieActivity.class);
                intent.putExtra(解码(6,12,-7349), entry.value);
                activity.startActivity(intent);
                return;
            }
            if (解码(12,22,-9522).equalsIgnoreCase(entry.name)) {
                String relatedValue = null;
                // Scans all rows for the first entry whose name matches a second decoded name. If
                // none is found, null is sent as that extra.
                for (Entry e : (List<Entry>) getItems()) {
                    if (解码(22,26,-1596).equalsIgnoreCase(e.name)) {
                        relatedValue = e.value;
                        break;
                    }
                }
                Intent intent = new Intent(activity, PreviewSetCookiesActivity.class);
                intent.putExtra(解码(26,30,-1450), relatedValue);
                intent.putExtra(解码(30,40,-8012), entry.value);
                activity.startActivity(intent);
                return;
            }
            if (解码(40,48,-239).equalsIgnoreCase(entry.name) || 解码(48,55,-4776).equalsIgnoreCase(entry.name)) {
                Uri uri = Uri.parse(entry.value);
                try {
                    // Only values whose parsed form has at least one query parameter open
                    // PreviewURLActivity, and the Uri itself is passed as the extra.
                    if (!CollectionUtils.isEmpty(uri.getQueryParameterNames())) {
                        Intent intent = new Intent(activity, PreviewURLActivity.class);
                        intent.putExtra(解码(55,58,-6743), uri);
                        activity.startActivity(intent);
                        return;
                    }
                } catch (UnsupportedOperationException e) {
                    // non-hierarchical URIs have no query parameters; fall back to the menu
                }
            }
            new DetailMenu(activity, entry.name, entry.value, activity.getString(R.string.str03a4)).menu.show();
        }

        //longclick
        private boolean copyValue(Entry entry, View view) {
            // Returning true consumes the long press so the click handler does not also fire. The
            // toast reports whether copyToClipboard succeeded.
            ToastUtils.showToast(ContentHeadersView.this, ClipboardUtils.copyToClipboard(entry.value) ? R.string.str00c2 : R.string.str00c1);
            return true;
        }
    }
}
