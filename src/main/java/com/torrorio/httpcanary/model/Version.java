package com.torrorio.httpcanary.model;

import com.google.gson.Gson;

/**
 * The update server's answer: the latest and the minimum supported version names, where to fetch
 * the update, its checksum and release notes. toString gives the JSON form that is stored and
 * read back with fromJson.
 */
public class Version {

    public String latest;
    public String min;
    public boolean discount;
    public String url;
    public String md5;
    public String zh_notes;
    public String en_notes;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
