package com.torrorio.httpcanary.db;

/**
 * Maps a host to the IP it is resolved to for SSL capture; the list is ordered by timestamp.
 */
public class SSLHostMapping {

    private Long id;
    private long timestamp;
    private String host;
    private String ip;

    public SSLHostMapping() {
    }

    /**
     * A new mapping stamped with the current time; the id is given on insert.
     */
    public SSLHostMapping(String host, String ip) {
        this(null, System.currentTimeMillis(), host, ip);
    }

    public SSLHostMapping(Long id, long timestamp, String host, String ip) {
        this.id = id;
        this.timestamp = timestamp;
        this.host = host;
        this.ip = ip;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
