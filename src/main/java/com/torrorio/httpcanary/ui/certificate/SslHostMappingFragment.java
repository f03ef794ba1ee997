/*
 * Shows stored host-to-IP mappings as a sectioned list, in which each host is a pinned header
 * followed by its IPs, and lets the user add, import, export, rename, re-address and delete them.
 * Each list rebuild runs reloadMappings on a background thread, which groups the DAO's rows by
 * host and posts the flattened items back to the UI thread through updateList. Adding and
 * importing come back through onActivityResult under request codes 1 and 2, and an import parses
 * the chosen document line by line off the UI thread before one batch insert. Edits and deletions
 * write the DAO directly and then notify the adapter, whose notifyDataSetChanged also asks Capture
 * to reload its host mappings.
 */
package com.torrorio.httpcanary.ui.certificate;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torrorio.common.util.BaseItemAdapter;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.FileUtils;
import com.torrorio.common.util.IoUtils;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.base.BaseFragment;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.db.SSLHostMapping;
import com.torrorio.httpcanary.db.SSLHostMappingDao;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.utils.Logger;
import com.torrorio.httpcanary.utils.PatternUtils;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.torrorio.httpcanary.widget.PinnedSectionListView;
import com.torrorio.httpcanary.widget.SingleInputLayout;
import com.httpcanary.pro.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SslHostMappingFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Each character of the strings this class uses is stored here as a short, and decodeString
     * reads a slice of it with a per-call key, so every index range passed below points into this
     * table and must be kept in step with it if entries move.
     */
    private static short[] encodedTable = {-5878, -8310, -3848, -3844, -8355, -8324, -8397, -8326, -8345, -8330, -8322, -8352, -8398, -4611, -4615, -4516, -6523, -5717, -5706, -5698, -5727, -5700, -5702, -5699, -5663, -5731, -5731, -5758, -5754, -5727, -5699, -5702, -5757, -5713, -5698, -5698, -5721, -5728, -5719, -5664, -5702, -5706, -5702, -4689, -4717, -4717, -4713, -4700, -4730, -4727, -4730, -4715, -4706, -4664, -4734, -4705, -4713, -4728, -4715, -4717, -4716, -3147, -3150, -3154, -3159, -5593, -5570, -7433, -7432, -7438, -7452, -7431, -7425, -7438, -7496, -7425, -7432, -7454, -7437, -7432, -7454, -7496, -7433, -7435, -7454, -7425, -7431, -7432, -7496, -7471, -7469, -7486, -7479, -7467, -7463, -7464, -7486, -7469, -7464, -7486, -2474, -2489, -2470, -2474, -2547, -2478, -2482, -2493, -2485, -2484, -6756, -6765, -6759, -6769, -6766, -6764, -6759, -6701, -6764, -6765, -6775, -6760, -6765, -6775, -6701, -6754, -6756, -6775, -6760, -6758, -6766, -6769, -6780, -6701, -6734, -6739, -6728, -6733, -6724, -6721, -6735, -6728};
    /**
     * Builds a string of k - j characters by XORing the table entries from index j up to, but not
     * including, k with i and narrowing each result to a char; for example, decodeString(65, 67,
     * key) yields two characters. j must not exceed k and k must not exceed the table length, or
     * the allocation or the array read throws.
     */
    private static String decodeString(int j, int k, int i) {
        char[] c = new char[k-j];
        for(int p=0;p<k-j;p++) {
            c[p] = (char)(encodedTable[j+p] ^ i);
        }
        return new String(c);
    }
    /**
     * Assigned in onViewCreated; every query, insert, update and delete below goes through it, so
     * none of them can run before the view exists.
     */
    private SSLHostMappingDao sslHostMappingDao;
    /**
     * Holds the flattened header and IP items; the edit and delete handlers change it in place,
     * while updateList replaces its contents as a whole.
     */
    private MappingAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout0085, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The ListView shows the empty view whenever the adapter holds no items.
        ListView listView = view.findViewById(R.id.id028e);
        adapter = new MappingAdapter(view.getContext());
        listView.setEmptyView(view.findViewById(R.id.id028f));
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);

        enableOptionsMenu();

        // Fetched before refreshList because reloadMappings queries it on the background thread.
        sslHostMappingDao = App.getInstance().daoSession.getSSLHostMappingDao();

        refreshList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu001d, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Request code 1 opens the add screen, and request code 2 starts an activity for an intent
        // whose action, type and category come from decodeString; onActivityResult dispatches on
        // these same codes, so the two places must agree.
        if (item.getItemId() == R.id.id017b) {
            intent = new Intent(context, SSLHostMappingAddActivity.class);
            startActivityForResult(intent, 1);
        } else if (item.getItemId() == R.id.id018b) {
            intent = new Intent(decodeString(67, 100, -7530));
            intent.setType(decodeString(100, 110, -2526));
            intent.addCategory(decodeString(110, 142, -6659));
            startActivityForResult(intent, 2);
        } else if (item.getItemId() == R.id.id0186) {
            exportMappings();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without an Intent are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 1) {
                // The add screen returns the host and the IP as string extras; the row is inserted
                // as entered when both are non-empty, without looking for existing rows.
                String host = data.getStringExtra(decodeString(61, 65, -3107));
                String ip = data.getStringExtra(decodeString(65, 67, -5554));

                if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(ip)) {
                    sslHostMappingDao.insert(new SSLHostMapping(host, ip));
                    refreshList();
                }
            } else if (requestCode == 2) {
                final Uri uri = data.getData();
                if (uri != null) {
                    // Only the read and write grant bits of the returned flags are kept, since
                    // takePersistableUriPermission accepts only those; a SecurityException, thrown
                    // when the grant cannot be persisted, is swallowed and the import still
                    // proceeds.
                    int takeFlags = data.getFlags();
                    takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    try {
                        context.getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    } catch (SecurityException ignore) {

                    }
                    // Reading, validation and insertion run off the UI thread, and their outcome
                    // is posted back with runOnUiThread.
                    BackgroundExecutor.execute(() -> importHostsFromUri(uri));
                }
            }
        }
    }

    /**
     * Reads the document as text in which a host line is followed by lines that start with a
     * one-character marker and then an IP; each such IP is paired with the most recent accepted
     * host. Lines of two characters or fewer, and lines that start with a different one-character
     * marker, are skipped.
     */
    private void importHostsFromUri(Uri uri) {
        InputStream stream = null;
        BufferedReader reader = null;
        try {
            stream = context.getContentResolver().openInputStream(uri);
            // ContentResolver.openInputStream can return null, so that case is turned into an
            // IOException and takes the same failure path as a read error.
            if (stream == null) {
                throw new IOException();
            }
            reader = new BufferedReader(new InputStreamReader(stream));

            String line, lastTopLevelHost = null;
            final List<SSLHostMapping> mappingsToImport = new ArrayList<>();

            while ((line = reader.readLine()) != null) {
                if (line.length() <= 2 || line.startsWith(decodeString(0, 1, -5847))) {
                    continue;
                }
                if (line.startsWith(decodeString(1, 2, -8281))) {
                    // An IP line that appears before any accepted host ends the whole read, and
                    // only the mappings collected up to that point are kept.
                    if (lastTopLevelHost == null) {
                        break;
                    }
                    String ip = line.substring(1);
                    // The IP is queued only if it passes matchesIp and no stored row already uses
                    // it under any host; each IP line costs one count query.
                    if (PatternUtils.matchesIp(ip) && sslHostMappingDao
                            .queryBuilder()
                            .where(SSLHostMappingDao.Properties.Ip.eq(ip))
                            .count() == 0) {
                        mappingsToImport.add(new SSLHostMapping(lastTopLevelHost, ip));
                    }
                } else {
                    // the prefix is only skipped for validation, the stored host keeps it
                    String candidate = line.startsWith(decodeString(2, 4, -3886)) ? line.substring(2) : line;
                    // A line that fails matchesDomain leaves lastTopLevelHost unchanged, so the IP
                    // lines under it attach to the previous valid host.
                    if (PatternUtils.matchesDomain(candidate)) {
                        lastTopLevelHost = line;
                    }
                }
            }

            // An empty result, whether from an empty file or from every IP being skipped, is
            // raised as an IOException so that the catch block below reports it as a failure.
            if (mappingsToImport.isEmpty()) {
                throw new IOException(decodeString(4, 13, -8429));
            }
            // All collected rows are inserted in one transaction before the UI is told, so the
            // count in the toast equals the number of rows inserted.
            sslHostMappingDao.insertInTx(mappingsToImport);

            runOnUiThread(() -> onImportFinished(mappingsToImport));
        } catch (IOException e) {
            Logger.logError(e);
            runOnUiThread(this::showImportFailed);
        } finally {
            IoUtils.closeQuietly(stream);
            IoUtils.closeQuietly(reader);
        }
    }

    /**
     * Reloads the list and shows a toast formatted with the number of imported mappings.
     */
    private void onImportFinished(List<SSLHostMapping> mappingsImported) {
        refreshList();
        ToastUtils.show(rootView, getString(R.string.str039c, mappingsImported.size()));
    }

    private void showImportFailed() {
        ToastUtils.show(rootView, R.string.str039b);
    }

    /**
     * Does nothing until the view exists; the loading view is looked up here on the UI thread and
     * handed to the background task that runs the query.
     */
    private void refreshList() {
        if (rootView == null) {
            return;
        }
        View loadingView = rootView.findViewById(R.id.id0294);
        BackgroundExecutor.execute(() -> reloadMappings(loadingView));
    }

    private void reloadMappings(View loadingView) {
        Runnable updateTask;
        // Rows arrive newest first by Timestamp, and the LinkedHashMap keeps hosts in the order of
        // their newest row. For example, rows (a, 1, t3), (b, 2, t2) and (a, 3, t1) become header
        // a, 1, 3, header b, 2.
        List<SSLHostMapping> mappings = sslHostMappingDao.queryBuilder().orderDesc(SSLHostMappingDao.Properties.Timestamp).build().list();
        // With no rows only the loading view is hidden, and the adapter's current items are left
        // as they are.
        if (CollectionUtils.isEmpty(mappings)) {
            updateTask = () -> hideView(loadingView);
        } else {
            Map<String, List<String>> hosts = new LinkedHashMap<>();
            for (SSLHostMapping mapping : mappings) {
                List<String> ips = hosts.get(mapping.getHost());
                if (ips == null) {
                    hosts.put(mapping.getHost(), ips = new ArrayList<>());
                }
                ips.add(mapping.getIp());
            }
            // The capacity is the row count, which leaves out the headers; the list grows as
            // needed.
            final List<HostListItem> itemList = new ArrayList<>(mappings.size());
            for (Map.Entry<String, List<String>> entry : hosts.entrySet()) {
                itemList.add(new HostHeaderItem(entry.getKey()));
                for (String ip : entry.getValue()) {
                    itemList.add(new IpMappingItem(entry.getKey(), ip));
                }
            }
            updateTask = () -> updateList(loadingView, itemList);
        }
        // All view changes are posted to the UI thread because this method runs on the background
        // executor.
        runOnUiThread(updateTask);
    }

    private static void hideView(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Replaces the adapter's items, and the notify call also makes Capture reload its mappings.
     */
    private void updateList(View loadingView, List<HostListItem> itemList) {
        loadingView.setVisibility(View.INVISIBLE);
        adapter.setItems(itemList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // A header offers to delete every mapping of its host, and an IP item offers to delete
        // that one mapping, each behind a confirm dialog; returning true consumes the long click,
        // so onItemClick does not also fire.
        final HostListItem item = adapter.getItem(position);
        AlertDialog.Builder builder;
        if (item instanceof HostHeaderItem) {
            builder = new ListeningDialogBuilder(context).setMessage(R.string.str0397);
            builder.setPositiveButton(R.string.str00d6, (dialog, which) -> removeHostMappings(item, dialog, which));
        } else if (item instanceof IpMappingItem) {
            builder = new ListeningDialogBuilder(context).setMessage(R.string.str0398);
            builder.setPositiveButton(R.string.str00d6, (dialog, which) -> removeIpMapping(item, dialog, which));
        } else {
            return true;
        }
        builder.setNegativeButton(R.string.str00d1, null).show();
        return true;
    }

    /**
     * Removes the header and every IP item whose host equals the chosen one from the adapter, then
     * deletes all database rows with that host.
     */
    private void removeHostMappings(HostListItem host, DialogInterface dialog, int which) {
        for (HostListItem item : adapter.getItems()) {
            if (item.getHost().equals(host.getHost())) {
                adapter.removeItem(item);
            }
        }
        // The database rows for this host are deleted on this same thread before the list
        // change is announced.
        sslHostMappingDao.deleteInTx(sslHostMappingDao.queryBuilder().where(SSLHostMappingDao.Properties.Host.eq(host.getHost())).build().list());
        // Runs after the delete because the adapter's notify also makes Capture reload the
        // mappings from the database.
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes the chosen IP item, drops its host's header if no IP item of that host remains, then
     * deletes the matching rows.
     */
    private void removeIpMapping(HostListItem item, DialogInterface dialog, int which) {
        adapter.removeItem(item);
        HostHeaderItem headerToRemove = null;
        // remove sibling header if it's the last item of the host
        for (HostListItem listItem : adapter.getItems()) {
            if (!listItem.getHost().equals(item.getHost())) {
                continue;
            }
            if (listItem instanceof HostHeaderItem) {
                headerToRemove = (HostHeaderItem) listItem;
                continue;
            }
            headerToRemove = null;
            break;
        }
        // The scan keeps the header only if no IP item of the same host follows it. For example,
        // header a with IPs 1 and 2: deleting 1 leaves a and 2, so the header stays, while
        // deleting the only IP leaves just a, which is removed here.
        if (headerToRemove != null) {
            adapter.removeItem(headerToRemove);
        }
        // Deletes every row that matches both the host and the IP of the removed item; the cast
        // holds because only IpMappingItem is routed here by onItemLongClick.
        sslHostMappingDao.deleteInTx(sslHostMappingDao.queryBuilder().where(
                SSLHostMappingDao.Properties.Host.eq(item.getHost()),
                SSLHostMappingDao.Properties.Ip.eq(((IpMappingItem) item).ip))
                .build().list());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final HostListItem item = adapter.getItem(position);
        if (item instanceof HostHeaderItem) {
            String host = item.getHost();
            SingleInputLayout inputLayout = (SingleInputLayout) LayoutInflater.from(context).inflate(R.layout.layout00e2, (ViewGroup) rootView, false);
            inputLayout.setHint(getString(R.string.str039d));
            inputLayout.setText(host);
            inputLayout.setErrorEnabled(true);

            AlertDialog dialog = new ListeningDialogBuilder(context)
                    .setTitle(R.string.str03a2)
                    .setView(inputLayout)
                    .setPositiveButton(R.string.str00d0, null)
                    .create();

            dialog.setOnShowListener(di -> bindHostEditListener(dialog, inputLayout, host, di));
            dialog.show();
        } else if (item instanceof IpMappingItem) {
            String ip = ((IpMappingItem) item).ip;
            SingleInputLayout inputLayout = (SingleInputLayout) LayoutInflater.from(context).inflate(R.layout.layout00e2, (ViewGroup) rootView, false);
            inputLayout.setHint(getString(R.string.str03a0));
            inputLayout.setText(ip);
            inputLayout.setErrorEnabled(true);

            AlertDialog dialog = new ListeningDialogBuilder(context)
                    .setTitle(R.string.str03a2)
                    .setView(inputLayout)
                    .setPositiveButton(R.string.str00d0, null)
                    .create();

            dialog.setOnShowListener(di -> bindIpEditListener(dialog, inputLayout, ip, position, di));
            dialog.show();
        }
    }

    private void bindHostEditListener(AlertDialog dialog, SingleInputLayout inputLayout, String oldHost, DialogInterface di) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> applyHostEdit(inputLayout, oldHost, dialog, view));
        // Clearing the show listener keeps the button from being bound again if the dialog is
        // shown a second time.
        dialog.setOnShowListener(null);
    }

    private void bindIpEditListener(AlertDialog dialog, SingleInputLayout inputLayout, String oldIp, int position, DialogInterface di) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> applyIpEdit(inputLayout, oldIp, dialog, position, view));
        dialog.setOnShowListener(null);
    }

    /**
     * Unchanged input just closes the dialog. A non-empty name that passes matchesDomain, checked
     * after an optional leading two-character prefix is skipped, renames every row of oldHost in
     * one transaction and reloads the list; any other input shows an error and keeps the dialog
     * open.
     */
    private void applyHostEdit(SingleInputLayout inputLayout, String oldHost, AlertDialog dialog, View view) {
        String newHost = inputLayout.getInput();
        if (TextUtils.equals(oldHost, newHost)) {
            dialog.dismiss();
            return;
        }

        if (!TextUtils.isEmpty(newHost)) {
            // the prefix is only skipped for validation, the stored host keeps it
            String candidate = newHost.startsWith(decodeString(13, 15, -4649)) ? newHost.substring(2) : newHost;
            if (PatternUtils.matchesDomain(candidate)) {
                List<SSLHostMapping> allItemsToChange = sslHostMappingDao.queryBuilder().where(SSLHostMappingDao.Properties.Host.eq(oldHost)).build().list();
                // If no rows carry oldHost, the dialog still closes and nothing is written.
                if (!CollectionUtils.isEmpty(allItemsToChange)) {
                    for (SSLHostMapping mapping : allItemsToChange) {
                        mapping.setHost(newHost);
                    }
                    sslHostMappingDao.updateInTx(allItemsToChange);
                    refreshList();
                }
                dialog.dismiss();
                return;
            }
        }

        inputLayout.setError(getString(R.string.str039e));
    }

    /**
     * A new IP is accepted only if it passes matchesIp and no stored row uses it under any host;
     * otherwise one of two errors is shown and the dialog stays open. The row is found by the old
     * IP and the host of the item at position, which was captured when the dialog opened.
     */
    private void applyIpEdit(SingleInputLayout inputLayout, String oldIp, AlertDialog dialog, int position, View view) {
        String newIp = inputLayout.getInput();
        if (TextUtils.equals(oldIp, newIp)) {
            dialog.dismiss();
            return;
        }

        if (!TextUtils.isEmpty(newIp) && PatternUtils.matchesIp(newIp)) {
            if (CollectionUtils.isEmpty(sslHostMappingDao.queryBuilder().where(SSLHostMappingDao.Properties.Ip.eq(newIp)).build().list())) {
                List<SSLHostMapping> mappings = sslHostMappingDao.queryBuilder().where(SSLHostMappingDao.Properties.Ip.eq(oldIp),
                        SSLHostMappingDao.Properties.Host.eq(((IpMappingItem) adapter.getItem(position)).getHost())).build().list();
                if (CollectionUtils.isEmpty(mappings)) {
                    return;
                }
                // Only the first row with this item's host whose IP equals oldIp is changed.
                SSLHostMapping mappingToChange = mappings.get(0);
                mappingToChange.setIp(newIp);

                // The row and the adapter item are both changed in place, so the IP keeps its
                // place in the list until the next reload.
                sslHostMappingDao.update(mappingToChange);
                ((IpMappingItem) adapter.getItem(position)).ip = newIp;
                adapter.notifyDataSetChanged();

                dialog.dismiss();
                return;
            } else {
                inputLayout.setError(getString(R.string.str039f));
                return;
            }
        }

        inputLayout.setError(getString(R.string.str03a1));
    }

    /**
     * Writes the adapter's current items rather than a fresh query, one per line: a header becomes
     * its host, and an IP item becomes a one-character prefix plus its IP, each followed by a
     * one-character separator. An empty adapter writes nothing and shows no toast.
     */
    private void exportMappings() {
        if (adapter.isEmpty()) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (HostListItem item : adapter.getItems()) {
            String line;
            if (item instanceof HostHeaderItem) {
                line = item.getHost();
            } else if (item instanceof IpMappingItem) {
                line = decodeString(16, 17, -6488) + ((IpMappingItem)item).ip;
            } else {
                continue;
            }
            builder.append(line).append(decodeString(15, 16, -4522));
        }

        // The file name comes from decodeString and is resolved under StoragePaths.externalRoot,
        // and the toast is formatted with another decoded string.
        File hostsFile = new File(StoragePaths.externalRoot, decodeString(17, 43, -5682));
        FileUtils.writeText(hostsFile.getPath(), builder.toString());
        ToastUtils.show(rootView, getString(R.string.str039a, decodeString(43, 61, -4633)));
    }

    /**
     * Common type for the list rows. getType supplies the adapter's view type, 0 for headers and 1
     * for IP items, and getHost lets the deletion code find every row of one host.
     */
    private interface HostListItem {
        String getHost();
        int getType();
    }

    /**
     * ip is not final because applyIpEdit rewrites it in place after updating the row; toString is
     * the text that bindView shows.
     */
    private static final class IpMappingItem implements HostListItem {
        private final String host;
        String ip;

        private IpMappingItem(String host, String ip) {
            this.host = host;
            this.ip = ip;
        }

        @Override
        public String toString() {
            return ip;
        }

        @Override
        public String getHost() {
            return host;
        }

        @Override
        public int getType() {
            return 1;
        }
    }

    /**
     * toString returns the host, which bindView shows as the section header text.
     */
    private static final class HostHeaderItem implements HostListItem {
        private final String host;

        private HostHeaderItem(String host) {
            this.host = host;
        }

        @Override
        public String toString() {
            return host;
        }

        @Override
        public String getHost() {
            return host;
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    /**
     * Uses two view types, and PinnedSectionListView keeps the type 0 headers pinned while the
     * list scrolls.
     */
    private static final class MappingAdapter extends BaseItemAdapter<HostListItem> implements PinnedSectionListView.PinnedSectionListAdapter {

        private MappingAdapter(Context c) {
            super(c);
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getType();
        }

        @Override
        public int getViewTypeCount() {
            // getItemViewType must return values below this count, which holds because getType
            // returns only 0 or 1.
            return 2;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return viewType == 0;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            Capture.getInstance().loadHostMappings();
        }

        @Override
        protected void bindView(View view, HostListItem item, int position) {
            ((TextView) view).setText(getItem(position).toString());
        }

        /**
         * Chooses the header layout or the IP row layout by view type; -1 is returned only for
         * other types, and neither item class produces one.
         */
        @Override
        protected int getLayoutId(int position) {
            int itemType = getItemViewType(position);
            if (itemType == 0) {
                return R.layout.layout00a7;
            } else if (itemType == 1) {
                return R.layout.layout00a8;
            }
            return -1;
        }
    }
}
