package com.torrorio.httpcanary.ui.menu;

/**
 * Keeps the set of pinned (favourite) sessions of a capture list, by session id.
 */
public interface FavoriteManager {

    void togglePinned(String id);

    boolean isPinned(String id);
}
