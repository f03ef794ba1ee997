package com.torrorio.httpcanary.plugin;

import com.torrorio.httpcanary.db.Plugin;

public interface PluginListener {

    void onPluginRemoved(Plugin plugin);
}
