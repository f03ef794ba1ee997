package com.torrorio.httpcanary.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Filters records by server host, IP and port; a null or empty list does not filter.
 */
public class ServerFilterOptions implements Parcelable {

    public static final Parcelable.Creator<ServerFilterOptions> CREATOR = new Parcelable.Creator<ServerFilterOptions>() {
        @Override
        public ServerFilterOptions createFromParcel(Parcel source) {
            return new ServerFilterOptions(source);
        }

        @Override
        public ServerFilterOptions[] newArray(int size) {
            return new ServerFilterOptions[size];
        }
    };

    public ArrayList<String> hosts;
    public ArrayList<String> ips;
    public ArrayList<Integer> ports;

    public ServerFilterOptions() {
    }

    /**
     * Read order mirrors writeToParcel.
     */
    private ServerFilterOptions(Parcel source) {
        hosts = source.createStringArrayList();
        ips = source.createStringArrayList();
        ports = new ArrayList<>();
        source.readList(ports, Integer.class.getClassLoader());
    }

    static public ServerFilterOptions defaultOptions() {
        return new ServerFilterOptions();
    }

    public boolean isDefault() {
        return (hosts == null || hosts.isEmpty()) && (ips == null || ips.isEmpty())
                && (ports == null || ports.isEmpty());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(hosts);
        dest.writeStringList(ips);
        dest.writeList(ports);
    }
}
