package com.torrorio.httpcanary.model;

import androidx.annotation.StringRes;

import com.httpcanary.pro.R;

/**
 * The orders the record list can be sorted by. RecordListAdapter sorts by TIMELINE until the user
 * picks another in SortDialog, which shows each one by its description.
 */
public enum SortType {

    PROTOCOL(R.string.sort_protocol),
    SOURCE(R.string.sort_source),
    SIZE(R.string.sort_size),
    TIMELINE(R.string.sort_timeline);

    @StringRes
    private final int description;

    SortType(@StringRes int description) {
        this.description = description;
    }

    @StringRes
    public int getDescription() {
        return description;
    }
}
