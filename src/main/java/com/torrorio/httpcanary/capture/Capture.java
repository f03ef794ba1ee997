package com.torrorio.httpcanary.capture;

import android.content.Context;

import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.db.SSLHostMapping;
import com.torrorio.httpcanary.model.NetException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's capture controller: one instance holds the VPN state, the target, included and
 * excluded apps or hosts, the failed connections, the sessions stopped at a breakpoint and the
 * SSL host mappings, and keeps the listeners told of captured records and of the service state.
 */
public final class Capture {
    private static final Capture INSTANCE = new Capture();

    public final VpnConfig vpnConfig = new VpnConfig();
    public final List<NetException> exceptions = new CopyOnWriteArrayList<>();
    public final List<String> metaDataApps = new CopyOnWriteArrayList<>();
    public List<String> targetApps;
    public List<String> includedApps;
    public List<String> excludedApps;

    private final List<CaptureListener> captureListeners = new CopyOnWriteArrayList<>();
    private final List<ServiceStateListener> serviceListeners = new CopyOnWriteArrayList<>();
    private final Set<String> breakpointSessionIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private volatile Map<String, String> hostMappings = Collections.emptyMap();
    private Context context;

    private Capture() {
    }

    public static Capture getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        loadHostMappings();
    }

    public void addCaptureListener(CaptureListener listener) {
        if (!captureListeners.contains(listener)) {
            captureListeners.add(listener);
        }
    }

    public void removeCaptureListener(CaptureListener listener) {
        captureListeners.remove(listener);
    }

    public void addServiceListener(ServiceStateListener listener) {
        if (!serviceListeners.contains(listener)) {
            serviceListeners.add(listener);
        }
    }

    public void removeServiceListener(ServiceStateListener listener) {
        serviceListeners.remove(listener);
    }

    /** Called by the engine for each request it captured. */
    public void onRequestCaptured(CaptureRecord record) {
        for (CaptureListener listener : captureListeners) {
            listener.onRequestCaptured(record);
        }
    }

    /** Called by the engine for each response (or finished transport or WebSocket record) it captured. */
    public void onResponseCaptured(CaptureRecord record) {
        for (CaptureListener listener : captureListeners) {
            listener.onResponseCaptured(record);
        }
    }

    /** Called by the VPN service once it runs. */
    public void onServiceStarted() {
        vpnConfig.running = true;
        for (ServiceStateListener listener : serviceListeners) {
            listener.onServiceStarted();
        }
    }

    /** Called by the VPN service when it stops. */
    public void onServiceStopped() {
        vpnConfig.running = false;
        for (ServiceStateListener listener : serviceListeners) {
            listener.onServiceStopped();
        }
        for (CaptureListener listener : captureListeners) {
            listener.onCaptureStopped();
        }
    }

    public void setIncludedApps(List<String> apps) {
        includedApps = apps;
    }

    public void setExcludedApps(List<String> apps) {
        excludedApps = apps;
    }

    // Adds the app or host to the included list and takes it off the excluded one.
    public void includeApp(String app) {
        includedApps = addTo(includedApps, app);
        if (excludedApps != null) {
            excludedApps.remove(app);
        }
    }

    // Adds the app or host to the excluded list and takes it off the included one.
    public void excludeApp(String app) {
        excludedApps = addTo(excludedApps, app);
        if (includedApps != null) {
            includedApps.remove(app);
        }
    }

    private static List<String> addTo(List<String> list, String app) {
        List<String> result = list == null ? new ArrayList<>() : new ArrayList<>(list);
        if (!result.contains(app)) {
            result.add(app);
        }
        return result;
    }

    // The first package of the uid, or null when no package or no context is known.
    public String getAppPackage(int uid) {
        if (context == null) {
            return null;
        }
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        return packages == null || packages.length == 0 ? null : packages[0];
    }

    // Rereads the SSL host mappings from the database, keyed by ip.
    public void loadHostMappings() {
        Map<String, String> mappings = new HashMap<>();
        for (SSLHostMapping mapping : App.getInstance().daoSession.getSSLHostMappingDao().loadAll()) {
            mappings.put(mapping.getIp(), mapping.getHost());
        }
        hostMappings = mappings;
    }

    public void addBreakpointSession(String sessionId) {
        breakpointSessionIds.add(sessionId);
    }

    public boolean isBreakpointSession(String sessionId) {
        return sessionId != null && breakpointSessionIds.contains(sessionId);
    }

    /** Whether the VPN capture is switched on and whether its service currently runs. */
    public static final class VpnConfig {
        public volatile boolean enabled;
        public volatile boolean running;
    }
}
