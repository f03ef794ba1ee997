/*
 * Maps FilterLabel entities to and from one SQLite table through greenDAO's AbstractDao. Writes go
 * through a bindValues overload, which fills statement parameters 1 to 6 in column order, and
 * reads go through readKey and the readEntity overloads, which take the same six columns from a
 * cursor starting at a given offset. The two option objects are stored as strings by converter
 * instances that this DAO owns and uses for both directions. Table name, column names and schema
 * SQL are all built at class load or call time by XOR-decoding slices of short arrays.
 */
package com.torrorio.httpcanary.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.torrorio.httpcanary.model.HttpFilterOptions;
import com.torrorio.httpcanary.model.ServerFilterOptions;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;

public class FilterLabelDao extends AbstractDao<FilterLabel, Long> {

    /**
     * Shared source for every decodeString call in the outer class; each call reads only the
     * half-open slice [start, end), so the index ranges used below must stay within this array's
     * length and must not be shifted if entries are edited.
     */
    private static short[] encodedChars = {2483, 2492, 2489, 2465, 2480, 2471, 2474, 2489, 2484, 2487, 2480, 2489, -1440, -1425, -1527, -1433, -1434, -1411, -1527, -1428, -1423, -1440, -1414, -1411, -1414, -1527, -1119, -1104, -1113, -1117, -1098, -1113, -1086, -1098, -1117, -1120, -1106, -1113, -1086, -2905, -2877, -2868, -2871, -2863, -2880, -2857, -2854, -2871, -2876, -2873, -2880, -2871, -2905, -2907, -2899, -2905, -2854, -2836, -2847, -2905, -2907, -2868, -2869, -2863, -2880, -2878, -2880, -2857, -2907, -2859, -2857, -2868, -2872, -2876, -2857, -2852, -2907, -2866, -2880, -2852, -2907, -2903, -2905, -2869, -2876, -2872, -2880, -2905, -2907, -2863, -2880, -2851, -2863, -2903, -2905, -2863, -2868, -2872, -2880, -2858, -2863, -2876, -2872, -2859, -2905, -2907, -2868, -2869, -2863, -2880, -2878, -2880, -2857, -2907, -2869, -2870, -2863, -2907, -2869, -2864, -2871, -2871, -2907, -2903, -2905, -2859, -2857, -2870, -2863, -2870, -2874, -2870, -2871, -2905, -2907, -2868, -2869, -2863, -2880, -2878, -2880, -2857, -2907, -2869, -2870, -2863, -2907, -2869, -2864, -2871, -2871, -2907, -2903, -2905, -2858, -2880, -2857, -2861, -2880, -2857, -2854, -2877, -2868, -2871, -2863, -2880, -2857, -2854, -2870, -2859, -2863, -2868, -2870, -2869, -2858, -2905, -2907, -2863, -2880, -2851, -2863, -2903, -2905, -2867, -2863, -2863, -2859, -2854, -2877, -2868, -2871, -2863, -2880, -2857, -2854, -2870, -2859, -2863, -2868, -2870, -2869, -2858, -2905, -2907, -2863, -2880, -2851, -2863, -2900, -2882, 2193, 2183, 2202, 2181, 2293, 2177, 2196, 2199, 2201, 2192, 2293, 927, 912, 1014, 915, 910, 927, 901, 898, 901, 1014, 15886, 15978, 15973, 15968, 15992, 15977, 15998, 15987, 15968, 15981, 15982, 15977, 15968, 15886};

    public static final String TABLENAME = decodeString(0, 12, 2549);

