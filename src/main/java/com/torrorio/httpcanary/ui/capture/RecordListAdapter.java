/*
 * Keeps a master list of capture records and shows only the subset that passes the current type,
 * server and HTTP filters, sorted by the chosen key. Changes to the sort, the saved state or the
 * whole list (setSort, restoreState, setRecords) go through applyFilter, which rebuilds the shown
 * items from records. addRecord and updateRecord instead adjust the shown list one record at a
 * time. The selection is held as session ids, and the removal and replacement methods keep it in
 * step with records. saveState and restoreState carry filter choices through a Bundle, and
 * saveState also gathers the hosts, IPs, ports and status codes seen so far.
 */
package com.torrorio.httpcanary.ui.capture;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.github.valrelia.netbare.ip.Protocol;
import com.torrorio.httpcanary.capture.CaptureRecord;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.db.TransportCaptureRecord;
import com.torrorio.httpcanary.db.WebSocketCaptureRecord;
import com.torrorio.httpcanary.model.HttpFilterOptions;
import com.torrorio.httpcanary.model.ServerFilterOptions;
import com.torrorio.httpcanary.model.SortType;
import com.torrorio.common.util.CollectionUtils;
import com.httpcanary.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RecordListAdapter extends CaptureListAdapter {

    /**
     * Master list of every record, unfiltered; the filtered, sorted subset that is shown lives in
     * the base class through setItems and getItems.
     */
    public final List<CaptureRecord> records = new ArrayList<>();
    /**
     * -1 means unset; this class reads it only in hasFilter and saveState, never in matchesFilter.
     */
    private long filterId = -1;
    /**
     * -1 accepts every type; 0 and 1 match records of type 0 and 1, while 2 and 3 match type-2
     * transport records that are TCP or UDP.
     */
    private int typeFilter = -1;
    private ServerFilterOptions serverFilter;
    private HttpFilterOptions httpFilter;
    /**
     * With sortAscending false by default, the timeline order puts the newest records first.
     */
    public SortType sortType = SortType.TIMELINE;
    public boolean sortAscending;
    /**
     * Selection is kept as session ids, so isChecked and getCheckedRecords match any record object
     * carrying a checked id.
     */
    private List<String> checkedSessionIds = new ArrayList<>();

    public RecordListAdapter(Context context) {
        super(context);
    }

    /**
     * Re-runs applyFilter so the new order is shown at once rather than on the next change.
     */
    public final void setSort(SortType type, boolean ascending) {
        sortType = type;
        sortAscending = ascending;
        applyFilter();
    }

    /**
     * Comparator for applyFilter; each case swaps its operands for descending order. Example:
     * times 100 and 200, descending, gives Long.compare(200, 100) = 1, so the record at 100 goes
     * after the one at 200.
     */
    private int compareRecords(CaptureRecord a, CaptureRecord b) {
        int result;
        switch (sortType) {
            case PROTOCOL:
                if (sortAscending) {
                    // Plain subtraction of the type codes: ascending, a type-2 record against a
                    // type-0 record gives 2, so it sorts after.
                    result = a.getType() - b.getType();
                } else {
                    result = b.getType() - a.getType();
                }
                break;
            case SOURCE:
                // Null app names count as the empty string, so they sort first when ascending and
                // last when descending.
                String appA = a.getApp();
                if (appA == null) {
                    appA = "";
                }
                String appB = b.getApp();
                if (appB == null) {
                    appB = "";
                }
                if (sortAscending) {
                    result = appA.compareTo(appB);
                } else {
                    result = appB.compareTo(appA);
                }
                break;
            case SIZE:
                // Size is the on-disk length of the request and response files for HTTP records,
                // or of the cache file for WebSocket and transport records. File.length gives 0
                // for a missing file, and these lengths are read again on every comparison.
                long sizeA = 0;
                if (a instanceof HttpCaptureRecord) {
                    HttpCaptureRecord record = (HttpCaptureRecord) a;
                    String reqFilePath = record.getReqFilePath();
                    String resFilePath = record.getResFilePath();
                    if (reqFilePath != null) {
                        sizeA += new File(reqFilePath).length();
                    }
                    if (resFilePath != null) {
                        sizeA += new File(resFilePath).length();
                    }
                } else if (a instanceof WebSocketCaptureRecord) {
                    sizeA += ((WebSocketCaptureRecord) a).getCachePath() == null ? 0 : new File(((WebSocketCaptureRecord) a).getCachePath()).length();
                } else if (a instanceof TransportCaptureRecord) {
                    sizeA += ((TransportCaptureRecord) a).getCachePath() == null ? 0 : new File(((TransportCaptureRecord) a).getCachePath()).length();
                }
                long sizeB = 0;
                if (b instanceof HttpCaptureRecord) {
                    HttpCaptureRecord record = (HttpCaptureRecord) b;
                    String reqFilePath = record.getReqFilePath();
                    String resFilePath = record.getResFilePath();
                    if (reqFilePath != null) {
                        sizeB += new File(reqFilePath).length();
                    }
                    if (resFilePath != null) {
                        sizeB += new File(resFilePath).length();
                    }
                } else if (b instanceof WebSocketCaptureRecord) {
                    sizeB += ((WebSocketCaptureRecord) b).getCachePath() == null ? 0 : new File(((WebSocketCaptureRecord) b).getCachePath()).length();
                } else if (b instanceof TransportCaptureRecord) {
                    sizeB += ((TransportCaptureRecord) b).getCachePath() == null ? 0 : new File(((TransportCaptureRecord) b).getCachePath()).length();
                }
                if (sortAscending) {
                    result = Long.compare(sizeA, sizeB);
                } else {
                    result = Long.compare(sizeB, sizeA);
                }
                break;
            case TIMELINE:
                if (sortAscending) {
                    result = Long.compare(a.getTime(), b.getTime());
                } else {
                    result = Long.compare(b.getTime(), a.getTime());
                }
                break;
            default:
                // Any other sort type counts as a tie; the stable sort then keeps the order of
                // records.
                result = 0;
                break;
        }
        return result;
    }

    /**
     * Checks the type, then the server options, then the HTTP options, returning false at the
     * first check that fails.
     */
    private boolean matchesFilter(CaptureRecord record) {
        if (typeFilter != -1) {
            boolean matchesType = false;
            if (record.getType() == 0 && typeFilter == 0) {
                matchesType = true;
            } else if (record.getType() == 1 && typeFilter == 1) {
                matchesType = true;
            } else if (record.getType() == 2) {
                // For transport records, filter 2 selects TCP and filter 3 selects UDP
                if (typeFilter == 2 && ((TransportCaptureRecord) record).getProtocol() == Protocol.TCP) {
                    matchesType = true;
                } else if (typeFilter == 3 &&
                        ((TransportCaptureRecord) record).getProtocol() == Protocol.UDP) {
                    matchesType = true;
                }
            }
            if (!matchesType) {
                return false;
            }
        }
        // For each of hosts, IPs and ports, an empty list accepts anything; otherwise the record's
        // value must be in it. All three must pass.
        if (serverFilter != null) {
            boolean matches;
            matches = CollectionUtils.isEmpty(serverFilter.hosts) || serverFilter.hosts.contains(record.getHost());
            if (!matches) return false;
            matches = CollectionUtils.isEmpty(serverFilter.ips) || serverFilter.ips.contains(record.getRemoteIp());
            if (!matches) return false;
            matches = CollectionUtils.isEmpty(serverFilter.ports) || serverFilter.ports.contains(record.getRemotePort());
            if (!matches) return false;
        }
        // HTTP options apply only to HTTP records; other records pass this block untouched.
        if (httpFilter != null && record instanceof HttpCaptureRecord) {
            HttpCaptureRecord r = (HttpCaptureRecord) record;
            boolean matches;
            // Passes if either the request or the response protocol is listed.
            matches = CollectionUtils.isEmpty(httpFilter.protocols) ||
                    httpFilter.protocols.contains(r.getReqProtocol()) ||
                    httpFilter.protocols.contains(r.getResProtocol());
            if (!matches) return false;
            matches = CollectionUtils.isEmpty(httpFilter.methods) || httpFilter.methods.contains(r.getMethod());
            if (!matches) return false;
            // httpType 0 accepts any URL, 1 and 2 each require their own URL prefix
            matches = httpFilter.httpType == 0;
            if (httpFilter.httpType == 1 && r.getUrl() != null) {
                if (r.getUrl().startsWith(decode(0, 7, -1787))) {
                    matches = true;
                }
            }
            if (httpFilter.httpType == 2 && r.getUrl() != null) {
                if (r.getUrl().startsWith(decode(7, 15, -5480))) {
                    matches = true;
                }
            }
            // An httpType other than 0, 1 or 2 leaves matches false here, so the HTTP record is
            // rejected.
            if (!matches) return false;
            matches = CollectionUtils.isEmpty(httpFilter.statusCodes) || httpFilter.statusCodes.contains(r.getCode());
            if (!matches) return false;
            // Once MIME types are listed, a record whose MIME type is null fails.
            matches = CollectionUtils.isEmpty(httpFilter.reqMimeTypes) ||
                    r.getRequestMimeType() != null && httpFilter.reqMimeTypes.contains(r.getRequestMimeType());
            if (!matches) return false;
            matches = CollectionUtils.isEmpty(httpFilter.resMimeTypes) ||
                    r.getResponseMimeType() != null && httpFilter.resMimeTypes.contains(r.getResponseMimeType());
            if (!matches) return false;
            // Each listed name is compared, ignoring case, with every request and response header
            // name; one hit in either list is enough to pass.
            matches = CollectionUtils.isEmpty(httpFilter.cookies);
            if (!matches) {
                if (!CollectionUtils.isEmpty(r.getReqHeaders())) {
                    for (HttpCaptureRecord.Entry entry : r.getReqHeaders()) {
                        for (String cookieName : httpFilter.cookies) {
                            if (cookieName.equalsIgnoreCase(entry.name)) {
                                matches = true;
                                break;
                            }
                        }
                    }
                }
                if (!CollectionUtils.isEmpty(r.getResHeaders())) {
                    for (HttpCaptureRecord.Entry entry : r.getResHeaders()) {
                        for (String cookieName : httpFilter.cookies) {
                            if (cookieName.equalsIgnoreCase(entry.name)) {
                                matches = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (!matches) return false;
            // Case-sensitive substring search in the URL; a null URL fails whenever a keyword is
            // set.
            matches = TextUtils.isEmpty(httpFilter.keyword) || r.getUrl() != null && r.getUrl().contains(httpFilter.keyword);
            if (!matches) return false;
        }
        return true;
    }

    // Decodes a string from the XOR-encoded table
    private static String decode(int start, int end, int key) {
        // Builds a string of end minus start characters, each being the table entry at start plus
        // index XORed with key and cast to char; end is exclusive.
        char[] chars = new char[end - start];
        int index = 0;
        while (index < end - start) {
            chars[index] = (char) (sQualificationsForm[start + index] ^ key);
            ++index;
        }
        return new String(chars);
    }

    private static short[] sQualificationsForm = {-1683, -1679, -1679, -1675, -1729, -1750, -1750, -5392, -5396, -5396, -5400, -5397,
            -5470, -5449, -5449, -6077, -6066, -6067, -6070, -6077, -6032, -6074, -6069, -287, -285, -258, -283, -258,
            -270, -258, -259, -3652, -3670, -3651, -3655, -3670, -3651, -3696, -3680, -3649, -3653, -3674, -3680, -3679,
            -3652, -1197, -1201, -1201, -1205, -1180, -1196, -1205, -1201, -1198, -1196, -1195, -1208, -1896, -1899,
            -1898, -1903, -1896, -1877, -1891, -1904, -8572, -8570, -8549, -8576, -8549, -8553, -8549, -8552, -451,
            -469, -452, -456, -469, -452, -495, -479, -450, -454, -473, -479, -480, -451, -6206, -6178, -6178, -6182,
            -6155, -6203, -6182, -6178, -6205, -6203, -6204, -6183, -2572, -2590, -2571, -2575, -2590, -2571, -2600,
            -2586, -2575, -2586, -2578, -2581, -2586, -2587, -2581, -2590, -2600, -2584, -2569, -2573, -2578, -2584,
            -2583, -2572, -10162, -10158, -10158, -10154, -10119, -10169, -10160, -10169, -10161, -10166, -10169,
            -10172, -10166, -10173, -10119, -10167, -10168, -10155};

    // The keys restoreState reads and saveState writes the choices under, for screens that build or read a state.
    public static final String STATE_FILTER_ID = decode(15, 23, -6097);
    /**
     * Same decode arguments that restoreState uses to read typeFilter, just as the two lines after
     * it match the server and HTTP filter reads.
     */
    public static final String STATE_TYPE_FILTER = decode(23, 31, -367);
    public static final String STATE_SERVER_FILTER = decode(31, 45, -3633);
    public static final String STATE_HTTP_FILTER = decode(45, 57, -1221);
    /**
     * Same decode arguments that saveState uses for the collected server choices; the HTTP choices
     * key on the next line likewise matches.
     */
    public static final String STATE_SERVER_CHOICES = decode(99, 123, -2681);
    public static final String STATE_HTTP_CHOICES = decode(123, 141, -10202);

    /**
     * Always starts again from the full records list, so records a stricter filter removed earlier
     * come back when the filter is relaxed.
     */
    private void applyFilter() {
        List<CaptureRecord> newItems = new ArrayList<>();
        for (CaptureRecord record : records) {
            if (matchesFilter(record)) {
                newItems.add(record);
            }
        }
        // Collections.sort is stable, so equal keys keep the order of records, where addRecord
        // puts new records at the front.
        Collections.sort(newItems, this::compareRecords);
        setItems(newItems);
        notifyDataSetChanged();
    }

    /**
     * Writes only the filter values that are set, so restoreState falls back to its defaults for
     * anything left out.
     */
    public final Bundle saveState() {
        Bundle state = new Bundle();
        if (filterId != -1) {
            state.putLong(decode(57, 65, -1804), filterId);
        }
        if (typeFilter != -1) {
            state.putInt(decode(65, 73, -8460), typeFilter);
        }
        if (serverFilter != null) {
            state.putParcelable(decode(73, 87, -434), serverFilter);
        }
        if (httpFilter != null) {
            state.putParcelable(decode(87, 99, -6230), httpFilter);
        }
        // Choices come from all records, not just the shown ones; with no records, no choice
        // bundles are written.
        if (!CollectionUtils.isEmpty(records)) {
            Set<String> hosts = new LinkedHashSet<>();
            Set<String> ips = new LinkedHashSet<>();
            // LinkedHashSet drops duplicates but keeps first-seen order; the numbers given are
            // only starting capacities.
            Set<Integer> ports = new LinkedHashSet<>(2);
            Set<Integer> codes = new LinkedHashSet<>(8);
            for (CaptureRecord record : records) {
                String host = record.getHost();
                // Empty hosts are skipped, but IPs and ports are added without any check.
                if (!TextUtils.isEmpty(host))
                    hosts.add(host);
                ips.add(record.getRemoteIp());
                ports.add(record.getRemotePort());
                // Status codes are taken from HTTP records only.
                if (record instanceof HttpCaptureRecord) {
                    codes.add(((HttpCaptureRecord) record).getCode());
                }
            }
            // The choices reuse the default options with only these lists replaced.
            ServerFilterOptions so = ServerFilterOptions.defaultOptions();
            so.hosts = new ArrayList<>(hosts);
            so.ips = new ArrayList<>(ips);
            so.ports = new ArrayList<>(ports);
            state.putParcelable(decode(99, 123, -2681), so);
            HttpFilterOptions ho = HttpFilterOptions.defaultOptions();
            ho.statusCodes = new ArrayList<>(codes);
            state.putParcelable(decode(123, 141, -10202), ho);
        }
        return state;
    }

    /**
     * A null state clears every filter; a state missing a key gets the same -1 or null default for
     * that key.
     */
    public final void restoreState(Bundle state) {
        if (state == null) {
            filterId = -1;
            typeFilter = -1;
            serverFilter = null;
            httpFilter = null;
        } else {
            filterId = state.getLong(decode(15, 23, -6097), -1);
            typeFilter = state.getInt(decode(23, 31, -367), -1);
            serverFilter = state.getParcelable(decode(31, 45, -3633));
            httpFilter = state.getParcelable(decode(45, 57, -1221));
        }
        // The selection is cleared because the new filter may hide checked records.
        checkedSessionIds.clear();
        applyFilter();
    }

    /**
     * Adds the id only if absent, so the list never holds duplicates, and a second toggle removes
     * it.
     */
    public final void toggleChecked(CaptureRecord record) {
        String sessionId = record.getSessionId();
        if (!checkedSessionIds.contains(sessionId)) {
            checkedSessionIds.add(sessionId);
        } else {
            checkedSessionIds.remove(sessionId);
        }
        notifyDataSetChanged();
    }

    public final boolean isChecked(CaptureRecord record) {
        return checkedSessionIds.contains(record.getSessionId());
    }

    /**
     * Selects only the records shown now, not those hidden by the filter.
     */
    public final void checkAll() {
        checkedSessionIds.clear();
        for (CaptureRecord record : (List<CaptureRecord>) getItems()) {
            checkedSessionIds.add(record.getSessionId());
        }
        notifyDataSetChanged();
    }

    public final void uncheckAll() {
        checkedSessionIds.clear();
        notifyDataSetChanged();
    }

    public final boolean hasChecked() {
        return !checkedSessionIds.isEmpty();
    }

    /**
     * Returns checked records in display order, and only those still shown.
     */
    public final List<CaptureRecord> getCheckedRecords() {
        List<CaptureRecord> selectedRecords = new ArrayList<>();
        for (CaptureRecord record : (List<CaptureRecord>) getItems()) {
            if (checkedSessionIds.contains(record.getSessionId())) {
                selectedRecords.add(record);
            }
        }
        return selectedRecords;
    }

    /**
     * True if a type or id filter is set, or if either options object exists and is not the
     * default.
     */
    protected final boolean hasFilter() {
        return !(typeFilter == -1 && filterId == -1 && (serverFilter == null || serverFilter.isDefault()) && (httpFilter == null || httpFilter.isDefault()));
    }

    @Override
    public void bindRecordView(View view, CaptureRecord item, int position) {
        super.bindRecordView(view, item, position);
        // Swaps the app icon for the check mark on selected rows. INVISIBLE, unlike GONE, keeps
        // the icon's space, so rows don't shift.
        ImageView appIcon = findView(view, R.id.id0069);
        View checkedIcon = findView(view, R.id.id006f);
        if (checkedSessionIds.contains(item.getSessionId())) {
            appIcon.setVisibility(View.INVISIBLE);
            checkedIcon.setVisibility(View.VISIBLE);
        } else {
            appIcon.setVisibility(View.VISIBLE);
            checkedIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final Object removeAt(int position) {
        return takeItem(position);
    }

    @Override
    public final CaptureRecord takeItem(int position) {
        // The base class takes the item out of the shown list; it is then dropped from records and
        // from the selection so it can't come back on the next applyFilter.
        CaptureRecord item = super.takeItem(position);
        if (item != null) {
            records.remove(item);
            checkedSessionIds.remove(item.getSessionId());
        }
        return item;
    }

    @Override
    public final boolean removeItem(Object object) {
        return removeRecord((CaptureRecord) object);
    }

    @Override
    public final boolean removeRecord(CaptureRecord record) {
        // Updates records and the selection before the base class removes the shown item; the
        // result reports only the base class removal.
        records.remove(record);
        checkedSessionIds.remove(record.getSessionId());
        return super.removeRecord(record);
    }

    /**
     * Replaces the master list, drops the old selection and rebuilds the shown list.
     */
    public final void setRecords(List<CaptureRecord> newList) {
        records.clear();
        records.addAll(newList);
        checkedSessionIds.clear();
        applyFilter();
    }

    @Override
    public void clear() {
        records.clear();
        checkedSessionIds.clear();
        super.clear();
    }

    protected final void addRecord(CaptureRecord record) {
        // Presence is found with equals on CaptureRecord; a new record goes to the front of
        // records.
        boolean newAdded = !records.contains(record);
        if (newAdded) {
            records.add(0, record);
        }
        boolean matches = matchesFilter(record);
        // A newly added record can't be shown yet, so the lookup in the shown list is skipped.
        boolean contains = !newAdded && getItems().contains(record);
        if (matches) {
            if (contains) {
                notifyDataSetChanged();
            } else {
                // Placed at the top of the shown list without sorting again, so it may be out of
                // the chosen order until the next applyFilter.
                insertItem(record, 0);
                notifyDataSetChanged();
            }
        } else if (contains) {
            // A record that no longer matches is removed from the shown list but stays in records.
            getItems().remove(record);
            notifyDataSetChanged();
        }
    }

    protected final void updateRecord(HttpCaptureRecord record) {
        for (CaptureRecord r : records) {
            // Copies the new data into the first record with the same session id; the cast assumes
            // that record is an HTTP record.
            if (r.getSessionId().equals(record.getSessionId())) {
                ((HttpCaptureRecord)r).copyFrom(record);
                break;
            }
        }
        // The filter is checked on the passed record, and presence in the shown list uses its
        // equals, much as in addRecord.
        boolean matches = matchesFilter(record);
        boolean contains = getItems().contains(record);
        if (matches) {
            if (contains) {
                notifyDataSetChanged();
            } else {
                insertItem(record, 0);
                notifyDataSetChanged();
            }
        } else if (contains) {
            getItems().remove(record);
            notifyDataSetChanged();
        }
    }
}
