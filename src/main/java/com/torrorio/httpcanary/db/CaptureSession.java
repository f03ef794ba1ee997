package com.torrorio.httpcanary.db;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.greendao.converter.PropertyConverter;

import java.util.List;

/**
 * One capture run from start to stop, with the session ids of the records it captured.
 */
public class CaptureSession {

    private Long id;
    private long startTime;
    private long stopTime;
    private List<String> records;

    public CaptureSession() {
    }

    public CaptureSession(Long id, long startTime, long stopTime, List<String> records) {
        this.id = id;
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.records = records;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }

    public List<String> getRecords() {
        return records;
    }

    public void setRecords(List<String> records) {
        this.records = records;
    }

    /**
     * Stores the record list as one JSON text column.
     */
    public static class RecordsConverter implements PropertyConverter<List<String>, String> {
        private static final Gson GSON = new Gson();

        @Override
        public List<String> convertToEntityProperty(String databaseValue) {
            if (databaseValue == null) {
                return null;
            }
            return GSON.fromJson(databaseValue, new TypeToken<List<String>>() {
            }.getType());
        }

        @Override
        public String convertToDatabaseValue(List<String> entityProperty) {
            return GSON.toJson(entityProperty);
        }
    }
}