    /**
     * Builds a string of end - start chars, each being the short at start + i XORed with key and
     * cut to 16 bits; for example (0, 12, 2549) reads indices 0 through 11 and yields a 12-char
     * string, and start equal to end yields an empty string.
     */
    private static String decodeString(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++)
            chars[i] = (char) (encodedChars[start + i] ^ key);
        return new String(chars);
    }

    /**
     * One converter instance per DAO, reused by bind and read; a field stored here as non-null
     * always passes through convertToDatabaseValue and comes back through convertToEntityProperty.
     */
    private final FilterLabel.ServerFilterOptionsConverter serverFilterOptionsConverter = new FilterLabel.ServerFilterOptionsConverter();
    private final FilterLabel.HttpFilterOptionsConverter httpFilterOptionsConverter = new FilterLabel.HttpFilterOptionsConverter();

    /**
     * Column properties of entity FilterLabel.
     */
    public static class Properties {
        /**
         * Separate from the outer array; the Properties decodeString below reads only this one.
         */
        private static short[] encodedChars = {3488, 3501, 3044, 3026, 3039, 4675, 4684, 4672, 4680, 429, 418, 430, 422, 6181, 6200, 6204, 6196, 6178, 6181, 6192, 6204, 6177, 3991, 3978, 3982, 3974, 3984, 3991, 3970, 3982, 3987, 6481, 6483, 6478, 6485, 6478, 6466, 6478, 6477, 6598, 6596, 6617, 6594, 6617, 6613, 6617, 6618, 6415, 6425, 6414, 6410, 6425, 6414, 6458, 6421, 6416, 6408, 6425, 6414, 6451, 6412, 6408, 6421, 6419, 6418, 6415, 2682, 2668, 2683, 2687, 2668, 2683, 2678, 2671, 2656, 2661, 2685, 2668, 2683, 2678, 2662, 2681, 2685, 2656, 2662, 2663, 2682, 7585, 7613, 7613, 7609, 7567, 7584, 7589, 7613, 7596, 7611, 7558, 7609, 7613, 7584, 7590, 7591, 7610, 11543, 11531, 11531, 11535, 11520, 11545, 11542, 11539, 11531, 11546, 11533, 11520, 11536, 11535, 11531, 11542, 11536, 11537, 11532};

        /**
         * Each Property takes an ordinal, Java type, property name, primary-key flag and column
         * name; the ordinal equals the cursor offset used in readEntity and is one less than the
         * bind index, so Id is ordinal 0, bound at 1.
         */
        public static final Property Id = new Property(0, Long.class, decodeString(0, 2, 3529), true, decodeString(2, 5, 3003));
        public static final Property Name = new Property(1, String.class, decodeString(5, 9, 4653), false, decodeString(9, 13, 483));
        public static final Property Timestamp = new Property(2, long.class, decodeString(13, 22, 6225), false, decodeString(22, 31, 4035));
        public static final Property Protocol = new Property(3, int.class, decodeString(31, 39, 6433), false, decodeString(39, 47, 6550));
        /**
         * Declared as String because the column holds the converter's text form, not the object
         * itself.
         */
        public static final Property ServerFilterOptions = new Property(4, String.class, decodeString(47, 66, 6524), false, decodeString(66, 87, 2601));
        public static final Property HttpFilterOptions = new Property(5, String.class, decodeString(87, 104, 7625), false, decodeString(104, 123, 11615));

        private static String decodeString(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int i = 0; i < end - start; i++)
                chars[i] = (char) (encodedChars[start + i] ^ key);
            return new String(chars);
        }
    }

    public FilterLabelDao(org.greenrobot.greendao.internal.DaoConfig config) {
        super(config);
    }

    public FilterLabelDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // The optional clause is only prepended when ifNotExists is true; otherwise the empty
        // string leaves the statement unchanged.
        String constraint = ifNotExists ? decodeString(12, 26, -1495) : "";
        // The final SQL is three pieces concatenated in a fixed order, so the conditional clause
        // always sits between the first and last decoded segments.
        db.execSQL(decodeString(26, 39, -1054) + constraint + decodeString(39, 210, -2939));
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // Same pattern as createTable: the middle segment is included only when ifExists is true.
        String sql = decodeString(210, 221, 2261) + (ifExists ? decodeString(221, 231, 982) : "") + decodeString(231, 245, 15916);
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, FilterLabel entity) {
        // Statements are reused across entities, so clearing first makes any field skipped below
        // bind as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id is left unbound so the database can assign the row id, which
            // updateKeyAfterInsert then copies back.
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        // Timestamp and protocol are primitives and are always bound, with no null branch.
        stmt.bindLong(3, entity.getTimestamp());
        stmt.bindLong(4, entity.getProtocol());

        ServerFilterOptions serverFilterOptions = entity.getServerFilterOptions();
        if (serverFilterOptions != null) {
            stmt.bindString(5, serverFilterOptionsConverter.convertToDatabaseValue(serverFilterOptions));
        }

        HttpFilterOptions httpFilterOptions = entity.getHttpFilterOptions();
        if (httpFilterOptions != null) {
            stmt.bindString(6, httpFilterOptionsConverter.convertToDatabaseValue(httpFilterOptions));
        }
    }

    /**
     * Same binding as the SQLiteStatement overload, for greenDAO's DatabaseStatement wrapper; both
     * must be changed together to keep column order identical.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, FilterLabel entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        stmt.bindLong(3, entity.getTimestamp());
        stmt.bindLong(4, entity.getProtocol());

        ServerFilterOptions serverFilterOptions = entity.getServerFilterOptions();
        if (serverFilterOptions != null) {
            stmt.bindString(5, serverFilterOptionsConverter.convertToDatabaseValue(serverFilterOptions));
        }

        HttpFilterOptions httpFilterOptions = entity.getHttpFilterOptions();
        if (httpFilterOptions != null) {
            stmt.bindString(6, httpFilterOptionsConverter.convertToDatabaseValue(httpFilterOptions));
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset + 0, returning null for a NULL value rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public FilterLabel readEntity(Cursor cursor, int offset) {
        // Columns are read at offset plus ordinal, so with offset 6 the name comes from column 7;
        // converters run only when the column is non-NULL, otherwise the field becomes null.
        FilterLabel entity = new FilterLabel(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
                cursor.getLong(offset + 2), // timestamp
                cursor.getInt(offset + 3), // protocol
                cursor.isNull(offset + 4) ? null : serverFilterOptionsConverter.convertToEntityProperty(cursor.getString(offset + 4)), // serverFilterOptions
                cursor.isNull(offset + 5) ? null : httpFilterOptionsConverter.convertToEntityProperty(cursor.getString(offset + 5)) // httpFilterOptions
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, FilterLabel entity, int offset) {
        // Fills an existing instance in place with the same column mapping as the
        // constructor-based overload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTimestamp(cursor.getLong(offset + 2));
        entity.setProtocol(cursor.getInt(offset + 3));
        entity.setServerFilterOptions(cursor.isNull(offset + 4) ? null : serverFilterOptionsConverter.convertToEntityProperty(cursor.getString(offset + 4)));
        entity.setHttpFilterOptions(cursor.isNull(offset + 5) ? null : httpFilterOptionsConverter.convertToEntityProperty(cursor.getString(offset + 5)));
    }

    @Override
    protected final Long updateKeyAfterInsert(FilterLabel entity, long rowId) {
        // Writes the database-assigned row id into the entity so later updates and deletes find
        // the same row, and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(FilterLabel entity) {
        // A null entity yields a null key instead of an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(FilterLabel entity) {
        // Unlike getKey, this dereferences entity directly, so it expects a non-null argument.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO run update and refresh operations on FilterLabel rows.
        return true;
    }

}
