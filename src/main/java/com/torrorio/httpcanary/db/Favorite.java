package com.torrorio.httpcanary.db;

/**
 * A favourited capture record, keyed by the record's session id; type is the record's type.
 */
public class Favorite {

    private String sessionId;
    private int type;
    private long timestamp;

    public Favorite() {
    }

    public Favorite(String sessionId, int type, long timestamp) {
        this.sessionId = sessionId;
        this.type = type;
        this.timestamp = timestamp;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
