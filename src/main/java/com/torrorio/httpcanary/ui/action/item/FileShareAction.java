/*
 * Shares one or more files with other apps. Each path becomes a content Uri through FileProvider,
 * with the package name plus an encoded suffix as the authority. One path gets an intent carrying
 * a single Uri extra, started directly. Several paths put all Uris into a parcelable array list
 * extra and go through a chooser. In both cases the intent is first resolved against the package
 * manager, and a toast replaces it when nothing matches.
 */
package com.torrorio.httpcanary.ui.action.item;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import com.torrorio.httpcanary.base.ToastUtils;
import com.httpcanary.pro.R;

import java.io.File;
import java.util.ArrayList;

public final class FileShareAction extends BaseActionItem {

    /**
     * Paths of the files to share. An empty array matches neither branch of onClick, so a click
     * then does nothing.
     */
    private final String[] paths;

    public FileShareAction(Activity activity, int textId, String[] paths) {
        super(activity, textId);
        this.paths = paths;
    }

    @Override
    public final void onClick(View v) {
        super.onClick(v);
        if (paths.length == 1) {
            String path = paths[0];
            // FileProvider.getUriForFile throws IllegalArgumentException when the file is outside
            // the provider's configured paths.
            Uri source = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + decode(81, 90, -30611), new File(path));
            Intent intent = new Intent(decode(90, 116, -32057));
            intent.setType(decode(116, 119, -17333));
            intent.putExtra(decode(119, 146, -28474), source);
            // resolveActivity returns null when no installed activity handles the intent.
            // startActivity is reached only when a handler exists.
            if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                activity.startActivity(intent);
            } else {
                ToastUtils.showToast(getRootView(), R.string.str038b);
            }
        } else if (paths.length > 1) {
            shareMultiple(paths);
        }
    }

    /**
     * Builds one Uri per path in the same order, so the list in the extra follows the paths array
     * index by index.
     */
    private void shareMultiple(String[] paths) {
        ArrayList<Uri> sourceList = new ArrayList<>();
        for (String path : paths) {
            Uri source = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + decode(0, 9, -5006), new File(path));
            sourceList.add(source);
        }

        Intent intent = new Intent();
        intent.setAction(decode(9, 44, -9793));
        intent.putParcelableArrayListExtra(decode(44, 71, -9110), sourceList);
        // One encoded type string covers every file in the list.
        intent.setType(decode(71, 81, -6441));

        if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
            // Unlike the single-file branch, this one always goes through a chooser titled by a
            // string resource.
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.str038a)));
        } else {
            ToastUtils.showToast(getRootView(), R.string.str038b);
        }
    }

    // Strings are stored XOR-encoded and decoded on use.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encodedStrings[start + i] ^ key);
        }
        return new String(chars);
    }

    private static short[] encodedStrings = {-5028, -5118, -5120, -5091, -5116, -5093, -5098, -5097, -5120, -9762,
            -9775, -9765, -9779, -9776, -9770, -9765, -9839, -9770, -9775, -9781, -9766, -9775, -9781, -9839, -9762,
            -9764, -9781, -9770, -9776, -9775, -9839, -9748, -9734, -9743, -9733, -9760, -9742, -9750, -9741, -9749,
            -9738, -9745, -9741, -9734, -9205, -9212, -9202, -9192, -9211, -9213, -9202, -9148, -9213, -9212, -9186,
            -9201, -9212, -9186, -9148, -9201, -9198, -9186, -9192, -9205, -9148, -9159, -9154, -9160, -9169, -9173,
            -9177, -6493, -6478, -6481, -6493, -6408, -6489, -6469, -6474, -6466, -6471, -30653, -30691, -30689,
            -30718, -30693, -30716, -30711, -30712, -30689, -32090, -32087, -32093, -32075, -32088, -32082, -32093,
            -32023, -32082, -32087, -32077, -32094, -32087, -32077, -32023, -32090, -32092, -32077, -32082, -32088,
            -32087, -32023, -32108, -32126, -32119, -32125, -17311, -17308, -17311, -28505, -28504, -28510, -28492,
            -28503, -28497, -28510, -28440, -28497, -28504, -28494, -28509, -28504, -28494, -28440, -28509, -28482,
            -28494, -28492, -28505, -28440, -28523, -28526, -28524, -28541, -28537, -28533};
}
