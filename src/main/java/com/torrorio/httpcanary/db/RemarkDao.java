/*
 * Maps Remark entities to rows of a three-column SQLite table through greenDAO: two nullable
 * strings, remark and unique, and a long time. The unique column is flagged as the primary key, so
 * greenDAO identifies each entity by that string and not by the SQLite row id. Writes go through
 * the bindValues pair. Reads go through the readEntity pair and readKey, all using column
 * positions that follow the Properties ordinals. The table name, the column names and the SQL
 * fragments are all built at class load by decodeString from the encodedStrings table.
 */
package com.torrorio.httpcanary.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class RemarkDao extends AbstractDao<Remark, String> {

    /**
     * Each string the DAO uses is built from a slice of this table. It must stay declared before
     * TABLENAME, because static fields initialise in textual order and TABLENAME reads it during
     * that pass.
     */
    private static short[] encodedStrings = {2332, 2315, 2307, 2319, 2332, 2309, -6424, -6425, -6527, -6417, -6418, -6411, -6527, -6428, -6407, -6424, -6414, -6411, -6414, -6527, -3263, -3248, -3257, -3261, -3242, -3257, -3294, -3242, -3261, -3264, -3250, -3257, -3294, -12985, -13001, -13024, -13016, -13020, -13001, -13010, -12985, -12987, -12979, -12985, -13001, -13024, -13016, -13020, -13001, -13010, -12985, -12987, -13007, -13024, -12995, -13007, -12983, -12985, -13008, -13013, -13012, -13004, -13008, -13024, -12985, -12987, -13007, -13024, -12995, -13007, -12987, -13003, -13001, -13012, -13016, -13020, -13001, -12996, -12987, -13010, -13024, -12996, -12987, -13013, -13014, -13007, -12987, -13013, -13008, -13015, -13015, -12987, -12983, -12985, -13007, -13012, -13016, -13024, -12985, -12987, -13012, -13013, -13007, -13024, -13022, -13024, -13001, -12987, -13013, -13014, -13007, -12987, -13013, -13008, -13015, -13015, -12987, -12980, -12962, 5280, 5302, 5291, 5300, 5316, 5296, 5285, 5286, 5288, 5281, 5316, 4801, 4814, 4776, 4813, 4816, 4801, 4827, 4828, 4827, 4776, 1460, 1476, 1491, 1499, 1495, 1476, 1501, 1460};

    public static final String TABLENAME = decodeString(0, 6, 2382);

    /**
     * Column metadata read by greenDAO: each Property passes its ordinal, Java type, property
     * name, primary-key flag and column name. Ordinals 0, 1 and 2 must match the cursor offsets
     * and bind indexes used further down.
     */
    public static class Properties {
        /**
         * Declared before the Property fields for the same initialisation-order reason as the
         * outer table.
         */
        private static short[] encodedStrings = {11584, 11607, 11615, 11603, 11584, 11609, 12001, 12022, 12030, 12018, 12001, 12024, 10473, 10482, 10485, 10477, 10473, 10489, 5891, 5912, 5919, 5895, 5891, 5907, 3848, 3861, 3857, 3865, 10912, 10941, 10937, 10929};

        public static final Property Remark = new Property(0, String.class, decodeString(0, 6, 11570), false, decodeString(6, 12, 11955));
        public static final Property Unique = new Property(1, String.class, decodeString(12, 18, 10396), true, decodeString(18, 24, 5974));
        public static final Property Time = new Property(2, Long.TYPE, decodeString(24, 28, 3964), false, decodeString(28, 32, 10996));

        /**
         * Same XOR scheme as the outer decodeString, but it reads Properties.encodedStrings, so
         * slice bounds here index this nested table and not the outer one.
         */
        private static String decodeString(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int i = 0; i < end - start; ++i) {
                chars[i] = (char)(Properties.encodedStrings[start + i] ^ key);
            }
            return new String(chars);
        }

    }

    public RemarkDao(DaoConfig config) {
        super(config);
    }

    public RemarkDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // When ifNotExists is false, an empty fragment is spliced in, so the CREATE fails if the
        // table already exists.
        String constraint = ifNotExists? decodeString(6, 20, -6495) : "";
        db.execSQL(decodeString(20, 33, -3326) + constraint + decodeString(33, 119, -12955));
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Built like createTable: a prefix, an optional guard fragment chosen by ifExists, then
        // the table part.
        db.execSQL(new StringBuilder().append(decodeString(119, 130, 5348)).append(ifExists ? decodeString(130, 140, 4744) : "").append(decodeString(140, 148, 1430)).toString());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Remark entity) {
        // Null fields are skipped rather than bound, so clearing first makes them go in as SQL
        // NULL instead of keeping the previous entity's value on a reused statement.
        stmt.clearBindings();

        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(1, remark);
        }

        String unique = entity.getUnique();
        if (unique != null) {
            stmt.bindString(2, unique);
        }
        // time is a primitive long, so parameter 3 is bound on every call.
        stmt.bindLong(3, entity.getTime());
    }

    /**
     * Mirror of the SQLiteStatement variant for greenDAO's Database abstraction; both must keep
     * the same indexes and null handling.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Remark entity) {
        stmt.clearBindings();

        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(1, remark);
        }

        String unique = entity.getUnique();
        if (unique != null) {
            stmt.bindString(2, unique);
        }
        stmt.bindLong(3, entity.getTime());
    }

    /**
     * The key is the unique string, not a row id; a null entity yields null.
     */
    @Override
    public String getKey(Remark entity) {
        if(entity != null) {
            return entity.getUnique();
        } else {
            return null;
        }
    }

    /**
     * An entity whose unique value is null counts as having no key.
     */
    @Override
    public boolean hasKey(Remark entity) {
        return entity.getUnique() != null;
    }

    /**
     * Returning true lets greenDAO refresh an existing instance in place through the
     * three-argument readEntity.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public Remark readEntity(Cursor cursor, int offset) {
        // offset is this entity's first column in the cursor; +0, +1 and +2 follow the property
        // ordinals.
        Remark entity = new Remark( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // remark
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // unique
            cursor.getLong(offset + 2) // time
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Remark entity, int offset) {
        entity.setRemark(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUnique(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTime(cursor.getLong(offset + 2));
     }

    /**
     * rowId is ignored: the key is the entity's own unique string, so after an insert the key is
     * whatever the caller set.
     */
    @Override
    protected final String updateKeyAfterInsert(Remark entity, long rowId) {
        return entity.getUnique();
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads offset + 1 because the key column has ordinal 1.
        return cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
    }

    /**
     * Builds end - start chars by XORing each entry in [start, end) with key and keeping the low
     * 16 bits; for example, (0, 6, key) reads entries 0 to 5 and gives a six-char string.
     */
    private static String decodeString(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; ++i) {
            chars[i] = (char)(RemarkDao.encodedStrings[start + i] ^ key);
        }
        return new String(chars);
    }

}
