/*
 * Maps the Regular entity (id, name, match, replacement and a boolean regex) to one SQLite table
 * through greenDAO's AbstractDao. Its table name, column names and create and drop SQL are
 * XOR-decoded from short arrays in the same way as the other DAO's. bindValues writes ordinal N at
 * statement index N+1, and readEntity reads it from cursor column offset+N. The boolean is stored
 * as the integer 1 or 0.
 */
package com.torrorio.httpcanary.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO for the Regular entity. */
public class RegularDao extends AbstractDao<Regular, Long> {

    /**
     * The slices lie end to end: 0–7 for TABLENAME, 7–21 for the optional create clause, 21–34 and
     * 34–157 for the create statement, and 157–168, 168–178 and 178–187 for the drop statement.
     * Changing one length shifts every later index.
     */
    private static short[] encodedStrings = new short[]{10409, 10430, 10428, 10414, 10423, 10426, 10409, -873, -872, -770, -880, -879, -886, -770, -869, -890, -873, -883, -886, -883, -770, -3408, -3423, -3402, -3406, -3417, -3402, -3373, -3417, -3406, -3407, -3393, -3402, -3373, -12965, -13013, -12996, -12994, -13012, -13003, -13000, -13013, -12965, -12967, -12975, -12965, -13018, -13040, -13027, -12965, -12967, -13008, -13001, -13011, -12996, -12994, -12996, -13013, -12967, -13015, -13013, -13008, -13004, -13000, -13013, -13024, -12967, -13006, -12996, -13024, -12967, -13000, -13012, -13011, -13002, -13008, -13001, -12998, -13013, -12996, -13004, -12996, -13001, -13011, -12967, -12971, -12965, -13001, -13000, -13004, -12996, -12965, -12967, -13011, -12996, -13023, -13011, -12971, -12965, -13004, -13000, -13011, -12998, -13007, -12965, -12967, -13011, -12996, -13023, -13011, -12971, -12965, -13013, -12996, -13015, -13003, -13000, -12998, -12996, -13004, -12996, -13001, -13011, -12965, -12967, -13011, -12996, -13023, -13011, -12971, -12965, -13013, -12996, -12994, -12996, -13023, -12965, -12967, -13008, -13001, -13011, -12996, -12994, -12996, -13013, -12967, -13001, -13002, -13011, -12967, -13001, -13012, -13003, -13003, -12967, -12976, -12990, 1017, 1007, 1010, 1005, 925, 1001, 1020, 1023, 1009, 1016, 925, 15137, 15150, 15176, 15149, 15152, 15137, 15163, 15164, 15163, 15176, 14813, 14765, 14778, 14776, 14762, 14771, 14782, 14765, 14813};

    /**
     * Must stay below encodedStrings, because static fields initialize in order and decodeString
     * would otherwise see a null array.
     */
    public static final String TABLENAME = decodeString(0, 7, 10491);

    /**
     * Each output char is encodedStrings[start + i] XOR key, truncated to 16 bits, and the length
     * is end - start; for example, (0, 7, 10491) yields seven characters.
     */
    private static String decodeString(int start, int end, int key) {
        char[] charArray = new char[end - start];
        for(int i = 0; i < end - start; i++) {
            charArray[i] = (char) (encodedStrings[start + i] ^ key);
        }
        return new String(charArray);
    }

    /**
     * Properties of entity Regular.
    */
    public static class Properties {
        /**
         * Shadows the outer array inside Properties. Each Property uses two adjacent slices, first
         * its field name and then its column name, running from 0 to 55.
         */
        private static short[] encodedStrings = new short[]{8031, 8018, 6521, 6479, 6466, 6337, 6350, 6338, 6346, 1922, 1933, 1921, 1929, 7590,
                7594, 7615, 7592, 7587, 5065, 5061, 5072, 5063, 5068, 1765, 1778, 1767, 1787, 1782, 1780, 1778, 1786,
                1778, 1785, 1763, 11414, 11393, 11412, 11400, 11397, 11399, 11393, 11401, 11393, 11402, 11408, 347, 332,
                334, 332, 337, 6577, 6566, 6564, 6566, 6587};

        public final static Property Id = new Property(0, Long.class, decodeString(0, 2, 7990), true, decodeString(2, 5, 6438));
        public final static Property Name = new Property(1, String.class, decodeString(5, 9, 6319), false, decodeString(9, 13, 1996));
        public final static Property Match = new Property(2, String.class, decodeString(13, 18, 7627), false, decodeString(18, 23, 4996));
        public final static Property Replacement = new Property(3, String.class, decodeString(23, 34, 1687), false, decodeString(34, 45, 11460));
        /**
         * Regex is a primitive boolean, so it is never null: it is bound as 1 or 0 and read back
         * as true for any nonzero value.
         */
        public final static Property Regex = new Property(4, boolean.class, decodeString(45, 50, 297), false, decodeString(50, 55, 6627));

        private static String decodeString(int start, int end, int key) {
            char[] charArray = new char[end - start];
            for(int i = 0; i < end - start; i++) {
                charArray[i] = (char) (encodedStrings[start + i] ^ key);
            }
            return new String(charArray);
        }
    }


    public RegularDao(DaoConfig config) {
        super(config);
    }
    
    public RegularDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean withClause) {
        // When withClause is true, slice 7–21 is placed between the head 21–34 and the column
        // definitions 34–157.
        String clause = withClause? decodeString(7, 21, -802) : "";
        db.execSQL(decodeString(21, 34, -3341) + clause + decodeString(34, 157, -12935));
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean withClause) {
        // Joins the head, the middle slice only when withClause is true, and the tail, then runs
        // the result at once with execSQL.
        String sql = decodeString(157, 168, 957) + (withClause ? decodeString(168, 178, 15208) : "") + decodeString(178, 187, 14847);
        db.execSQL(sql);
    }

    /**
     * Cleared slots stay NULL, so null strings are stored as SQL NULL; each index is the
     * property's ordinal + 1.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Regular entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String match = entity.getMatch();
        if (match != null) {
            stmt.bindString(3, match);
        }
 
        String replacement = entity.getReplacement();
        if (replacement != null) {
            stmt.bindString(4, replacement);
        }
        // Binds true as 1 and false as 0.
        stmt.bindLong(5, entity.getRegex() ? 1L: 0L);
    }

    /**
     * Binds the same values as the SQLiteStatement overload; keep both in the same column order.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Regular entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String match = entity.getMatch();
        if (match != null) {
            stmt.bindString(3, match);
        }
 
        String replacement = entity.getReplacement();
        if (replacement != null) {
            stmt.bindString(4, replacement);
        }
        stmt.bindLong(5, entity.getRegex() ? 1L: 0L);
    }

    @Override
    public Long getKey(Regular entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Regular entity) {
        // A null entity throws NullPointerException here, unlike getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /**
     * Reads columns offset to offset+4; the regex column is read with getShort, and any nonzero
     * value counts as true.
     */
    @Override
    public Regular readEntity(Cursor cursor, int offset) {
        Regular entity = new Regular( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // match
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // replacement
            cursor.getShort(offset + 4) != 0 // regex
        );
        return entity;
    }
     
    /**
     * Refreshes an existing entity from the same column layout as the constructing form.
     */
    @Override
    public void readEntity(Cursor cursor, Regular entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMatch(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setReplacement(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRegex(cursor.getShort(offset + 4) != 0);
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Regular entity, long rowId) {
        // Stores the insert's row id as the entity's key, so hasKey then returns true and later
        // updates and deletes target this row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column offset+0, matching Id's ordinal.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }
    
}
