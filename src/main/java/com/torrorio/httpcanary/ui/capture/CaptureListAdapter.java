/*
 * Binds captured traffic records to list rows, picking one of three row layouts by record type: 0
 * is HTTP, 1 is WebSocket and 2 is transport. Each bind fills the app icon and label, a per-app
 * count and the fields for that type. The string constants used here are rebuilt at run time by
 * decode. A list of pinned session ids keeps those records at the top: togglePinned moves rows,
 * insertItem shifts new positions below the pinned block, setItems reorders incoming lists, and
 * each removal path and clear drops ids so that later offsets stay correct.
 */
package com.torrorio.httpcanary.ui.capture;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.ArrayMap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.capture.CaptureRecord;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.db.Remark;
import com.torrorio.httpcanary.db.TransportCaptureRecord;
import com.torrorio.httpcanary.db.WebSocketCaptureRecord;
import com.torrorio.httpcanary.ext.AppInfoResolver;
import com.torrorio.httpcanary.model.IconContentType;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.ui.menu.FavoriteManager;
import com.torrorio.httpcanary.utils.TimeFormatter;
import com.torrorio.httpcanary.utils.glide.AppIconModel;
import com.torrorio.common.util.BaseItemAdapter;
import com.torrorio.common.util.PrefStore;
import com.torrorio.common.util.SpannableBuilder;
import com.httpcanary.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CaptureListAdapter extends BaseItemAdapter implements FavoriteManager {

    /**
     * Each string is a run of consecutive entries with its own XOR key, and call sites pass start,
     * end and key. The ranges in use are 0–21, 21–25, 25–27, 27–28, 28–29, 29–37, 37–58, 58–64,
     * 64–65 and 65–66, so inserting or removing entries shifts every range after that point.
     */
    private static short[] encoded = {-4027,-4013,-4030,-4030,-4001,-4008,-4015,-4027,-3991,-4029,-4028,-4006,-3991,-4030,-4031,-4007,-3991,-4006,-4001,-4008,-4013,-3775,-3747,-3747,-3751,-1269,-1265,-8542,-9813,-8840,-8860,-8860,-8864,-8861,-8918,-8897,-8897,-489,-511,-496,-496,-499,-502,-509,-489,-453,-495,-490,-504,-453,-496,-493,-501,-453,-504,-499,-502,-511,-8485,-8481,-8481,-8554,-8573,-8573,-7776,-7142,};

    // Rebuilds the string stored in encoded[i, j) by XOR-ing each entry with k.
    private static String decode(int i, int j, int k) {
        // The result length is j - i, so equal bounds give an empty string.
        char[] cArray=new char[j-i];
        for (int l = 0; l < j-i; l++) {
            cArray[l]=(char)(encoded[i+l]^k);
        }
        return new String(cArray);
    }

    /**
     * Opened once in the constructor but read on every bind, so a changed setting shows on rows as
     * they are rebound.
     */
    private PrefStore preferences;
    private final Capture capture;

    /**
     * Maps a package name to its ApplicationInfo. Only successful lookups are stored, so a missing
     * package is queried again on every bind.
     */
    private final Map<String, ApplicationInfo> appInfoCache = new ArrayMap<>();
    /**
     * Returns null for a null or empty name and for a package the PackageManager does not know.
     * The caller then shows the generic icon and label.
     */
    private ApplicationInfo getAppInfo(String app) {
        if (TextUtils.isEmpty(app)) {
            return null;
        }
        ApplicationInfo appInfo = appInfoCache.get(app);
        if (appInfo != null) {
            return appInfo;
        }
        try {
            appInfo = context.getPackageManager().getApplicationInfo(app, 0);
            appInfoCache.put(app, appInfo);
            return appInfo;
        } catch (PackageManager.NameNotFoundException ignore) {
            return null;
        }
    }

    public CaptureListAdapter(Context context) {
        super(context);
        this.preferences = StoragePaths.openStore();
        this.capture = Capture.getInstance();
    }

    @Override
    public int getItemViewType(int position) {
        // The record type becomes the Android view type, which must lie in [0,
        // getViewTypeCount()). Types 0 to 2 fit the count of 3.
        return ((CaptureRecord) getItem(position)).getType();
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public Object removeAt(int position) {
        // Goes through takeItem so that the removed record's pinned id is also forgotten.
        return takeItem(position);
    }

    @Override
    public void clear() {
        // Pinned ids are dropped before the items are cleared. A stale id would otherwise still
        // offset insertItem positions and still be looked for in later setItems calls.
        pinnedSessionIds.clear();
        super.clear();
    }

    public void bindRecordView(View view, CaptureRecord cr, int position) {
        // Pinned rows get a highlight background. Any other row is reset to transparent because
        // recycled views may still carry the highlight.
        view.setBackgroundResource(isPinned(cr.getSessionId()) ?
                R.drawable.draw01fe : android.R.color.transparent);

        TextView time = findView(view, R.id.id0072);
        time.setText(TimeFormatter.formatRelativeTime(context, cr.getTime()));

        ImageView icon = findView(view, R.id.id0069);
        TextView app = findView(view, R.id.id006b);
        // A user remark keyed by cr.unique() overrides the default label in every branch below.
        CharSequence remark = Remark.getRemark(cr.unique());
        // Four special app identifiers from AppInfoResolver get a fixed drawable and a fixed
        // string label instead of a package lookup. The constant is on the left of equals, so a
        // null app falls through to the last branch.
        if (AppInfoResolver.REPEAT.getApp().equals(cr.getApp())) {
            Glide.with(context)
                    .asDrawable()
                    .load(Integer.valueOf(R.drawable.draw00fe))
                    .into(icon);
            if (remark != null) {
                app.setText(remark);
            } else {
                app.setText(R.string.str01f0);
            }
        } else if (AppInfoResolver.COMPOSE.getApp().equals(cr.getApp())) {
            Glide.with(context)
                    .asDrawable()
                    .load(Integer.valueOf(R.drawable.draw00fc))
                    .into(icon);
            if (remark != null) {
                app.setText(remark);
            } else {
                app.setText(R.string.str01c6);
            }
        } else if (AppInfoResolver.URL.getApp().equals(cr.getApp())) {
            Glide.with(context)
                    .asDrawable()
                    .load(Integer.valueOf(R.drawable.draw0100))
                    .into(icon);
            if (remark != null) {
                app.setText(remark);
            } else {
                app.setText(R.string.str01f1);
            }
        } else if (AppInfoResolver.CURL.getApp().equals(cr.getApp())) {
            Glide.with(context)
                    .asDrawable()
                    .load(Integer.valueOf(R.drawable.draw00fd))
                    .into(icon);
            if (remark != null) {
                app.setText(remark);
            } else {
                app.setText(R.string.str01ef);
            }
        } else {
            // For an installed package, Glide loads the icon through AppIconModel keyed by package
            // name, and the label comes from loadLabel unless a remark exists.
            ApplicationInfo appInfo = getAppInfo(cr.getApp());
            if (appInfo != null) {
                Glide.with(context)
                        .asDrawable()
                        .load(new AppIconModel(appInfo.packageName))
                        .into(icon);
                if (remark == null) {
                    remark = appInfo.loadLabel(context.getPackageManager());
                }
            } else {
                Glide.with(context)
                        .asDrawable()
                        .load(Integer.valueOf(R.drawable.draw00ff))
                        .into(icon);
                if (remark == null) {
                    remark = context.getString(R.string.str006f);
                }
            }
            app.setText(remark);
        }

        final TextView number = findView(view, R.id.id006a);
        // Counts this row plus every later row with the same app, using TextUtils.equals so that
        // two null apps match. For apps [A, B, A, A], position 0 shows 3 and position 1 shows 1.
        // The scan runs to the end of the list on each bind.
        int count = 1;
        String targetApp = cr.getApp();
        for (int i = position + 1; i < getCount(); i++) {
            if (TextUtils.equals(((CaptureRecord) getItem(i)).getApp(), targetApp)) {
                count++;
            }
        }
        number.setText(String.valueOf(count));

        if (cr.getType() == 0) {
            HttpCaptureRecord httpCr = (HttpCaptureRecord) cr;
            final TextView url = findView(view, R.id.id012b);
            // The stored boolean switches the URL between two lines and a single line. When the
            // key is unset it defaults to false, which gives a single line.
            if (preferences.getBoolean(decode(0, 21, -4042), false)) {
                url.setSingleLine(false);
                url.setMaxLines(2);
            } else {
                url.setSingleLine();
            }

            String httpCrUrl = httpCr.getUrl();
            // Only WebSocket records with a non-null URL are rewritten, by replacing the first
            // match of a decoded pattern. replaceFirst treats its first argument as a regular
            // expression.
            String urlStr = (httpCrUrl == null || !httpCr.isWebSocket()) ?
                    httpCrUrl :
                    httpCrUrl.replaceFirst(decode(21, 25, -3799), decode(25, 27, -1156));
            url.setText(httpCr.getMethod() + decode(27, 28, -8574) + urlStr);

            final TextView informational = findView(view, R.id.id012c);
            // Processing and failed records show fixed strings. Otherwise the code is shown,
            // followed by a separator and the message when a message exists.
            if (httpCr.getStatus() == HttpCaptureRecord.STATUS_PROCESSING) {
                informational.setText(R.string.str006e);
            } else if (httpCr.getStatus() == HttpCaptureRecord.STATUS_FAILED) {
                informational.setText(R.string.str006d);
            } else {
                String message = httpCr.getMessage();
                if (message == null) {
                    informational.setText(String.valueOf(httpCr.getCode()));
                } else {
                    informational.setText(httpCr.getCode() + decode(28, 29, -9845) + message);
                }
            }

            // This default color stays for processing records and for any status other than
            // complete or failed.
            int colorRes = R.color.color00ef;
            if (httpCr.getStatus() == HttpCaptureRecord.STATUS_COMPLETE) {
                int codeClass;
                int code = httpCr.getCode();
                // A code of 0 gets class 4, which the switch has no case for, so it keeps the
                // default color. 1xx and 3xx share a color and 2xx has its own. Every other value,
                // such as 404, 503 or a negative code, falls to class 3.
                if (code == 0) {
                    codeClass = 4;
                } else if (code >= 100 && code < 200) {
                    codeClass = 0;
                } else if (code >= 200 && code < 300) {
                    codeClass = 1;
                } else if (code >= 300 && code < 400) {
                    codeClass = 2;
                } else {
                    codeClass = 3;
                }
                switch (codeClass) {
                    case 0:
                    case 2:
                        colorRes = R.color.所有3开头状态码;
                        break;
                    case 1:
                        colorRes = R.color.所有2开头状态码;
                        break;
                    case 3:
                        colorRes = R.color.color00e1;
                        break;
                }
            } else if (httpCr.getStatus() == HttpCaptureRecord.STATUS_FAILED){
                colorRes = R.color.无响应;
            }

            informational.setTextColor(context.getResources().getColor(colorRes));
            // Reads back the text set above, so it must run after the status text is written. Text
            // longer than 20 characters is shrunk to 0.8, so "200 OK" (6 characters) stays at full
            // size.
            CharSequence text = informational.getText();
            informational.setText(new SpannableBuilder(text)
                    .setRelativeSize((text != null && text.length() > 20) ? 0.8F : 1.0F)
                    .spannable);

            final TextView size = findView(view, R.id.id0123);
            // Sums the on-disk sizes of the request and response body files. File.length() returns
            // 0 for a file that does not exist, so a missing body adds nothing.
            int reqSize = 0;
            int resSize = 0;
            if (httpCr.getReqFilePath() != null) {
                reqSize += new File(httpCr.getReqFilePath()).length();
            }
            if (httpCr.getResFilePath() != null) {
                resSize += new File(httpCr.getResFilePath()).length();
            }
            size.setText(Formatter.formatFileSize(context, reqSize + resSize));

            final ImageView https = findView(view, R.id.id012a);
            // Tested against the URL before the WebSocket rewrite, and only when that URL is
            // non-null.
            https.setVisibility(httpCrUrl != null && httpCrUrl.startsWith(decode(29, 37, -8944)) ?
                    View.VISIBLE :
                    View.GONE);

            final ImageView cookie = findView(view, R.id.id0126);
            cookie.setVisibility(httpCr.hasCookie() ?
                    View.VISIBLE :
                    View.GONE);

            final ImageView rewrite = findView(view, R.id.id0129);
            rewrite.setVisibility(httpCr.getInjected() ?
                    View.VISIBLE :
                    View.GONE);

            final ImageView breakpoint = findView(view, R.id.id0125);
            // Breakpoint state is asked of the Capture singleton at bind time, so the icon
            // reflects the current state rather than state stored on the record.
            breakpoint.setVisibility(capture.isBreakpointSession(httpCr.getSessionId()) ?
                    View.VISIBLE :
                    View.GONE);

            final ImageView reqMime = findView(view, R.id.id0127);
            // A MIME icon is hidden when IconContentType returns no drawable for that type. The
            // drawable is still set, which clears any image left over from a recycled view.
            Drawable reqMimeIcon = IconContentType.getIcon(context, httpCr.getRequestMimeType());
            reqMime.setVisibility(reqMimeIcon != null ?
                    View.VISIBLE :
                    View.GONE);
            reqMime.setImageDrawable(reqMimeIcon);

            final ImageView resMime = findView(view, R.id.id0128);
            Drawable resMimeIcon = IconContentType.getIcon(context, httpCr.getResponseMimeType());
            resMime.setVisibility(resMimeIcon != null ?
                    View.VISIBLE :
                    View.GONE);
            resMime.setImageDrawable(resMimeIcon);

        } else if (cr.getType() == 1) {
            WebSocketCaptureRecord wsCr = (WebSocketCaptureRecord) cr;

            TextView url = findView(view, R.id.id02f7);
            url.setText(wsCr.getUrl());
            // Like the HTTP row, this branch calls setSingleLine(false) before
            // setMaxLines(2).
            if (preferences.getBoolean(decode(37, 58, -412), false)) {
                url.setSingleLine(false);
                url.setMaxLines(2);
            } else {
                url.setSingleLine();
            }

            TextView size = findView(view, R.id.id02f2);
            // WebSocket and transport rows report the size of one cache file, not separate request
            // and response files.
            size.setText(Formatter.formatFileSize(context, new File(wsCr.getCachePath()).length()));

            final ImageView https = findView(view, R.id.id02f6);
            // The prefix is a different decoded slice from the one used for HTTP rows.
            https.setVisibility(wsCr.getUrl().startsWith(decode(58, 64, -8532)) ?
                    View.VISIBLE :
                    View.GONE);

            final ImageView breakpoint = findView(view, R.id.id02f4);
            breakpoint.setVisibility(capture.isBreakpointSession(wsCr.getSessionId()) ?
                    View.VISIBLE :
                    View.GONE);

            final ImageView injection = findView(view, R.id.id02f5);
            injection.setVisibility(wsCr.getInjected() ?
                    View.VISIBLE :
                    View.GONE);
        } else if (cr.getType() == 2) {
            TransportCaptureRecord tCr = (TransportCaptureRecord) cr;
            TextView host = findView(view, R.id.id02d1);
            String target = tCr.getHost();
            // Falls back to the remote IP when the host name is null or empty.
            host.setText(TextUtils.isEmpty(target) ? tCr.getRemoteIp() : target);

            TextView size = findView(view, R.id.id02cc);
            size.setText(Formatter.formatFileSize(context, new File(tCr.getCachePath()).length()));

            TextView protocol = findView(view, R.id.id02d3);
            // The protocol enum's name comes first, then a separator, then "ip" + separator +
            // "port" in the secondary color at 0.8 size.
            SpannableBuilder protocolBuilder = new SpannableBuilder(tCr.getProtocol().name());
            protocolBuilder.append(decode(64, 65, -7808));
            protocolBuilder.append(new SpannableBuilder(tCr.getRemoteIp() +
                        decode(65, 66, -7136) +
                        tCr.getRemotePort())
                    .setTextColor(context.getResources().getColor(R.color.color00ef))
                    .setRelativeSize(0.8F)
                    .spannable);
            protocol.setText(protocolBuilder.spannable);

            final ImageView https = findView(view, R.id.id02d0);
            https.setVisibility(tCr.getSecurity() ?
                    View.VISIBLE :
                    View.GONE);

            final ImageView breakpoint = findView(view, R.id.id02ce);
            breakpoint.setVisibility(capture.isBreakpointSession(tCr.getSessionId()) ?
                    View.VISIBLE :
                    View.GONE);

            final ImageView injection = findView(view, R.id.id02cf);
            injection.setVisibility(tCr.getInjected() ?
                    View.VISIBLE :
                    View.GONE);
        }
    }

    @Override
    public void bindView(View view, Object item, int position) {
        // Every list item is assumed to be a CaptureRecord; any other object throws
        // ClassCastException here.
        bindRecordView(view, (CaptureRecord) item, position);
    }

    /**
     * Caller positions count from just below the pinned block. With two pinned rows, position 0
     * becomes list index 2, so new records never push above pinned ones.
     */
    public final void insertItem(CaptureRecord item, int position) {
        super.insertItem(item, position + pinnedSessionIds.size());
    }

    /**
     * Overrides the base insertItem method to delegate to the CaptureRecord version.
     */
    @Override
    public final void insertItem(Object item, int position) {
        // Routes generic inserts through the typed overload so that the pinned offset is always
        // applied.
        insertItem((CaptureRecord) item, position);
    }

    /**
     * Index 0 is the most recent pin, matching the order at the top of the item list. The size is
     * used as the offset of the first unpinned row.
     */
    private final List<String> pinnedSessionIds = new ArrayList<>();
    @Override
    public final void togglePinned(String id) {
        // Pinning puts the id first even when no record with that session exists yet. The rows are
        // moved with super methods because this class's removeItem would drop the id and its
        // insertItem would add the pinned offset.
        if (!pinnedSessionIds.contains(id)) {
            pinnedSessionIds.add(0, id);
            CaptureRecord targetRecord = null;
            for (CaptureRecord record : (List<CaptureRecord>) getItems()) {
                if (TextUtils.equals(id, record.getSessionId())) {
                    targetRecord = record;
                    break;
                }
            }
            if (targetRecord != null) {
                super.removeItem(targetRecord);
                super.insertItem(targetRecord, 0);
            }
        } else {
            // Unpinning forgets the id and moves the row just below the remaining pinned rows.
            pinnedSessionIds.remove(id);
            for (CaptureRecord record : (List<CaptureRecord>) getItems()) {
                if (TextUtils.equals(id, record.getSessionId())) {
                    super.removeItem(record);
                    super.insertItem(record, pinnedSessionIds.size());
                    break;
                }
            }
        }
        // Called whether or not a row moved, since the background highlight changes either way.
        notifyDataSetChanged();
    }

    public boolean removeRecord(CaptureRecord item) {
        // The id is dropped before the removal, so it is gone even if the record was not in the
        // list.
        pinnedSessionIds.remove(item.getSessionId());
        return super.removeItem(item);
    }

    /**
     * Implementation of removeItem from BaseItemAdapter.
     */
    @Override
    public boolean removeItem(Object item) {
        return removeRecord((CaptureRecord) item);
    }

    @Override
    public final int getLayoutId(int position) {
        // Mirrors the type branches in bindRecordView. Any other type gets -1, which is not a
        // layout id.
        CaptureRecord cr = (CaptureRecord) getItem(position);
        if (cr.getType() == 0) {
            return R.layout.layout0088;
        } else if (cr.getType() == 1) {
            return R.layout.layout008b;
        } else if (cr.getType() == 2) {
            return R.layout.layout008a;
        }
        return -1;
    }

    @Override
    public final boolean isPinned(String id) {
        return pinnedSessionIds.contains(id);
    }

    /**
     * Override of setItems from BaseItemAdapter to ensure pinned items stay at the top.
     */
    @Override
    public final void setItems(List items) {
        // For each pinned id in pin order, takes the first matching record, removes it from the
        // caller's list and then puts all of them at the front. This changes the passed list in
        // place. With pins [b, a] and items [a, x, b] the result is [b, a, x]. Ids with no record
        // are skipped but stay pinned.
        if (!pinnedSessionIds.isEmpty()) {
            List<CaptureRecord> pinnedItems = new ArrayList<>();
            for (String pinnedSessionId : pinnedSessionIds) {
                for (Object itemObj : items) {
                    CaptureRecord item = (CaptureRecord) itemObj;
                    if (TextUtils.equals(pinnedSessionId, item.getSessionId())) {
                        pinnedItems.add(item);
                        break;
                    }
                }
            }
            for (CaptureRecord pinnedItem : pinnedItems) {
                items.remove(pinnedItem);
            }
            items.addAll(0, pinnedItems);
        }
        super.setItems(items);
    }

    public CaptureRecord takeItem(int position) {
        // Uses super.removeAt because this class's removeAt calls takeItem, and calling it here
        // would recurse. A null result leaves the pinned ids unchanged.
        CaptureRecord item = (CaptureRecord) super.removeAt(position);
        if (item != null) {
            pinnedSessionIds.remove(item.getSessionId());
        }
        return item;
    }
}
