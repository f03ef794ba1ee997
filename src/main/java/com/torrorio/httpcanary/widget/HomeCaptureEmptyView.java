/*
 * Switches between a guide panel and a content panel that holds a target icon and a message.
 * onFinishInflate looks up the four child views, opens a PrefStore, and calls updateView.
 * updateView reads a boolean preference, Capture's target app list and VPN running state, and the
 * records of the adapter given through setHomeAdapter. From these it sets visibility, image,
 * enabled state and text.
 */
package com.torrorio.httpcanary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.ui.capture.RecordListAdapter;
import com.torrorio.httpcanary.utils.glide.AppIconModel;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.PrefStore;
import com.httpcanary.pro.R;

import java.util.List;

public class HomeCaptureEmptyView extends FrameLayout {

    private static short[] encodedStrings = {-102, -116, -99, -99, -128, -121, -114, -102, -74, -99, -100, -101, -117, -122, -74, -124, -122, -115, -116};

    private static String decodeString(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encodedStrings[start + index] ^ key);
        }
        return new String(chars);
    }

    public HomeCaptureEmptyView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * All view fields stay null until onFinishInflate, so the icon listener setters and updateView
     * must not run before it.
     */
    private View contentView;
    private ImageView iconView;
    private TextView messageView;
    private View guideView;
    private PrefStore settings;
    private RecordListAdapter homeAdapter;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        contentView = findViewById(R.id.id0105);
        iconView = findViewById(R.id.id0106);
        messageView = findViewById(R.id.id0104);
        guideView = findViewById(R.id.id0122);
        settings = StoragePaths.openStore();
        updateView();
    }

    /**
     * Only stores the adapter; the view doesn't refresh until updateView is called again.
     */
    public void setHomeAdapter(RecordListAdapter recordListAdapter) {
        homeAdapter = recordListAdapter;
    }

    public void setTargetIconClickListener(OnClickListener onClickListener) {
        iconView.setOnClickListener(onClickListener);
    }

    public void setTargetIconLongClickListener(OnLongClickListener onLongClickListener) {
        iconView.setOnLongClickListener(onLongClickListener);
    }

    public final void updateView() {
        // A true value shows only the guide panel and returns, leaving the icon and message as
        // they were last set.
        if (settings.getBoolean(decodeString(0, 19, -23), false)) {
            guideView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.INVISIBLE);
            return;
        }
        contentView.setVisibility(View.VISIBLE);
        guideView.setVisibility(View.INVISIBLE);
        // One target loads that entry's app icon through Glide, and several targets use draw0101.
        // With no targets, draw00f5 is shown, and it is visible only while capture isn't running.
        List<String> list = Capture.getInstance().targetApps;
        if (!CollectionUtils.isEmpty(list)) {
            iconView.setVisibility(View.VISIBLE);
            if (list.size() == 1) {
                Glide.with(getContext()).asDrawable().load(new AppIconModel(list.get(0))).into(iconView);
            } else {
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.draw0101));
            }
        } else {
            iconView.setVisibility(Capture.getInstance().vpnConfig.running ? View.INVISIBLE : View.VISIBLE);
            iconView.setImageDrawable(getResources().getDrawable(R.drawable.draw00f5));
        }
        // The icon is clickable only while capture isn't running, and any adapter records hide it
        // whatever the target list holds.
        iconView.setEnabled(!Capture.getInstance().vpnConfig.running);
        boolean hasRecords = (homeAdapter == null || CollectionUtils.isEmpty(homeAdapter.records)) ? false : true;
        if (hasRecords) {
            iconView.setVisibility(View.INVISIBLE);
        }
        // For example, not running with a null or empty adapter gives str0196, while running or
        // having records gives str0197.
        if (homeAdapter != null && !CollectionUtils.isEmpty(homeAdapter.records)) {
            messageView.setText(R.string.str0197);
        } else if (Capture.getInstance().vpnConfig.running) {
            messageView.setText(R.string.str0197);
        } else {
            messageView.setText(R.string.str0196);
        }
    }
}
