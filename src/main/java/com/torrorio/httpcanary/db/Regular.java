package com.torrorio.httpcanary.db;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A body rewrite rule: replaces match by replacement, as a regular expression when regex is set,
 * otherwise as plain text.
 */
public class Regular implements Parcelable {

    public Long id;
    public String name;
    public String match;
    public String replacement;
    public boolean regex;

    public static final Parcelable.Creator<Regular> CREATOR = new Parcelable.Creator<Regular>() {
        @Override
        public Regular createFromParcel(Parcel source) {
            return new Regular(source);
        }

        @Override
        public Regular[] newArray(int size) {
            return new Regular[size];
        }
    };

    public Regular() {
    }

    public Regular(Long id, String name, String match, String replacement, boolean regex) {
        this.id = id;
        this.name = name;
        this.match = match;
        this.replacement = replacement;
        this.regex = regex;
    }

    /**
     * Read order mirrors writeToParcel.
     */
    private Regular(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        name = in.readString();
        match = in.readString();
        replacement = in.readString();
        regex = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeString(match);
        dest.writeString(replacement);
        dest.writeByte(regex ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMatch() {
        return match;
    }

    public void setMatch(String match) {
        this.match = match;
    }

    public String getReplacement() {
        return replacement;
    }

    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }

    public boolean getRegex() {
        return regex;
    }

    public void setRegex(boolean regex) {
        this.regex = regex;
    }
}
