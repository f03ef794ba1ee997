/*
 * Maps the Plugin entity to one SQLite table through greenDAO's AbstractDao, which calls
 * bindValues to write a row and readEntity or readKey to rebuild an object from a cursor. The
 * table name, the column names and the SQL for creating and dropping the table are not literals:
 * they are rebuilt at class load by XOR-ing slices of short arrays with a key per slice. Each
 * Property with ordinal N is bound at statement index N+1 and read from cursor column offset+N, so
 * ordinals, bind indices and read offsets must change together. The permissions list is stored as
 * one string produced by Plugin.PermissionsConverter.
 */
package com.torrorio.httpcanary.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO for the Plugin entity. */
public class PluginDao extends AbstractDao<Plugin, Long> {

    /**
     * Source for every string of the outer class. Each user names a half-open slice [start, end)
     * and a key, and the slices lie end to end (0–6, 6–20, 20–33, 33–343, 343–354, 354–364,
     * 364–372), so resizing one slice shifts the indices of all that follow it.
     */
    private static short[] encodedStrings = new short[]{3685, 3705, 3680, 3698, 3708, 3707, -1600, -1585, -1623, -1593, -1594, -1571, -1623, -1588, -1583, -1600, -1574, -1571, -1574, -1623, -4812, -4827, -4814, -4810, -4829, -4814, -4777, -4829, -4810, -4811, -4805, -4814, -4777, -14211, -14321, -14317, -14326, -14312, -14314, -14319, -14211, -14209, -14217, -14211, -14336, -14282, -14277, -14211, -14209, -14314, -14319, -14325, -14310, -14312, -14310, -14323, -14209, -14321, -14323, -14314, -14318, -14306, -14323, -14330, -14209, -14316, -14310, -14330, -14209, -14306, -14326, -14325, -14320, -14314, -14319, -14308, -14323, -14310, -14318, -14310, -14319, -14325, -14209, -14221, -14211, -14321, -14317, -14326, -14312, -14314, -14319, -14336, -14314, -14309, -14211, -14209, -14325, -14310, -14329, -14325, -14209, -14326, -14319, -14314, -14322, -14326, -14310, -14209, -14221, -14211, -14325, -14330, -14321, -14310, -14211, -14209, -14314, -14319, -14325, -14310, -14312, -14310, -14323, -14209, -14319, -14320, -14325, -14209, -14319, -14326, -14317, -14317, -14209, -14221, -14211, -14324, -14325, -14306, -14325, -14326, -14324, -14211, -14209, -14314, -14319, -14325, -14310, -14312, -14310, -14323, -14209, -14319, -14320, -14325, -14209, -14319, -14326, -14317, -14317, -14209, -14221, -14211, -14306, -14326, -14309, -14314, -14310, -14319, -14308, -14310, -14211, -14209, -14314, -14319, -14325, -14310, -14312, -14310, -14323, -14209, -14319, -14320, -14325, -14209, -14319, -14326, -14317, -14317, -14209, -14221, -14211, -14319, -14306, -14318, -14310, -14211, -14209, -14325, -14310, -14329, -14325, -14221, -14211, -14327, -14310, -14323, -14324, -14314, -14320, -14319, -14211, -14209, -14325, -14310, -14329, -14325, -14221, -14211, -14324, -14309, -14316, -14336, -14327, -14310, -14323, -14324, -14314, -14320, -14319, -14211, -14209, -14325, -14310, -14329, -14325, -14221, -14211, -14321, -14323, -14320, -14327, -14314, -14309, -14310, -14323, -14211, -14209, -14325, -14310, -14329, -14325, -14221, -14211, -14309, -14310, -14324, -14308, -14323, -14314, -14321, -14325, -14314, -14320, -14319, -14211, -14209, -14325, -14310, -14329, -14325, -14221, -14211, -14314, -14318, -14321, -14317, -14310, -14318, -14310, -14319, -14325, -14306, -14325, -14314, -14320, -14319, -14211, -14209, -14325, -14310, -14329, -14325, -14221, -14211, -14325, -14314, -14318, -14310, -14324, -14325, -14306, -14318, -14321, -14211, -14209, -14314, -14319, -14325, -14310, -14312, -14310, -14323, -14209, -14319, -14320, -14325, -14209, -14319, -14326, -14317, -14317, -14209, -14221, -14211, -14321, -14310, -14323, -14318, -14314, -14324, -14324, -14314, -14320, -14319, -14324, -14211, -14209, -14325, -14310, -14329, -14325, -14218, -14236, 2019, 2037, 2024, 2039, 1927, 2035, 2022, 2021, 2027, 2018, 1927, 16057, 16054, 16080, 16053, 16040, 16057, 16035, 16036, 16035, 16080, 3491, 3537, 3533, 3540, 3526, 3528, 3535, 3491};

