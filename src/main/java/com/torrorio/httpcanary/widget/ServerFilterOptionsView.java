/*
 * Shows a server filter's host, IP and port selections as three summary texts, and lets the user
 * edit each one in its own picker activity. A click builds an Intent with the current selection
 * and a merged candidate list, then launches it for a result under code 997 (hosts), 999 (IPs) or
 * 998 (ports). The hosting Activity must pass that result to handleActivityResult, which writes
 * the returned list back into the shared filterOptions object and refreshes that row.
 * setFilterOptions must run after inflation and before any click, since the summaries and pickers
 * dereference filterOptions.
 */
package com.torrorio.httpcanary.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.httpcanary.model.ServerFilterOptions;
import com.torrorio.httpcanary.ui.filter.FilterHostActivity;
import com.torrorio.httpcanary.ui.filter.FilterIpActivity;
import com.torrorio.httpcanary.ui.filter.FilterPortActivity;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.IntParser;
import com.httpcanary.pro.R;

import java.util.ArrayList;
import java.util.List;

public class ServerFilterOptionsView extends LinearLayout {

    private TextView hostText;
    private TextView ipText;
    private TextView portText;

    /**
     * Candidates offered in the pickers besides the current selection; may stay null, in which
     * case only the current selection is offered.
     */
    private ServerFilterOptions availableOptions;
    /**
     * The caller's object, held by reference: handleActivityResult replaces or edits its lists in
     * place, and getFilterOptions returns the same instance.
     */
    private ServerFilterOptions filterOptions;

