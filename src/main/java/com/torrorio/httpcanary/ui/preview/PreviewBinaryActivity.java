/*
 * Shows a file, named by a path in the intent, in two tabs, a text preview and a hex view, and can
 * copy that file to external storage. onCreate builds TextPreviewFragment and FileHexFragment,
 * gives each the path in its own arguments bundle and hands both to TabsAdapter, which the
 * TabLayout follows through the ViewPager. onPermissionGranted copies the file on
 * BackgroundExecutor and reports the result on the UI thread.
 */
package com.torrorio.httpcanary.ui.preview;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.torrorio.httpcanary.base.AppBaseActivity;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.ui.content.FileHexFragment;
import com.torrorio.httpcanary.ui.content.TextPreviewFragment;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.common.util.FileUtils;
import com.httpcanary.pro.R;

import java.io.File;
import java.io.IOException;

public final class PreviewBinaryActivity extends AppBaseActivity {

    private static short[] encodedChars = new short[]{3889, 3898, 3901, 3890, 3873, 3882, 3852, 3893, 3898, 3903, 3894, -4591, -4563, -4563, -4567, -4582, -4552, -4553, -4552, -4565, -4576, -4490, -4549, -4560, -4553, -4552, -4565, -4576, -4490, 25853, 25836, 25841, 25853, 25814, 25839, 25824, 25829, 25836, 32558, 32547, 32574, 32537, 32544, 32559, 32554, 32547, -1105, -1116, -1117, -1108, -1089, -1100, -1054, -4225, -4301, -4296, -4289
    };

    /**
     * Callers must put the file path as a string under this key; onCreate finishes the activity
     * when it is absent.
     */
    public static final String EXTRA_PATH = decode(0, 11, 3923);

    /**
     * Set in onCreate and read by copyFileAndNotify as the copy source.
     */
    private File file;

    // Decodes an XOR-obfuscated string from encodedChars.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encodedChars[start + i] ^ key);
        }
        return new String(chars);
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout004b);
        final String path = getIntent().getStringExtra(EXTRA_PATH);
        // Without a path the activity finishes and returns before the pager or fragments are
        // built.
        if (path == null) {
            finish();
            return;
        }
        file = new File(path);

        ViewPager viewPager = findViewById(R.id.id01e7);
        TabLayout tabLayout = findViewById(R.id.id01e8);
        tabLayout.setupWithViewPager(viewPager);
        Fragment[] fragments = new Fragment[2];
        fragments[0] = new TextPreviewFragment();
        Bundle textArgs = new Bundle();
        // Both fragments get the same path, but under different decoded argument keys, so each key
        // must match the one its fragment reads.
        textArgs.putString(decode(29, 38, 25737), file.getPath());
        fragments[0].setArguments(textArgs);
        fragments[1] = new FileHexFragment();
        Bundle hexArgs = new Bundle();
        hexArgs.putString(decode(38, 46, 32582), file.getPath());
        fragments[1].setArguments(hexArgs);
        // With two pages, a limit of 1 keeps the other fragment alive while one is shown, so
        // switching tabs does not rebuild it.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(new TabsAdapter(getSupportFragmentManager(), fragments));
    }

    @Override
    public final void onPermissionGranted() {
        // The target is a decoded prefix, the current time in milliseconds and a decoded suffix
        // under StoragePaths.externalRoot; the copy runs on BackgroundExecutor.
        final File target = new File(StoragePaths.externalRoot, decode(46, 53, -1075) + System.currentTimeMillis() + decode(53, 57, -4271));
        BackgroundExecutor.execute(() -> copyFileAndNotify(target));
    }

    /**
     * On IOException, onPermissionDenied runs on the UI thread and the success message is skipped;
     * otherwise onCopySucceeded shows a decoded message.
     */
    private void copyFileAndNotify(final File target) {
        try {
            FileUtils.copyFile(file, target);
        } catch (IOException e) {
            runOnUiThread(this::onPermissionDenied);
            return;
        }
        this.runOnUiThread(this::onCopySucceeded);
    }

    private void onCopySucceeded() {
        showMessage(decode(11, 29, -4519));
    }

    /**
     * Serves the fixed fragments by position; titles come from a string array resource, which
     * needs at least as many entries as there are fragments or getPageTitle throws
     * ArrayIndexOutOfBoundsException.
     */
    private final class TabsAdapter extends FragmentPagerAdapter {

        private String[] titles;
        private Fragment[] fragments;

        private TabsAdapter(final FragmentManager fm, final Fragment[] fragments) {
            super(fm);
            this.fragments = fragments;
            titles = getResources().getStringArray(R.array.array0013);
        }

        @Override
        public final Fragment getItem(final int position) {
            return fragments[position];
        }

        @Override
        public final int getCount() {
            return fragments.length;
        }

        @Override
        public final CharSequence getPageTitle(final int position) {
            return titles[position];
        }

    }
}