    /**
     * Static fields initialize in textual order, so this must stay below encodedStrings; if it
     * were moved above, decodeString would read a null array and class loading would fail.
     */
    public static final String TABLENAME = decodeString(0, 6, 3637);

    /**
     * Builds a string of end - start chars, where char i is encodedStrings[start + i] XOR key, cut
     * to 16 bits by the char cast. The short is sign-extended before the XOR, so negative entries
     * and negative keys both work. Example: (0, 6, 3637) reads entries 0 to 5 and yields six
     * characters. If start == end the result is an empty string; if end < start it throws
     * NegativeArraySizeException; a slice past the array throws ArrayIndexOutOfBoundsException.
     */
    private static String decodeString(int start, int end, int key) {
        char[] charArray = new char[end - start];
        for(int i = 0; i < end - start; i++) {
            charArray[i] = (char) (encodedStrings[start + i] ^ key);
        }
        return new String(charArray);
    }

    /**
     * Properties of entity Plugin.
    */
    public static class Properties {
        /**
         * Inside Properties this array shadows the outer encodedStrings, so the decodeString calls
         * below read only these values. Each Property takes two adjacent slices, first its field
         * name and then its column name, and together they cover 0–207 in order.
         */
        private static short[] encodedStrings = new short[]{4946, 4959, 3555, 3541, 3544, 11403, 11415, 11406, 11420, 11410, 11413, 11442,
                11423, 773, 793, 768, 786, 796, 795, 778, 796, 785, 376, 373, 380, 361, 5296, 5309, 5300, 5281, 7722,
                7725, 7736, 7725, 7724, 7722, 1474, 1477, 1488, 1477, 1476, 1474, 781, 793, 776, 773, 777, 770, 783,
                777, 6787, 6807, 6790, 6795, 6791, 6796, 6785, 6791, 2030, 2017, 2029, 2021, 6753, 6766, 6754, 6762,
                7620, 7639, 7616, 7617, 7643, 7645, 7644, 5975, 5956, 5971, 5970, 5960, 5966, 5967, 3593, 3614, 3601,
                3628, 3615, 3592, 3593, 3603, 3605, 3604, 6712, 6703, 6688, 6708, 6717, 6702, 6713, 6712, 6690, 6692,
                6693, 3626, 3624, 3637, 3628, 3635, 3646, 3647, 3624, 1330, 1328, 1325, 1332, 1323, 1318, 1319, 1328,
                3972, 3973, 3987, 3971, 3986, 3977, 3984, 3988, 3977, 3983, 3982, 12176, 12177, 12167, 12183, 12166,
                12189, 12164, 12160, 12189, 12187, 12186, 8088, 8092, 8065, 8093, 8084, 8092, 8084, 8095, 8069, 8080,
                8069, 8088, 8094, 8095, 2463, 2459, 2438, 2458, 2451, 2459, 2451, 2456, 2434, 2455, 2434, 2463, 2457,
                2456, 1290, 1303, 1299, 1307, 1293, 1290, 1311, 1299, 1294, 4990, 4963, 4967, 4975, 4985, 4990, 4971,
                4967, 4986, 401, 388, 403, 396, 392, 402, 402, 392, 398, 399, 402, 7486, 7467, 7484, 7459, 7463, 7485,
                7485, 7463, 7457, 7456, 7485};