    public ServerFilterOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each row view opens its picker on click, while the paired TextView holds that row's
        // summary.
        findViewById(R.id.id00d6).setOnClickListener(this::openHostFilter);
        hostText = findViewById(R.id.id00d7);
        findViewById(R.id.id00da).setOnClickListener(this::openIpFilter);
        ipText = findViewById(R.id.id00db);
        findViewById(R.id.id00e0).setOnClickListener(this::openPortFilter);
        portText = findViewById(R.id.id00e1);
    }

    /**
     * Formats the shared count summary resource, used when a selection has more than one entry.
     */
    private String getFormattedString(Object... args) {
        return getResources().getString(R.string.str0162, args);
    }

    /**
     * Summarises the selection: null for a null or empty list, the sole entry for one item,
     * otherwise the count text, so three hosts give str0162 formatted with 3.
     */
    private String getHostOption() {
        if (CollectionUtils.isEmpty(filterOptions.hosts)) {
            return null;
        } else if (filterOptions.hosts.size() == 1) {
            return filterOptions.hosts.get(0);
        } else {
            return getFormattedString(filterOptions.hosts.size());
        }
    }

    private String getIpOption() {
        if (CollectionUtils.isEmpty(filterOptions.ips)) {
            return null;
        } else if (filterOptions.ips.size() == 1) {
            return filterOptions.ips.get(0);
        } else {
            return getFormattedString(filterOptions.ips.size());
        }
    }

    /**
     * Same rule as hosts, but a single port is turned into its decimal string first.
     */
    private String getPortOption() {
        if (CollectionUtils.isEmpty(filterOptions.ports)) {
            return null;
        } else if (filterOptions.ports.size() == 1) {
            return String.valueOf(filterOptions.ports.get(0));
        } else {
            return getFormattedString(filterOptions.ports.size());
        }
    }

    public ServerFilterOptions getFilterOptions() {
        return filterOptions;
    }

    private String getResString(int resId) {
        return getResources().getString(resId);
    }

    /**
     * Request codes must match the ones passed to startForResult by the open methods; an
     * unrecognised code changes nothing.
     */
    public final void handleActivityResult(int requestCode, Intent data) {
        if (requestCode == 997) {
            // The returned list replaces the host list outright, so an empty result gives an empty
            // summary.
            filterOptions.hosts = data.getStringArrayListExtra(decryptString(72, 86, -8589));
            hostText.setText(getHostOption());
        }
        if (requestCode == 999) {
            filterOptions.ips = data.getStringArrayListExtra(decryptString(86, 100, -6918));
            ipText.setText(getIpOption());
        }
        if (requestCode == 998) {
            List<String> ports = data.getStringArrayListExtra(decryptString(100, 114, -1407));
            // An empty or missing port result clears the selection to null, which getPortOption
            // shows as no summary.
            if (CollectionUtils.isEmpty(ports)) {
                filterOptions.ports = null;
            } else {
                // Reuses the existing port list when there is one, so the object the caller holds
                // sees the new values.
                if (filterOptions.ports == null) {
                    filterOptions.ports = new ArrayList<>(ports.size());
                } else {
                    filterOptions.ports.clear();
                }
                for (String portStr : ports) {
                    // Each returned string is converted back to an Integer through IntParser, with
                    // -1 passed as the second argument.
                    filterOptions.ports.add(IntParser.parseInt(portStr, -1));
                }
            }
            portText.setText(getPortOption());
        }
    }

    /**
     * Candidates keep order: current selections first, then available hosts not already present;
     * with selected [a] and available [b, a] the picker gets [a, b].
     */
    private void openHostFilter(View v) {
        Intent i = new Intent(getContext(), FilterHostActivity.class);
        i.putStringArrayListExtra(decryptString(48, 62, -1544), filterOptions.hosts);
        ArrayList<String> hosts = new ArrayList<>();
        if (filterOptions.hosts != null) {
            hosts.addAll(filterOptions.hosts);
        }
        if (availableOptions != null && availableOptions.hosts != null) {
            for (String host : availableOptions.hosts) {
                // List.contains makes the merge quadratic, which is acceptable for short filter
                // lists.
                if (!hosts.contains(host)) {
                    hosts.add(host);
                }
            }
        }
        i.putStringArrayListExtra(decryptString(62, 67, -989), hosts);
        i.putExtra(decryptString(67, 72, -8179), getResString(R.string.str0148));
        startForResult(i, 997);
    }

    private void openIpFilter(View v) {
        Intent i = new Intent(getContext(), FilterIpActivity.class);
        i.putStringArrayListExtra(decryptString(24, 38, -9564), filterOptions.ips);
        ArrayList<String> ips = new ArrayList<>();
        if (filterOptions.ips != null) {
            ips.addAll(filterOptions.ips);
        }
        if (availableOptions != null && availableOptions.ips != null) {
            for (String ip : availableOptions.ips) {
                if (!ips.contains(ip)) {
                    ips.add(ip);
                }
            }
        }
        i.putStringArrayListExtra(decryptString(38, 43, -448), ips);
        i.putExtra(decryptString(43, 48, -6229), getResString(R.string.str014f));
        startForResult(i, 999);
    }

    private void openPortFilter(View v) {
        Intent i = new Intent(getContext(), FilterPortActivity.class);
        // The picker works with strings, so the current ports are converted before being sent; the
        // selection extra is only added when ports is non-null.
        if (filterOptions.ports != null) {
            ArrayList<String> ports = new ArrayList<>();
            if (filterOptions.ports != null) {
                for (Integer port : filterOptions.ports) {
                    ports.add(String.valueOf(port.intValue()));
                }
            }
            i.putStringArrayListExtra(decryptString(0, 14, -1133), ports);
        }
        ArrayList<String> ports = new ArrayList<>();
        if (filterOptions.ports != null) {
            for (Integer port : filterOptions.ports) {
                ports.add(String.valueOf(port.intValue()));
            }
        }
        if (availableOptions != null && availableOptions.ports != null) {
            for (int port : availableOptions.ports) {
                // Ports are compared in string form, so an available 80 matches an already
                // selected "80" and is not added twice.
                if (!ports.contains(String.valueOf(port))) {
                    ports.add(String.valueOf(port));
                }
            }
        }
        i.putStringArrayListExtra(decryptString(14, 19, -7749), ports);
        i.putExtra(decryptString(19, 24, -4746), getResString(R.string.str0157));
        startForResult(i, 998);
    }

    /**
     * Results only arrive if the view's context is an Activity; otherwise the click does nothing.
     */
    private void startForResult(Intent intent, int requestCode) {
        Context context = getContext();
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        }
    }

    public void setFilterAvailableOptions(ServerFilterOptions options) {
        availableOptions = options;
    }

    /**
     * Refreshes all three summaries at once, so hostText, ipText and portText must already be
     * bound by onFinishInflate.
     */
    public void setFilterOptions(ServerFilterOptions options) {
        filterOptions = options;
        hostText.setText(getHostOption());
        ipText.setText(getIpOption());
        portText.setText(getPortOption());
    }

    /**
     * Encoded characters for the Intent extra keys; each key is read as a slice of this table
     * through decryptString.
     */
    private static short[] encryptedStrings = {-1056, -1034, -1025, -1034, -1040, -1049, -1034, -1033, -1076, -1030, -1049, -1034, -1026, -1056, -7726, -7729, -7714, -7722, -7736, -4862, -4833, -4862, -4838, -4845, -9513, -9535, -9528, -9535, -9529, -9520, -9535, -9536, -9477, -9523, -9520, -9535, -9527, -9513, -471, -460, -475, -467, -461, -6177, -6206, -6177, -6201, -6194, -1653, -1635, -1644, -1635, -1637, -1652, -1635, -1636, -1625, -1647, -1652, -1635, -1643, -1653, -950, -937, -954, -946, -944, -8071, -8092, -8071, -8095, -8088, -8704, -8682, -8673, -8682, -8688, -8697, -8682, -8681, -8660, -8678, -8697, -8682, -8674, -8704, -7031, -7009, -7018, -7009, -7015, -7026, -7009, -7010, -7003, -7021, -7026, -7009, -7017, -7031, -1294, -1308, -1299, -1308, -1310, -1291, -1308, -1307, -1314, -1304, -1291, -1308, -1300, -1294};

    // Decodes the string stored in encryptedStrings[from, to) by XOR with the key.
    private static String decryptString(int from, int to, int key) {
        char[] result = new char[to - from];
        for(int i = 0; i < to - from; ++i) {
            // Each short is XORed with the key and narrowed to a 16-bit char, so one key decodes a
            // whole slice.
            result[i] = (char)((int)(encryptedStrings[from + i] ^ key));
        }
        return new String(result);
    }
}
