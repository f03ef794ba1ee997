/*
 * Maps SearchHistory entities (an id, content text, a match-case flag and a timestamp) to and from
 * a SQLite table for greenDAO. The table name, column names and create and drop statements are
 * built by decodeClassName from XOR-keyed ranges of short arrays. bindValues writes the fields to
 * statement positions 1 to 4 in property order, and both readEntity overloads read the same four
 * columns back from a cursor offset. The binding and reading sides must therefore keep the same
 * column order.
 */
package com.torrorio.httpcanary.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.Property;

public class SearchHistoryDao extends AbstractDao<SearchHistory, Long> {

    /**
     * Properties of entity SearchHistory.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Holds both the field name and the column name for each of the four properties, as ranges
         * decoded by the nested decodeClassName.
         */
        private static short[] encodedStrings = new short[]{2446, 2435, 3905, 3959, 3962, 2579, 2591, 2590, 2564, 2581, 2590, 2564, 7694, 7682,
                7683, 7705, 7688, 7683, 7705, 3513, 3509, 3488, 3511, 3516, 3479, 3509, 3495, 3505, 1428, 1432, 1421,
                1434, 1425, 1414, 1434, 1432, 1418, 1436, 7167, 7138, 7142, 7150, 7160, 7167, 7146, 7142, 7163, 10951,
                10970, 10974, 10966, 10944, 10951, 10962, 10974, 10947};

        public final static Property Id = new Property(0, Long.class, decodeClassName(0, 2, 2535), true, decodeClassName(2, 5, 3870));
        public final static Property Content = new Property(1, String.class, decodeClassName(5, 12, 2672), false, decodeClassName(12, 19, 7757));
        /**
         * A primitive boolean, stored as an integer and read back by comparing with zero.
         */
        public final static Property MatchCase = new Property(2, boolean.class, decodeClassName(19, 28, 3540), false, decodeClassName(28, 38, 1497));
        public final static Property Timestamp = new Property(3, long.class, decodeClassName(38, 47, 7051), false, decodeClassName(47, 56, 10899));

        /**
         * Same XOR scheme as the outer method, but indexing the Properties array.
         */
        private static String decodeClassName(int start, int end, int key) {
            char buffer[] = new char[end - start];
            for (int i=0; i < end - start; i++)
                buffer[i] = (char)(encodedStrings[start + i] ^ key);
            return new String(buffer);
        }
    };

    /**
     * Every range passed to the outer decodeClassName indexes this array.
     */
    private static short[] encodedStrings = new short[]{3788, 3802, 3806, 3789, 3804, 3799, 3776, 3799, 3798, 3788, 3787, 3792, 3789, 3782,
            -4426, -4423, -4385, -4431, -4432, -4437, -4385, -4422, -4441, -4426, -4436, -4437, -4436, -4385, -4635,
            -4620, -4637, -4633, -4622, -4637, -4730, -4622, -4633, -4636, -4630, -4637, -4730, -1916, -1803, -1821,
            -1817, -1804, -1819, -1810, -1799, -1810, -1809, -1803, -1806, -1815, -1804, -1793, -1916, -1914, -1906,
            -1916, -1799, -1841, -1854, -1916, -1914, -1809, -1816, -1806, -1821, -1823, -1821, -1804, -1914, -1802,
            -1804, -1809, -1813, -1817, -1804, -1793, -1914, -1811, -1821, -1793, -1914, -1817, -1805, -1806, -1815,
            -1809, -1816, -1819, -1804, -1821, -1813, -1821, -1816, -1806, -1914, -1910, -1916, -1819, -1815, -1816,
            -1806, -1821, -1816, -1806, -1916, -1914, -1806, -1821, -1794, -1806, -1910, -1916, -1813, -1817, -1806,
            -1819, -1810, -1799, -1819, -1817, -1803, -1821, -1916, -1914, -1809, -1816, -1806, -1821, -1823, -1821,
            -1804, -1914, -1816, -1815, -1806, -1914, -1816, -1805, -1814, -1814, -1914, -1910, -1916, -1806, -1809,
            -1813, -1821, -1803, -1806, -1817, -1813, -1802, -1916, -1914, -1809, -1816, -1806, -1821, -1823, -1821,
            -1804, -1914, -1816, -1815, -1806, -1914, -1816, -1805, -1814, -1814, -1914, -1905, -1891, 8058, 8044, 8049,
            8046, 7966, 8042, 8063, 8060, 8050, 8059, 7966, 4299, 4292, 4258, 4295, 4314, 4299, 4305, 4310, 4305, 4258,
            6184, 6233, 6223, 6219, 6232, 6217, 6210, 6229, 6210, 6211, 6233, 6238, 6213, 6232, 6227, 6184};

    private static String decodeClassName(int start, int end, int key) {
        char buffer[] = new char[end - start];
        for (int i=0; i < end - start; i++)
            buffer[i] = (char)(encodedStrings[start + i] ^ key);
        return new String(buffer);
    }

    /**
     * Built from the first 14 elements of the outer array.
     */
    public static final String TABLENAME = decodeClassName(0, 14, 3743);

    public SearchHistoryDao(org.greenrobot.greendao.internal.DaoConfig config) {
        super(config);
    }
    
    public SearchHistoryDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        // The session is passed to the base class but not kept here, and this DAO has no deep
        // loading or attachEntity override.
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // The constraint piece is included only when ifNotExists is true. Otherwise the
        // zero-length range adds nothing.
        String constraint = ifNotExists? decodeClassName(14, 28, -4353): decodeClassName(0, 0, 0);
        db.execSQL(decodeClassName(28, 41, -4698) + constraint + decodeClassName(41, 177, -1882));
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // The middle piece is present only when ifExists is true.
        String sql = decodeClassName(177, 188, 7998) + (ifExists ? decodeClassName(188, 198, 4226) : decodeClassName(0, 0, 0)) + decodeClassName(198, 214, 6154);
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SearchHistory entity) {
        // Clearing first lets a null id or null content leave its position empty instead of
        // keeping an earlier binding.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(2, content);
        }
        // The flag is stored as 1 for true and 0 for false. Positions follow ordinal plus one, so
        // matchCase (ordinal 2) goes to position 3.
        stmt.bindLong(3, entity.getMatchCase() ? 1L: 0L);
        stmt.bindLong(4, entity.getTimestamp());
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SearchHistory entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(2, content);
        }
        // Same order and encoding as the SQLiteStatement overload.
        stmt.bindLong(3, entity.getMatchCase() ? 1L: 0L);
        stmt.bindLong(4, entity.getTimestamp());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
    
    @Override
    public SearchHistory readEntity(Cursor cursor, int offset) {
        // Only id and content are null-checked. matchCase is true for any nonzero stored value, so
        // 1 reads as true and 0 as false.
        SearchHistory entity = new SearchHistory( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // content
            cursor.getShort(offset + 2) != 0, // matchCase
            cursor.getLong(offset + 3) // timestamp
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, SearchHistory entity, int offset) {
        // Refills an existing entity in place with the same column mapping as the constructing
        // overload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContent(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMatchCase(cursor.getShort(offset + 2) != 0);
        entity.setTimestamp(cursor.getLong(offset + 3));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(SearchHistory entity, long rowId) {
        // The insert's row id becomes the entity's id.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(SearchHistory entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SearchHistory entity) {
        // The entity must be non-null here, unlike in getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
