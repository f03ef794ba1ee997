/*
 * Lists the network exceptions recorded by the capture singleton. Each row shows the address, the
 * time, a short type label, and the owning app's icon when the uid resolves to a package. Tapping
 * a row opens ExceptionDetailActivity with the exception as a parcelable extra. Long pressing
 * opens a menu whose first entry excludes the address from capture, while any other entry copies
 * the address to the clipboard. The list is a snapshot taken in onCreate.
 */
package com.torrorio.httpcanary.ui.others;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torrorio.httpcanary.base.BaseSelectActivity;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.model.NetException;
import com.torrorio.httpcanary.utils.ClipboardUtils;
import com.torrorio.httpcanary.utils.glide.AppIconModel;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.torrorio.common.util.BaseItemAdapter;
import com.torrorio.common.util.DateUtils;
import com.httpcanary.pro.R;

import java.util.ArrayList;

public class ExceptionListActivity extends BaseSelectActivity<NetException> {

    /**
     * Entry 0 is the separator searched for in the address. Entries 1–9 give the extra key, which
     * must decode to the same string as ExceptionDetailActivity.EXTRA_EXCEPTION, or the detail
     * page finds no item and closes.
     */
    private static short[] encoded = new short[]{
            -5715, -5969, -5966, -5975, -5969, -5958, -5954, -5981, -5979, -5980
    };

    // Decodes a string from the table: entries [start, end) XORed with key
    private static String decode(int start, int end, int key) {
        char[] cArr = new char[(end - start)];
        for (int i = 0; i < end - start; i++) {
            cArr[i] = (char) (encoded[start + i] ^ key);
        }
        return new String(cArr);
    }

    /**
     * i is the index chosen in the long-press menu: 0 excludes the address, and every other index
     * copies it.
     */
    private void onItemAction(NetException netException, DialogInterface dialogInterface, int i) {
        if (i == 0) {
            if (!TextUtils.isEmpty(netException.address)) {
                // The address is cut at the last separator. A result of -1 (absent) or 0 (leading)
                // passes the whole address instead, since cutting at 0 would leave an empty
                // string. For example, a separator at index 11 passes characters 0–10.
                int lastIndexOf = netException.address.lastIndexOf(decode(0, 1, -5737));
                if (lastIndexOf <= 0) {
                    Capture.getInstance().excludeApp(netException.address);
                    return;
                } else {
                    Capture.getInstance().excludeApp(netException.address.substring(0, lastIndexOf));
                    return;
                }
            }
            // A null or empty address leaves nothing to exclude, and no feedback is shown.
            return;
        }
        // The boolean from copyToClipboard picks the success or the failure toast.
        if (ClipboardUtils.copyToClipboard(netException.address)) {
            ToastUtils.show(getWindow().findViewById(android.R.id.content), R.string.str00c2);
        } else {
            ToastUtils.show(getWindow().findViewById(android.R.id.content), R.string.str00c1);
        }
    }

    /**
     * 获取数据
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copied into a new list, so the adapter holds its own snapshot rather than the shared
        // collection.
        setData(new ArrayList<>(Capture.getInstance().exceptions));
    }

    @Override
    protected final void onItemClick(Object object) {
        NetException item = (NetException) object;
        Intent intent = new Intent(this, ExceptionDetailActivity.class);
        intent.putExtra(decode(1, 10, -5942), item);
        startActivity(intent);
    }

    @Override
    protected final boolean onItemLongClick(Object object) {
        NetException item = (NetException) object;
        new ListeningDialogBuilder(this)
                .setTitle(R.string.str00af)
                .setItems(R.array.array000d, (dialog, which) -> onItemAction(item, dialog, which))
                .show();
        // Returning true consumes the long press.
        return true;
    }

    @Override
    protected final BaseItemAdapter<NetException> createAdapter() {
        return new NetExceptionAdapter(this);
    }

    /**
     * A static nested class, so it reaches the activity only through the context passed in.
     */
    private static final class NetExceptionAdapter extends BaseItemAdapter<NetException> {

        /**
         * Entries 0–7 decode to the pattern passed to DateUtils.formatMillis for the row's
         * timestamp.
         */
        private static short[] encoded = new short[]{
                -3774, -3774, -3792, -3737, -3737, -3792, -3719, -3719
        };

        // Decodes a string from the table: entries [start, end) XORed with key
        private static String decode(int start, int end, int key) {
            char[] cArr = new char[(end - start)];
            for (int i = 0; i < end - start; i++) {
                cArr[i] = (char) (encoded[start + i] ^ key);
            }
            return new String(cArr);
        }

        private NetExceptionAdapter(Context context) {
            super(context);
        }

        @Override
        protected final void bindView(View view, NetException item, int position) {
            ((TextView) findView(view, R.id.id00c0)).setText(item.address);
            ((TextView) findView(view, R.id.id00c5)).setText(DateUtils.formatMillis(decode(0, 8, -3830), item.timestamp));
            TextView typeView = findView(view, R.id.id00c6);
            int title;
            // Short type labels, a set separate from the detail page's headings; any other type
            // gets a generic label.
            switch (item.getType()) {
                case NetException.TYPE_SSL_CERTIFICATE_PINNING:
                    title = R.string.str0123;
                    break;
                case NetException.TYPE_SSL_CERTIFICATE_SELF_SIGNED:
                    title = R.string.str0124;
                    break;
                case NetException.TYPE_SSL_CERTIFICATE_UNKNOWN_CA:
                    title = R.string.str0125;
                    break;
                case NetException.TYPE_SSL_RENEGOTIATION:
                    title = R.string.str0128;
                    break;
                case NetException.TYPE_SSL_FIREFOX:
                    title = R.string.str0127;
                    break;
                case NetException.TYPE_SSL_CERTIFICATE_UNTRUSTED:
                    title = R.string.str0126;
                    break;
                default:
                    title = R.string.str0129;
                    break;
            }
            typeView.setText(this.context.getString(title));
            ImageView imageView = findView(view, R.id.id00c1);
            // Null when the uid maps to no known package. The icon is then set INVISIBLE rather
            // than GONE, so the row keeps its layout.
            String packageName = Capture.getInstance().getAppPackage(item.uid);
            if (packageName != null) {
                imageView.setVisibility(View.VISIBLE);
                Glide.with(this.context).asDrawable().load(new AppIconModel(packageName)).into(imageView);
                // The early return keeps the INVISIBLE branch below for rows without a package, so
                // each branch sets visibility explicitly.
                return;
            }
            imageView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected final int getLayoutId(int position) {
            return R.layout.layout0094;
        }
    }
}
