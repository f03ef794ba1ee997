package com.torrorio.httpcanary.ui.others;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.db.Plugin;
import com.torrorio.httpcanary.model.ExperimentPlugin;
import com.torrorio.httpcanary.plugin.PluginManager;
import com.torrorio.httpcanary.ui.action.RewritePluginRenameActivity;
import com.torrorio.common.util.PermissionUtils;
import com.httpcanary.pro.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The installed plugins (rewrite rules and experiments), newest first, each checked while it is on:
 * a tap switches it on or off, a long press renames a rewrite rule or deletes a plugin, and the menu
 * adds an experiment of the bundled list.
 */
public class PluginsActivity extends BaseActivity {

    private static final int REQUEST_RENAME = 1;

    private final PluginManager manager = PluginManager.Holder.getInstance();
    private List<Plugin> plugins = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.plugins);
        listView = new ListView(this);
        listView.setId(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Plugin plugin = plugins.get(position);
            if (listView.isItemChecked(position)) {
                manager.enablePlugin(plugin);
            } else {
                manager.disablePlugin(plugin);
            }
        });
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            showActions(plugins.get(position));
            return true;
        });
        setContentView(listView);
        load();
    }

    private void load() {
        plugins = manager.loadPlugins();
        adapter.clear();
        for (int i = 0; i < plugins.size(); i++) {
            adapter.add(plugins.get(i).getName());
            listView.setItemChecked(i, plugins.get(i).getStatus() == Plugin.STATUS_ENABLED);
        }
    }

    /** Rename (rewrite rules only) and delete. */
    private void showActions(Plugin plugin) {
        boolean rewrite = plugin.getType() == Plugin.TYPE_REWRITE;
        String[] actions = rewrite ? new String[]{getString(R.string.plugins_rename), getString(R.string.plugins_delete)}
                : new String[]{getString(R.string.plugins_delete)};
        new AlertDialog.Builder(this).setTitle(plugin.getName()).setItems(actions, (dialog, which) -> {
            if (rewrite && which == 0) {
                startActivityForResult(new Intent(this, RewritePluginRenameActivity.class)
                        .putExtra(RewritePluginRenameActivity.EXTRA_PLUGIN_NAME, plugin.getName()), REQUEST_RENAME);
            } else {
                manager.uninstallPlugin(plugin);
                load();
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RENAME && resultCode == RESULT_OK) {
            load();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.plugins, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.plugins_add) {
            chooseExperiment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Offers the bundled experiments not installed yet. */
    private void chooseExperiment() {
        List<ExperimentPlugin> offered = new ArrayList<>();
        try (InputStreamReader reader = new InputStreamReader(getResources().openRawResource(R.raw.raw0001))) {
            for (ExperimentPlugin entry : App.getLogger().fromJson(reader, ExperimentPlugin.ExperimentPlugins.class).plugins) {
                boolean installed = false;
                for (Plugin plugin : plugins) {
                    installed |= entry.isSame(plugin);
                }
                if (!installed) {
                    offered.add(entry);
                }
            }
        } catch (IOException ignored) {
            // an unreadable list offers nothing
        }
        String[] names = new String[offered.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = offered.get(i).name;
        }
        new AlertDialog.Builder(this).setTitle(R.string.plugins_add).setItems(names, (dialog, which) -> add(offered.get(which))).show();
    }

    private void add(ExperimentPlugin entry) {
        if (!manager.installPlugin(Plugin.createExperimentPlugin(entry))) {
            ToastUtils.show(this, R.string.plugins_add_failed);
            return;
        }
        load();
        // The experiment works only once the permissions it needs are granted.
        List<String> missing = new ArrayList<>();
        for (String permission : entry.permissions == null ? new ArrayList<String>() : entry.permissions) {
            if (!PermissionUtils.hasPermission(this, permission)) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1);
        }
    }
}
