package com.torrorio.httpcanary.ui.action;

/**
 * One row of an action list: its title and the summary shown under it.
 */
final class ActionItem {
    final String title;
    final String summary;

    ActionItem(String title, String summary) {
        this.title = title;
        this.summary = summary;
    }
}
