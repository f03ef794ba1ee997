package com.torrorio.httpcanary.db;

/**
 * A search the user ran: its text, whether it matched case, and when it ran.
 */
public class SearchHistory {

    private Long id;
    private String content;
    private boolean matchCase;
    private long timestamp;

    public SearchHistory() {
    }

    public SearchHistory(Long id, String content, boolean matchCase, long timestamp) {
        this.id = id;
        this.content = content;
        this.matchCase = matchCase;
        this.timestamp = timestamp;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean getMatchCase() {
        return matchCase;
    }

    public void setMatchCase(boolean matchCase) {
        this.matchCase = matchCase;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
