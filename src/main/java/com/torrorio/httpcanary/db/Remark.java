package com.torrorio.httpcanary.db;

import com.torrorio.httpcanary.App;

/**
 * A user remark shown in place of the app label, keyed by the record's unique value.
 */
public class Remark {

    private String remark;
    private String unique;
    private long time;

    public Remark() {
    }

    public Remark(String remark, String unique, long time) {
        this.remark = remark;
        this.unique = unique;
        this.time = time;
    }

    /**
     * The stored remark for unique, or null when none is stored.
     */
    public static CharSequence getRemark(String unique) {
        if (unique == null) {
            return null;
        }
        Remark remark = App.getInstance().daoSession.getRemarkDao().load(unique);
        return remark != null ? remark.getRemark() : null;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getUnique() {
        return unique;
    }

    public void setUnique(String unique) {
        this.unique = unique;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
