package com.torrorio.httpcanary.ui.content;

import android.app.Activity;

import com.torrorio.httpcanary.ui.action.item.ActionWrapper;
import com.torrorio.httpcanary.ui.action.item.ListedAction;
import com.torrorio.httpcanary.ui.menu.ItemListDialog;
import com.torrorio.httpcanary.ui.export.RecordExporter;
import com.torrorio.httpcanary.ui.export.RequestBodyExporter;
import com.torrorio.httpcanary.ui.export.ResponseBodyExporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Export menu of a transport record: the whole record with every chunk, or only the sent or the
 * received chunks, each into a directory the user names.
 */
final class TransportExportDialog extends ItemListDialog {

    TransportExportDialog(TransportContentActivity owner, Activity activity) {
        super(activity);
    }

    /**
     * Runs inside the super constructor, so it reads the screen through its activity argument,
     * which is the TransportContentActivity itself.
     */
    @Override
    public List<ListedAction> buildItems(Activity activity) {
        TransportContentActivity owner = (TransportContentActivity) activity;
        List chunks = owner.adapter.getItems();
        List<ListedAction> actions = new ArrayList<>();
        actions.add(new ActionWrapper(owner, new RecordExporter(activity, chunks, owner.record)));
        actions.add(new ActionWrapper(owner, new RequestBodyExporter(activity, chunks)));
        actions.add(new ActionWrapper(owner, new ResponseBodyExporter(activity, chunks)));
        return actions;
    }
}
