/*
 * Holds one plugin record that greenDAO can store, using a converter for its permission list, and
 * that Android components can pass to each other as a Parcelable. Three static factories fill in a
 * new record for the block, experiment and rewrite kinds. They take fixed texts from a private
 * table of XOR-encoded shorts through decodeString. The full constructor and the setters let
 * callers set every field. Identity for equals and hashCode rests on pluginId alone, and
 * writeToParcel and the Parcel constructor must handle the same fields in the same order.
 */
package com.torrorio.httpcanary.db;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.reflect.TypeToken;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.model.ExperimentPlugin;
import com.torrorio.common.util.CollectionUtils;
import com.httpcanary.pro.R;

import org.greenrobot.greendao.converter.PropertyConverter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class Plugin implements Parcelable {
    /*
     * Indicates the audience of a plugin.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AUDIENCE {
    }

    /**
     * Audience codes. The annotation is kept only in source, so nothing checks these values at
     * runtime, and setAudience accepts any int.
     */
    public static final int AUDIENCE_FREE = 0;
    public static final int AUDIENCE_FREE_TRIAL = 1;
    public static final int AUDIENCE_PREMIUM = 2;


    /*
     * Indicates the plugin status.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface STATUS {
    }

    /**
     * Status codes. Because 0 is ENABLED, a Plugin built with the no-arg constructor reads as
     * enabled.
     */
    public static final int STATUS_ENABLED = 0;
    public static final int STATUS_DISABLED = 1;
    public static final int STATUS_DEPRECATED = 2;

    /*
     * Indicates the plugin type.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE {
    }

    /**
     * Type codes start at 1, so the default 0 left by the no-arg constructor matches none of them.
     */
    public static final int TYPE_REWRITE = 1;
    public static final int TYPE_EXT = 2;
    public static final int TYPE_EXPERIMENT = 3;
    public static final int TYPE_BLOCK = 4;

    /**
     * Database row key. It is boxed so it can be null before the row is stored, and
     * writeValue/readValue carry that null across a Parcel.
     */
    private Long id;

    /**
     * The only field that equals and hashCode look at.
     */
    private String pluginId;

    @TYPE
    private int type;

    @STATUS
    private int status;

    @AUDIENCE
    private int audience;

    private String name;

    private String version;

    private String sdkVersion;

    private String provider;

    private String description;

    private String implementation;

    /**
     * Stored as one JSON text column through PermissionsConverter, and may be null.
     */
    private List<String> permissions;

    /**
     * Milliseconds since the epoch. Every factory sets it to the creation time.
     */
    private long timestamp;

    /**
     * The pluginId joins a 6-char decoded prefix, the caller's id, a 1-char decoded separator and
     * a random UUID. For id "abc" it is 6+3+1+36 = 46 chars long, and no two calls yield equal
     * plugins even with the same arguments.
     */
    public static Plugin createBlockPlugin(String name, String id, String description) {
        Plugin p = new Plugin();
        p.pluginId = decodeString(0, 6, -30533) + id +
                decodeString(6, 7, -31423) + UUID.randomUUID().toString();
        p.name = name;
        p.type = Plugin.TYPE_BLOCK;
        p.audience = Plugin.AUDIENCE_FREE_TRIAL;
        p.description = description;
        p.sdkVersion = decodeString(7, 12, -27632);
        p.status = Plugin.STATUS_ENABLED;
        p.version = decodeString(12, 17, -25593);
        p.provider = decodeString(17, 26, -29434);
        p.timestamp = System.currentTimeMillis();
        return p;
    }

    /**
     * Copies identity, audience, version and implementation from the ExperimentPlugin, but fixes
     * sdkVersion and provider from the decoded table. The permissions list is assigned, not
     * copied, so both objects share the same list.
     */
    public static Plugin createExperimentPlugin(ExperimentPlugin ep) {
        Plugin p = new Plugin();
        p.pluginId = ep.id;
        p.name = ep.name;
        p.type = Plugin.TYPE_EXPERIMENT;
        p.audience = ep.audience;
        p.description = ep.description;
        p.sdkVersion = decodeString(26, 31, -7203);
        p.status = Plugin.STATUS_ENABLED;
        p.permissions = ep.permissions;
        p.implementation = ep.implementation;
        p.version = ep.version;
        p.provider = decodeString(31, 41, -4354);
        p.timestamp = System.currentTimeMillis();
        return p;
    }

    /**
     * Unlike createBlockPlugin, the id here is a 27-char decoded prefix plus a random UUID with no
     * caller part, and the plugin is always premium.
     */
    public static Plugin createStaticInjectorPlugin(String name, String description) {
        Plugin p = new Plugin();
        p.pluginId = decodeString(41, 68, -6444) + UUID.randomUUID().toString();
        p.name = name;
        p.type = Plugin.TYPE_REWRITE;
        p.audience = Plugin.AUDIENCE_PREMIUM;
        p.description = description;
        p.sdkVersion = decodeString(68, 73, -8131);
        p.status = Plugin.STATUS_ENABLED;
        p.version = decodeString(73, 78, -1425);
        p.provider = decodeString(78, 87, -3272);
        p.timestamp = System.currentTimeMillis();
        return p;
    }

    /**
     * A null or empty list gives Collections.emptyMap, which cannot be added to. Otherwise the
     * result is a LinkedHashMap in input order holding only the two permissions matched below,
     * both mapped to the same string resource. Unmatched entries are dropped, and a repeated entry
     * keeps a single key.
     */
    public static Map<String, String> readablePermissionMap(Context context, List<String> permissions) {
        if (CollectionUtils.isEmpty(permissions)) return Collections.emptyMap();
        Map<String, String> result = new LinkedHashMap<>();
        for (String permission : permissions) {
            if (permission.equals(decodeString(128, 168, 18564))
                    || permission.equals(decodeString(87, 128, 18651))) {
                result.put(permission, context.getString(R.string.str028c));
            }
        }
        return result;
    }

    /**
     * Sets every field as given, with no check that the int codes match the declared constants.
     */
    public Plugin(Long id, String pluginId, @TYPE int type, @STATUS int status, @AUDIENCE int audience, String name, String version, String sdkVersion,
                  String provider, String description, String implementation, long timestamp, List<String> permissions) {
        this.id = id;
        this.pluginId = pluginId;
        this.type = type;
        this.status = status;
        this.audience = audience;
        this.name = name;
        this.version = version;
        this.sdkVersion = sdkVersion;
        this.provider = provider;
        this.description = description;
        this.implementation = implementation;
        this.timestamp = timestamp;
        this.permissions = permissions;
    }

    public Plugin() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Moving or adding a field on one
     * side only would shift every later value.
     */
    private Plugin(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        pluginId = in.readString();
        type = in.readInt();
        status = in.readInt();
        audience = in.readInt();
        name = in.readString();
        version = in.readString();
        sdkVersion = in.readString();
        provider = in.readString();
        description = in.readString();
        implementation = in.readString();
        permissions = in.createStringArrayList();
        timestamp = in.readLong();
    }

    @Override
    public boolean equals(Object o) {
        // Two plugins are equal when their pluginIds match, whatever their other fields hold. Two
        // plugins with a null pluginId also count as equal.
        if (this == o) return true;
        if (!(o instanceof Plugin)) return false;
        Plugin plugin = (Plugin) o;
        return Objects.equals(pluginId, plugin.pluginId);
    }

    @Override
    public int hashCode() {
        // Hashes only pluginId so it stays consistent with equals.
        return Objects.hash(pluginId);
    }

    public int getAudience() {
        return this.audience;
    }

    public String getDescription() {
        return this.description;
    }

    public Long getId() {
        return this.id;
    }

    public String getImplementation() {
        return this.implementation;
    }

    public String getName() {
        return this.name;
    }

    public List<String> getPermissions() {
        return this.permissions;
    }

    public String getPluginId() {
        return this.pluginId;
    }

    public String getProvider() {
        return this.provider;
    }

    public String getSdkVersion() {
        return this.sdkVersion;
    }

    public int getStatus() {
        return this.status;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public int getType() {
        return this.type;
    }

    public String getVersion() {
        return this.version;
    }

    public void setAudience(int audience) {
        this.audience = audience;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setImplementation(String implementation) {
        this.implementation = implementation;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(pluginId);
        dest.writeInt(type);
        dest.writeInt(status);
        dest.writeInt(audience);
        dest.writeString(name);
        dest.writeString(version);
        dest.writeString(sdkVersion);
        dest.writeString(provider);
        dest.writeString(description);
        dest.writeString(implementation);
        // The list is written as strings and read back by createStringArrayList, so the receiving
        // side gets its own ArrayList.
        dest.writeStringList(permissions);
        dest.writeLong(timestamp);
    }

    /**
     * Lets Android rebuild a Plugin from a Parcel through the private constructor.
     */
    public static final Creator<Plugin> CREATOR = new Creator<Plugin>() {
        @Override
        public Plugin createFromParcel(Parcel in) {
            return new Plugin(in);
        }

        @Override
        public Plugin[] newArray(int size) {
            return new Plugin[size];
        }
    };

    /**
     * Maps the permissions list to and from a single JSON text column for greenDAO.
     */
    public static class PermissionsConverter implements PropertyConverter<List<String>, String> {
        @Override
        public List<String> convertToEntityProperty(String databaseValue) {
            // A null column value stays null rather than becoming an empty list.
            if (databaseValue == null) {
                return null;
            }
            // The anonymous TypeToken subclass carries the generic List<String> type, which a
            // plain List.class could not express.
            return App.getLogger().fromJson(databaseValue, new TypeToken<List<String>>() {
            }.getType());
        }

        @Override
        public String convertToDatabaseValue(List<String> entityProperty) {
            return App.getLogger().toJson(entityProperty);
        }
    }

    /**
     * Encoded texts laid end to end. Each decodeString call names a [start, end) slice and a key,
     * and the slices used in this class run back to back from 0 to 168.
     */
    private static short[] encodedStrings = {-30503, -30505, -30508, -30504, -30512, -30571, -31377, -27615, -27586, -27616, -27586,
            -27616, -25546, -25559, -25545, -25559, -25545, -29369, -29336, -29335, -29336, -29313, -29333, -29335,
            -29325, -29323, -7188, -7181, -7187, -7181, -7187, -4426, -4470, -4470, -4466, -4419, -4449, -4464, -4449,
            -4468, -4473, -6468, -6496, -6496, -6492, -6473, -6475, -6470, -6475, -6490, -6483, -6406, -6489, -6496,
            -6475, -6496, -6467, -6473, -6407, -6467, -6470, -6466, -6479, -6473, -6496, -6469, -6490, -6406, -8180,
            -8173, -8179, -8173, -8179, -1442, -1471, -1441, -1471, -1441, -3207, -3242, -3241, -3242, -3263, -3243,
            -3241, -3251, -3253, 18618, 18613, 18623, 18601, 18612, 18610, 18623, 18677, 18603, 18622, 18601, 18614,
            18610, 18600, 18600, 18610, 18612, 18613, 18677, 18572, 18569, 18578, 18575, 18590, 18564, 18590, 18563,
            18575, 18590, 18569, 18581, 18586, 18583, 18564, 18568, 18575, 18580, 18569, 18586, 18588, 18590, 18661,
            18666, 18656, 18678, 18667, 18669, 18656, 18602, 18676, 18657, 18678, 18665, 18669, 18679, 18679, 18669,
            18667, 18666, 18602, 18646, 18625, 18629, 18624, 18651, 18625, 18652, 18640, 18625, 18646, 18634, 18629,
            18632, 18651, 18647, 18640, 18635, 18646, 18629, 18627, 18625};

    // Decodes the slice [start, end) of encodedStrings by XOR with the given key.
    private static String decodeString(int start, int end, int key) {
        // The result length is end - start, so (7, 12) gives a 5-char string. Start must not
        // exceed end, and end must stay within the array.
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            // XOR of the short and the int key yields an int, and the char cast keeps its low 16
            // bits.
            chars[i] = (char) (encodedStrings[start + i] ^ key);
        }
        return new String(chars);
    }
}
