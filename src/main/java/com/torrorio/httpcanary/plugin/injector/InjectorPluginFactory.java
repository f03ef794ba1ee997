package com.torrorio.httpcanary.plugin.injector;

import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.db.HttpStaticInjector;
import com.torrorio.httpcanary.db.HttpStaticInjectorDao;
import com.torrorio.httpcanary.db.Plugin;
import com.torrorio.httpcanary.plugin.InterceptPlugin;
import com.torrorio.httpcanary.plugin.PluginFactory;
import com.torrorio.common.util.CollectionUtils;

import java.util.List;

/**
 * Builds the rewrite plugin (type 1) for a stored Plugin record. The rewrite rule is the
 * HttpStaticInjector row saved under the plugin's name, as RewritePluginCreateActivity stores
 * both and RewritePluginRenameActivity renames both.
 */
public final class InjectorPluginFactory implements PluginFactory<InterceptPlugin> {

    /**
     * Null when no rule is stored under the plugin's name; PluginManager then attaches nothing.
     * With several rows under one name, the first one is used.
     */
    @Override
    public InterceptPlugin create(Plugin plugin) {
        final List<HttpStaticInjector> injectors = App.getInstance().daoSession.getHttpStaticInjectorDao()
                .queryBuilder()
                .where(HttpStaticInjectorDao.Properties.Name.eq(plugin.getName()))
                .build().list();
        if (CollectionUtils.isEmpty(injectors)) {
            return null;
        }
        return new InjectorPlugin(plugin.getPluginId(), plugin.getName(), injectors.get(0));
    }
}
