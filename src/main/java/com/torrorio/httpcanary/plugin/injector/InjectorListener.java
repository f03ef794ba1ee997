package com.torrorio.httpcanary.plugin.injector;

import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.db.HttpStaticInjectorDao;
import com.torrorio.httpcanary.db.Plugin;
import com.torrorio.httpcanary.plugin.PluginListener;

/**
 * Deletes the rewrite rule stored under a rewrite plugin's name once PluginManager has removed
 * the plugin, so no rule is left without its plugin.
 */
public final class InjectorListener implements PluginListener {

    @Override
    public void onPluginRemoved(Plugin plugin) {
        if (plugin.getType() != Plugin.TYPE_REWRITE) {
            return;
        }
        App.getInstance().daoSession.getHttpStaticInjectorDao()
                .queryBuilder()
                .where(HttpStaticInjectorDao.Properties.Name.eq(plugin.getName()))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }
}
