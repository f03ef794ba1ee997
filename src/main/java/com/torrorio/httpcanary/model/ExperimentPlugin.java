package com.torrorio.httpcanary.model;

import com.torrorio.httpcanary.db.Plugin;

import java.util.List;
import java.util.Objects;

/**
 * An experiment plugin as the bundled plugin list describes it. PluginManager keeps an installed
 * experiment plugin only while the list has an entry for it (isSame), and copies the entry's
 * name, version, description, implementation and permissions over when they differ (equals).
 */
public class ExperimentPlugin {

    public String id;
    public String name;
    public int audience;
    public String description;
    public String version;
    public String implementation;
    public List<String> permissions;

    /**
     * True when plugin is the installed form of this entry: its plugin id is this entry's id.
     */
    public boolean isSame(Plugin plugin) {
        return plugin != null && id != null && id.equals(plugin.getPluginId());
    }

    /**
     * Against an installed Plugin, compares the fields PluginManager copies from the entry;
     * against another entry, compares every field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof Plugin) {
            final Plugin p = (Plugin) o;
            return Objects.equals(name, p.getName()) && Objects.equals(version, p.getVersion())
                    && Objects.equals(description, p.getDescription())
                    && Objects.equals(implementation, p.getImplementation())
                    && Objects.equals(permissions, p.getPermissions());
        }
        if (!(o instanceof ExperimentPlugin)) return false;
        final ExperimentPlugin e = (ExperimentPlugin) o;
        return audience == e.audience && Objects.equals(id, e.id) && Objects.equals(name, e.name)
                && Objects.equals(version, e.version) && Objects.equals(description, e.description)
                && Objects.equals(implementation, e.implementation)
                && Objects.equals(permissions, e.permissions);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    /**
     * The bundled plugin list, read with Gson from the raw resource.
     */
    public static class ExperimentPlugins {
        public List<ExperimentPlugin> plugins;
    }
}