        /**
         * greenDAO's Property takes an ordinal, a Java type, a property name, a primary-key flag
         * and a column name. Id is the only one flagged as primary key, and its boxed Long type
         * lets an unsaved entity have no id.
         */
        public final static Property Id = new Property(0, Long.class, decodeString(0, 2, 4923), true, decodeString(2, 5, 3516));
        public final static Property PluginId = new Property(1, String.class, decodeString(5, 13, 11515), false, decodeString(13, 22, 853));
        /**
         * Type, Status and Audience are primitive ints, so bindValues always binds them and
         * readEntity reads them without a null check; the same holds for Timestamp as a long.
         */
        public final static Property Type = new Property(2, int.class, decodeString(22, 26, 268), false, decodeString(26, 30, 5348));
        public final static Property Status = new Property(3, int.class, decodeString(30, 36, 7769), false, decodeString(36, 42, 1425));
        public final static Property Audience = new Property(4, int.class, decodeString(42, 50, 876), false, decodeString(50, 58, 6850));
        public final static Property Name = new Property(5, String.class, decodeString(58, 62, 1920), false, decodeString(62, 66, 6703));
        public final static Property Version = new Property(6, String.class, decodeString(66, 73, 7602), false, decodeString(73, 80, 5889));
        public final static Property SdkVersion = new Property(7, String.class, decodeString(80, 90, 3706), false, decodeString(90, 101, 6763));
        public final static Property Provider = new Property(8, String.class, decodeString(101, 109, 3674), false, decodeString(109, 117, 1378));
        public final static Property Description = new Property(9, String.class, decodeString(117, 128, 4064), false, decodeString(128, 139, 12244));
        public final static Property Implementation = new Property(10, String.class, decodeString(139, 153, 8177), false, decodeString(153, 167, 2518));
        public final static Property Timestamp = new Property(11, long.class, decodeString(167, 176, 1406), false, decodeString(176, 185, 4906));
        public final static Property Permissions = new Property(12, String.class, decodeString(185, 196, 481), false, decodeString(196, 207, 7534));

        /**
         * Uses the same XOR decoding as the outer decodeString, but over
         * Properties.encodedStrings. It runs during the static initialization of each Property
         * above, so that array must stay declared first.
         */
        private static String decodeString(int start, int end, int key) {
            char[] charArray = new char[end - start];
            for(int i = 0; i < end - start; i++) {
                charArray[i] = (char) (encodedStrings[start + i] ^ key);
            }
            return new String(charArray);
        }
    }

    /** Converter for the permissions field. */
    private final Plugin.PermissionsConverter permissionsConverter = new Plugin.PermissionsConverter();


    /**
     * Leaves the DAO without a session; the two-argument form attaches it to daoSession.
     */
    public PluginDao(DaoConfig config) {
        super(config);
    }
    
