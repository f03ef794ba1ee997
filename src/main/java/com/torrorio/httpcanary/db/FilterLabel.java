package com.torrorio.httpcanary.db;

import com.google.gson.Gson;
import com.torrorio.httpcanary.model.HttpFilterOptions;
import com.torrorio.httpcanary.model.ServerFilterOptions;

import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * A named, saved set of record filters: the protocol plus server and HTTP filter options, each
 * stored as one JSON text column.
 */
public class FilterLabel {

    private Long id;
    private String name;
    private long timestamp;
    private int protocol;
    private ServerFilterOptions serverFilterOptions;
    private HttpFilterOptions httpFilterOptions;

    public FilterLabel() {
    }

    public FilterLabel(Long id, String name, long timestamp, int protocol,
                       ServerFilterOptions serverFilterOptions, HttpFilterOptions httpFilterOptions) {
        this.id = id;
        this.name = name;
        this.timestamp = timestamp;
        this.protocol = protocol;
        this.serverFilterOptions = serverFilterOptions;
        this.httpFilterOptions = httpFilterOptions;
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

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public ServerFilterOptions getServerFilterOptions() {
        return serverFilterOptions;
    }

    public void setServerFilterOptions(ServerFilterOptions serverFilterOptions) {
        this.serverFilterOptions = serverFilterOptions;
    }

    public HttpFilterOptions getHttpFilterOptions() {
        return httpFilterOptions;
    }

    public void setHttpFilterOptions(HttpFilterOptions httpFilterOptions) {
        this.httpFilterOptions = httpFilterOptions;
    }

    public static class ServerFilterOptionsConverter implements PropertyConverter<ServerFilterOptions, String> {
        private static final Gson GSON = new Gson();

        @Override
        public ServerFilterOptions convertToEntityProperty(String databaseValue) {
            if (databaseValue == null) {
                return null;
            }
            return GSON.fromJson(databaseValue, ServerFilterOptions.class);
        }

        @Override
        public String convertToDatabaseValue(ServerFilterOptions entityProperty) {
            return GSON.toJson(entityProperty);
        }
    }

    public static class HttpFilterOptionsConverter implements PropertyConverter<HttpFilterOptions, String> {
        private static final Gson GSON = new Gson();

        @Override
        public HttpFilterOptions convertToEntityProperty(String databaseValue) {
            if (databaseValue == null) {
                return null;
            }
            return GSON.fromJson(databaseValue, HttpFilterOptions.class);
        }

        @Override
        public String convertToDatabaseValue(HttpFilterOptions entityProperty) {
            return GSON.toJson(entityProperty);
        }
    }
}
