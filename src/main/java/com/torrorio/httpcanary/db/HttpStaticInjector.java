package com.torrorio.httpcanary.db;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrorio.httpcanary.ui.action.RewriteKeyValue;

import org.greenrobot.greendao.converter.PropertyConverter;

import java.util.List;

/**
 * A rewrite rule for requests to schema: query parameter, header, status line and body edits.
 * The lists are stored as JSON text columns.
 */
public class HttpStaticInjector {

    private Long id;
    private String sessionId;
    private String name;
    private String schema;
    private String statusLine;
    private List<RewriteKeyValue> queryParameters;
    private List<RewriteKeyValue> reqHeaders;
    private List<RewriteKeyValue> resHeaders;
    private String reqBodyFile;
    private String resBodyFile;
    private List<Regular> reqBodyRegulars;
    private List<Regular> resBodyRegulars;
    private int source;

    public HttpStaticInjector() {
    }

    public HttpStaticInjector(Long id, String sessionId, String name, String schema, String statusLine,
                              List<RewriteKeyValue> queryParameters, List<RewriteKeyValue> reqHeaders,
                              List<RewriteKeyValue> resHeaders, String reqBodyFile, String resBodyFile,
                              List<Regular> reqBodyRegulars, List<Regular> resBodyRegulars, int source) {
        this.id = id;
        this.sessionId = sessionId;
        this.name = name;
        this.schema = schema;
        this.statusLine = statusLine;
        this.queryParameters = queryParameters;
        this.reqHeaders = reqHeaders;
        this.resHeaders = resHeaders;
        this.reqBodyFile = reqBodyFile;
        this.resBodyFile = resBodyFile;
        this.reqBodyRegulars = reqBodyRegulars;
        this.resBodyRegulars = resBodyRegulars;
        this.source = source;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getStatusLine() {
        return statusLine;
    }

    public void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }

    public List<RewriteKeyValue> getQueryParameters() {
        return queryParameters;
    }

    public void setQueryParameters(List<RewriteKeyValue> queryParameters) {
        this.queryParameters = queryParameters;
    }

    public List<RewriteKeyValue> getReqHeaders() {
        return reqHeaders;
    }

    public void setReqHeaders(List<RewriteKeyValue> reqHeaders) {
        this.reqHeaders = reqHeaders;
    }

    public List<RewriteKeyValue> getResHeaders() {
        return resHeaders;
    }

    public void setResHeaders(List<RewriteKeyValue> resHeaders) {
        this.resHeaders = resHeaders;
    }

    public String getReqBodyFile() {
        return reqBodyFile;
    }

    public void setReqBodyFile(String reqBodyFile) {
        this.reqBodyFile = reqBodyFile;
    }

    public String getResBodyFile() {
        return resBodyFile;
    }

    public void setResBodyFile(String resBodyFile) {
        this.resBodyFile = resBodyFile;
    }

    public List<Regular> getReqBodyRegulars() {
        return reqBodyRegulars;
    }

    public void setReqBodyRegulars(List<Regular> reqBodyRegulars) {
        this.reqBodyRegulars = reqBodyRegulars;
    }

    public List<Regular> getResBodyRegulars() {
        return resBodyRegulars;
    }

    public void setResBodyRegulars(List<Regular> resBodyRegulars) {
        this.resBodyRegulars = resBodyRegulars;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public static class RewriteKeyValueConverter implements PropertyConverter<List<RewriteKeyValue>, String> {
        private static final Gson GSON = new Gson();

        @Override
        public List<RewriteKeyValue> convertToEntityProperty(String databaseValue) {
            if (databaseValue == null) {
                return null;
            }
            return GSON.fromJson(databaseValue, new TypeToken<List<RewriteKeyValue>>() {
            }.getType());
        }

        @Override
        public String convertToDatabaseValue(List<RewriteKeyValue> entityProperty) {
            return GSON.toJson(entityProperty);
        }
    }

    public static class BodyPatternConverter implements PropertyConverter<List<Regular>, String> {
        private static final Gson GSON = new Gson();

        @Override
        public List<Regular> convertToEntityProperty(String databaseValue) {
            if (databaseValue == null) {
                return null;
            }
            return GSON.fromJson(databaseValue, new TypeToken<List<Regular>>() {
            }.getType());
        }

        @Override
        public String convertToDatabaseValue(List<Regular> entityProperty) {
            return GSON.toJson(entityProperty);
        }
    }
}