    public PluginDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean withClause) {
        // When withClause is true, the optional slice 6–20 is placed between the statement head
        // (20–33) and its column definitions (33–343); when false, the head and the definitions
        // are joined directly.
        String clause = withClause? decodeString(6, 20, -1655) : "";
        db.execSQL(decodeString(20, 33, -4745) + clause + decodeString(33, 343, -14241));
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean withClause) {
        // Follows the same pattern for the drop statement: head 343–354, the middle 354–364 only
        // when withClause is true, then tail 364–372. It runs at once on db, so any SQL error
        // comes out of execSQL.
        String sql = decodeString(343, 354, 1959) + (withClause ? decodeString(354, 364, 16112) : "") + decodeString(364, 372, 3457);
        db.execSQL(sql);
    }

    /**
     * Writes entity into a reusable insert or update statement at index = property ordinal + 1.
     * Cleared slots stay NULL, so skipping a null field stores SQL NULL; primitive fields are
     * always bound.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Plugin entity) {
        // Clears the previous entity's values; without this, a null field here would keep the
        // earlier row's value in its slot.
        stmt.clearBindings();
 
        // A null id leaves slot 1 unbound; after an insert, updateKeyAfterInsert copies the row id
        // SQLite reports back into the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String pluginId = entity.getPluginId();
        if (pluginId != null) {
            stmt.bindString(2, pluginId);
        }
        stmt.bindLong(3, entity.getType());
        stmt.bindLong(4, entity.getStatus());
        stmt.bindLong(5, entity.getAudience());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }
 
        String version = entity.getVersion();
        if (version != null) {
            stmt.bindString(7, version);
        }
 
        String sdkVersion = entity.getSdkVersion();
        if (sdkVersion != null) {
            stmt.bindString(8, sdkVersion);
        }
 
        String provider = entity.getProvider();
        if (provider != null) {
            stmt.bindString(9, provider);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(10, description);
        }
 
        String implementation = entity.getImplementation();
        if (implementation != null) {
            stmt.bindString(11, implementation);
        }
        stmt.bindLong(12, entity.getTimestamp());
 
        // The converter collapses the list into one string. A null list leaves slot 13 NULL, and
        // readEntity maps that back to a null list without calling the converter.
        List<String> permissions = entity.getPermissions();
        if (permissions != null) {
            stmt.bindString(13, permissionsConverter.convertToDatabaseValue(permissions));
        }
    }

    /**
     * Binds the same values as the SQLiteStatement overload, but for greenDAO's Database wrapper;
     * both copies must bind the columns in the same order.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Plugin entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String pluginId = entity.getPluginId();
        if (pluginId != null) {
            stmt.bindString(2, pluginId);
        }
        stmt.bindLong(3, entity.getType());
        stmt.bindLong(4, entity.getStatus());
        stmt.bindLong(5, entity.getAudience());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }
 
        String version = entity.getVersion();
        if (version != null) {
            stmt.bindString(7, version);
        }
 
        String sdkVersion = entity.getSdkVersion();
        if (sdkVersion != null) {
            stmt.bindString(8, sdkVersion);
        }
 
        String provider = entity.getProvider();
        if (provider != null) {
            stmt.bindString(9, provider);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(10, description);
        }
 
        String implementation = entity.getImplementation();
        if (implementation != null) {
            stmt.bindString(11, implementation);
        }
        stmt.bindLong(12, entity.getTimestamp());
 
        List<String> permissions = entity.getPermissions();
        if (permissions != null) {
            stmt.bindString(13, permissionsConverter.convertToDatabaseValue(permissions));
        }
    }

    /**
     * Accepts a null entity and returns null instead of throwing.
     */
    @Override
    public Long getKey(Plugin entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Dereferences entity directly, so a null argument throws NullPointerException; true means the
     * entity already carries an id.
     */
    @Override
    public boolean hasKey(Plugin entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true lets AbstractDao update existing Plugin rows in place.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /**
     * Builds a new Plugin from columns offset to offset+12; offset is nonzero when this entity's
     * columns follow others in a joined cursor. Nullable columns become null through isNull, and
     * column offset+12 is turned back into a list by the converter.
     */
    @Override
    public Plugin readEntity(Cursor cursor, int offset) {
        Plugin entity = new Plugin( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // pluginId
            cursor.getInt(offset + 2), // type
            cursor.getInt(offset + 3), // status
            cursor.getInt(offset + 4), // audience
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // name
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // version
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // sdkVersion
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // provider
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // description
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // implementation
            cursor.getLong(offset + 11), // timestamp
            cursor.isNull(offset + 12) ? null : permissionsConverter.convertToEntityProperty(cursor.getString(offset + 12)) // permissions
        );
        return entity;
    }
     
    /**
     * Overwrites every field of an existing entity using the same column layout as the
     * constructing form, so the two methods must stay in step.
     */
    @Override
    public void readEntity(Cursor cursor, Plugin entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPluginId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.getInt(offset + 2));
        entity.setStatus(cursor.getInt(offset + 3));
        entity.setAudience(cursor.getInt(offset + 4));
        entity.setName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setVersion(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSdkVersion(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setProvider(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setDescription(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setImplementation(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setTimestamp(cursor.getLong(offset + 11));
        entity.setPermissions(cursor.isNull(offset + 12) ? null : permissionsConverter.convertToEntityProperty(cursor.getString(offset + 12)));
     }
    
    /**
     * Copies the row id returned by the insert into the entity and returns it as the key.
     */
    @Override
    protected final Long updateKeyAfterInsert(Plugin entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * The key is column offset+0, matching Id's ordinal 0.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }
    
}
