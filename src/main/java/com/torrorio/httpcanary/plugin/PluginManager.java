/*
 * Keeps plugin records in PluginDao and attaches an InterceptPlugin handler for each active
 * plugin, built by the factory registered for the plugin's type. Install and enable create a
 * handler, attach it on the main thread, and save the record; disable and uninstall find the
 * attached handler by id, detach it, then save status 1 or delete the record.
 * installBundledPluginsIfPresent runs installBundledPlugins on a background thread when a marker
 * file exists; that routine checks each stored plugin against a bundled JSON list and its
 * permissions, sets status 1 or 2 on failure, and installs the rest. The public fields app,
 * pluginDao, handler and factories must be set before any of these calls.
 */
package com.torrorio.httpcanary.plugin;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.FormatUtils;
import com.torrorio.httpcanary.db.Plugin;
import com.torrorio.httpcanary.db.PluginDao;
import com.torrorio.httpcanary.jni.Bridge;
import com.torrorio.httpcanary.jni.Cont;
import com.torrorio.httpcanary.model.ExperimentPlugin;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.utils.Logger;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.IoUtils;
import com.torrorio.common.util.PermissionUtils;
import com.httpcanary.pro.R;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class PluginManager {

    private static short[] encodedChars = new short[]{-7333, -7298, -7318, -7313, -7302, -7317, -7378, -7317, -7306, -7298, -7317, -7300, -7321, -7325, -7317, -7328, -7302, -7378, -7298, -7326, -7301, -7319, -7321, -7328, -7372, -7378, -3533, -3506, -3495, -3470, -3542, -3484, -3530, -3536, -3528, -3465, -3538, -3535, -3531, -3530, -3481, -3482, -3528, -3468, -3498, -3535, -3527, -3503, -3511, -3478, -3531, -3481, -3485, -3464, -3527, -3506, -3499, -3536, -3529, -3507, -3518, -3479, -4191, -4196, -4204, -4223, -4202, -4211, -4215, -4223, -4214, -4208, -4156, -4205, -4219, -4201, -4156, -4224, -4223, -4204, -4202, -4223, -4217, -4219, -4208, -4223, -4224, -4130, -4156, -1144, -1057, -1035, -1141, -1134, -1057, -1069, -1076, -1152, -1060, -1042, -1142, -1139, -1047, -1061, -1067, -1075, -1047, -1027, -1087, -1140, -1034, -1039, -1141, -1151, -1073, -1027, -1070, -1152, -1060, -1072, -1074, -1066, -1048, -1148, -1148, -75, -127, -112, -99, -111, -102, -105, -111, -44, -99, -121, -44, -99, -102, -126, -107, -104, -99, -112, -40, -44, -112, -99, -121, -107, -106, -104, -111, -44, -107, -44, -111, -116, -124, -111, -122, -99, -103, -111, -102, -128, -44, -124, -104, -127, -109, -99, -102, -50, -44, -176, -156, -139, -136, -140, -129, -142, -140, -207, -136, -158, -207, -136, -129, -153, -144, -131, -136, -139, -195, -207, -139, -136, -158, -144, -141, -131, -140, -207, -144, -207, -140, -151, -159, -140, -157, -136, -132, -140, -129, -155, -207, -159, -131, -156, -138, -136, -129, -213, -207, -8662, -8673, -8696, -8681, -8685, -8695, -8695, -8685, -8683, -8684, -8614, -8674, -8673, -8684, -8701, -8618, -8614, -8674, -8685, -8695, -8677, -8680, -8682, -8673, -8614, -8677, -8614, -8694, -8682, -8689, -8675, -8685, -8684, -8640, -8614, -3496, -3458, -3480, -3480, -3474, -3474, -3473, -3541, -3457, -3484, -3541, -3486, -3483, -3464, -3457, -3478, -3481, -3481, -3541, -3457, -3485, -3474, -3541, -3461, -3481, -3458, -3476, -3486, -3483, -3535, -3541, -7582, -7611, -7603, -7608, -7615, -7616, -7676, -7600, -7605, -7676, -7603, -7606, -7593, -7600, -7611, -7608, -7608, -7676, -7600, -7604, -7615, -7676, -7596, -7608, -7599, -7613, -7603, -7606, -7650, -7676, -3511, -3563, -3576, -3576, -3565};

    // XOR-decodes the slice [start, end) of encodedChars with the given key.
    private static String decode(int start, int end, int base) {
        // For example, decode(0, 26, key) reads elements 0 to 25 and returns 26 chars; a range
        // past the array throws ArrayIndexOutOfBoundsException.
        char[] dstBuf = new char[end - start];
        for (int idx = 0; idx < end - start; idx ++) {
            dstBuf[idx] = (char) (encodedChars[start + idx] ^ base);
        }
        return new String(dstBuf);
    }

    /**
     * The JVM initializes Holder once, on first use and under its class-init lock, so getInstance
     * always returns the same manager.
     */
    public final static class Holder {
        private static final PluginManager INSTANCE = new PluginManager();

        public static PluginManager getInstance() {
            return INSTANCE;
        }
    }

    public App app;
    public PluginDao pluginDao;
    public Handler handler;
    /**
     * Walked after every install, enable, disable and uninstall; uninstallPlugin calls
     * onPluginRemoved on each entry.
     */
    public final List<PluginListener> listeners = new ArrayList<>();
    /**
     * Newest handler first, because attachHandler inserts at index 0; it is changed only on the
     * main thread, and getAttachedHandlers hands out copies.
     */
    private final List<InterceptPlugin> attachedHandlers = new ArrayList<>();
    /**
     * Keyed by plugin type; SparseArray.get returns null for a type with no entry.
     */
    public final SparseArray<PluginFactory> factories = new SparseArray<>();

    private PluginManager() {
    }

    /**
     * insertOrReplace saves the whole record, so any other edits already made to plugin are stored
     * along with the new status.
     */
    private void updateStatus(Plugin plugin, int status) {
        plugin.setStatus(status);
        pluginDao.insertOrReplace(plugin);
    }

    private void attachHandler(final InterceptPlugin handler) {
        // Off the main thread the call is posted to this.handler and re-enters here; when that
        // handler runs on the main looper, the first branch is then taken, so onAttached and the
        // list change happen on the main thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            handler.onAttached();
            attachedHandlers.add(0, handler);
        } else {
            this.handler.post(() -> attachHandlerOnMainThread(handler));
        }
    }

    private void attachHandlerOnMainThread(final InterceptPlugin handler) {
        attachHandler(handler);
    }

    private void detachHandler(final InterceptPlugin handler) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            // List.remove(Object) matches by equals and removes only the first match.
            handler.onDetached();
            attachedHandlers.remove(handler);
        } else {
            this.handler.post(() -> detachHandlerOnMainThread(handler));
        }
    }

    private void detachHandlerOnMainThread(final InterceptPlugin handler) {
        detachHandler(handler);
    }

    private void installBundledPlugins() {
        // Newest timestamp first; with no stored plugins the method returns before reading the
        // bundled resource.
        final List<Plugin> list = loadPlugins();
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        ExperimentPlugin.ExperimentPlugins plugins = null;
        InputStream inputStream = null;
        InputStreamReader reader = null;
        try {
            // A missing resource is logged and leaves plugins null, which sends every type-3
            // plugin to status 2 below.
            inputStream = app.getResources().openRawResource(R.raw.raw0001);
            reader = new InputStreamReader(inputStream);
            plugins = App.getLogger().fromJson(reader, ExperimentPlugin.ExperimentPlugins.class);
        } catch (Resources.NotFoundException e) {
            Logger.logError(e);
        } finally {
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(reader);
        }
        Cont cont = Bridge.random();
        cont.z(app);
        // True only when cont.a(app) returns true and app.initialized is false; it is read only by
        // the audience check below.
        final boolean isInitialInstall = cont.a(app) && !app.initialized;
        // Runs before the loop, so the core is set up before any plugin is installed.
        App.getCore().init(app);
        for (Plugin plugin : list) {
            // A type-3 plugin must match a bundled entry by isSame; with no match, or no bundled
            // list at all, it gets status 2 and is skipped.
            if (plugin.getType() == 3) {
                if (plugins != null && !CollectionUtils.isEmpty(plugins.plugins)) {
                    boolean allowInstall = false;
                    // The loop does not stop at the first match, so every matching entry that
                    // differs by equals overwrites the fields and saves again, and the last one
                    // wins.
                    for (ExperimentPlugin experimentPlugin : plugins.plugins) {
                        if (experimentPlugin.isSame(plugin)) {
                            allowInstall = true;
                            if (!experimentPlugin.equals(plugin)) {
                                Logger.info(decode(0, 26, -7410) + plugin.getName());
                                plugin.setName(experimentPlugin.name);
                                plugin.setVersion(experimentPlugin.version);
                                plugin.setDescription(experimentPlugin.description);
                                plugin.setImplementation(experimentPlugin.implementation);
                                plugin.setPermissions(experimentPlugin.permissions);
                                pluginDao.insertOrReplace(plugin);
                            }
                        }
                    }
                    if (!allowInstall) {
                        Logger.warn(FormatUtils.format(decode(26, 62, -3583)) + plugin.getName());
                        updateStatus(plugin, 2);
                    }
                } else {
                    Logger.warn(decode(62, 89, -4124) + plugin.getName());
                    updateStatus(plugin, 2);
                }
            } else if (plugin.getType() == 1 && false) {
                // This check is switched off and never runs.
                Logger.warn(FormatUtils.format(decode(89, 125, -1095)) + plugin.getName());
                updateStatus(plugin, 2);
            }
            // Status is checked again after each stage, so only a plugin still at 0, including one
            // stored as 0, goes on to the next check.
            if (plugin.getStatus() != 0) {
                continue;
            }
            // The audience checks below are switched off and never run.
            if (plugin.getAudience() == 1 && !isInitialInstall && false) {
                Logger.warn(decode(125, 175, -12) + plugin.getName());
                updateStatus(plugin, 1);
            }
            if (plugin.getAudience() == 2 && false) {
                Logger.warn(decode(175, 225, -239) + plugin.getName());
                updateStatus(plugin, 1);
            }
            if (plugin.getStatus() != 0) {
                continue;
            }
            // Every listed permission must be granted; the first missing one ends the scan and
            // sets status 1. An empty list skips the check.
            if (!CollectionUtils.isEmpty(plugin.getPermissions())) {
                boolean installable = true;
                for (String permission : plugin.getPermissions()) {
                    if (!PermissionUtils.hasPermission(app, permission)) {
                        installable = false;
                        break;
                    }
                }
                if (!installable) {
                    Logger.warn(decode(225, 260, -8582) + plugin.getName());
                    updateStatus(plugin, 1);
                }
            }
            if (plugin.getStatus() != 0) {
                continue;
            }
            // Here installBundledPlugins runs off the main thread, so the handler is attached
            // later through the posted runnable.
            if (installPlugin(plugin)) {
                Logger.info(decode(260, 291, -3573) + plugin.getName());
            } else {
                updateStatus(plugin, 2);
                Logger.warn(decode(291, 321, -7644) + plugin.getName());
            }
        }
    }

    public final List<Plugin> loadPlugins() {
        // Ordered by Timestamp, descending.
        return pluginDao.queryBuilder().orderDesc(PluginDao.Properties.Timestamp).build().list();
    }

    public final boolean enablePlugin(Plugin plugin) {
        // Precondition: a factory must be registered for the plugin's type, or get returns null
        // and create throws NullPointerException; a null handler returns false and leaves the
        // record unchanged.
        InterceptPlugin handler = factories.get(plugin.getType()).create(plugin);
        if (handler != null) {
            // The attach may be posted, so the handler can still be missing from attachedHandlers
            // when this method returns.
            attachHandler(handler);
            updateStatus(plugin, 0);
            for (PluginListener l : listeners) {
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Detaches the first attached handler whose id equals the plugin id, then always saves status
     * 1 and returns true, even when no handler was attached.
     */
    public final boolean disablePlugin(Plugin plugin) {
        InterceptPlugin handler = null;
        for (InterceptPlugin h : attachedHandlers) {
            // The handler's id() must not be null here, or the equals call throws.
            if (h.id().equals(plugin.getPluginId())) {
                handler = h;
                break;
            }
        }
        if (handler != null) {
            detachHandler(handler);
        }
        updateStatus(plugin, 1);
        for (PluginListener l : listeners) {
        }
        return true;
    }

    /**
     * Unlike enablePlugin, it saves the record without changing its status.
     */
    public final boolean installPlugin(Plugin plugin) {
        // Same factory precondition as enablePlugin. A null handler returns false and nothing is
        // saved.
        InterceptPlugin handler = factories.get(plugin.getType()).create(plugin);
        if (handler != null) {
            attachHandler(handler);
            pluginDao.insertOrReplace(plugin);
            for (PluginListener l : listeners) {
            }
            return true;
        } else {
            return false;
        }
    }

    public final List<InterceptPlugin> getAttachedHandlers() {
        // A copy, so callers can iterate or change it without touching the manager's own list.
        return new ArrayList<>(attachedHandlers);
    }

    /**
     * Detaches the matching handler if one is attached, deletes the record, then tells each
     * listener; it always returns true.
     */
    public final boolean uninstallPlugin(Plugin plugin) {
        InterceptPlugin handler = null;
        for (InterceptPlugin h : attachedHandlers) {
            if (h.id().equals(plugin.getPluginId())) {
                handler = h;
                break;
            }
        }
        if (handler != null) {
            detachHandler(handler);
        }
        pluginDao.delete(plugin);
        for (PluginListener l : listeners) {
            // When the detach was posted from a background thread, listeners can hear of the
            // removal before onDetached has run.
            l.onPluginRemoved(plugin);
        }
        return true;
    }

    public final void installBundledPluginsIfPresent() {
        // With no marker file under the cache dir nothing runs; otherwise the bundled check runs
        // on BackgroundExecutor rather than on the calling thread.
        if (new File(app.getCacheDir(), decode(321, 326, -3481)).exists()) {
            BackgroundExecutor.execute(this::installBundledPlugins);
        }
    }
}
