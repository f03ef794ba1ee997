/*
 * Sets up the greenDAO schema for fifteen entity DAOs. It creates or drops every table in one
 * pass, registers each DAO class so sessions can build DAOs from shared configurations, and
 * supplies open helpers that create the tables on first open. The schema version, passed both to
 * the framework and to the helpers, decides when an existing database is upgraded; the development
 * helper handles upgrades by dropping and recreating everything. Typical use is an open helper
 * giving a writable Database, a DaoMaster built on it, then newSession for data access.
 */
package com.torrorio.httpcanary.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torrorio.httpcanary.FormatUtils;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/** Master of DAO (schema version 11): knows all DAOs. */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * The open helper stores this version in the database file. Opening a file that holds an older
     * version calls onUpgrade, so raising this number makes DevOpenHelper wipe and recreate every
     * table.
     */
    public static final int SCHEMA_VERSION = 11;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // Each DAO issues its own statement. This list, the one in dropAllTables and the
        // registrations in the constructor name the same fifteen DAOs; a DAO left out of one of
        // them would have no table or no configuration.
        CaptureSessionDao.createTable(db, ifNotExists);
        TransportCaptureRecordDao.createTable(db, ifNotExists);
        FilterLabelDao.createTable(db, ifNotExists);
        SSLClientCertificateDao.createTable(db, ifNotExists);
        FavoriteDao.createTable(db, ifNotExists);
        HttpStaticInjectorDao.createTable(db, ifNotExists);
        SSLHostMappingDao.createTable(db, ifNotExists);
        RegularDao.createTable(db, ifNotExists);
        SSLServerCertificateDao.createTable(db, ifNotExists);
        PluginDao.createTable(db, ifNotExists);
        SearchHistoryDao.createTable(db, ifNotExists);
        RemarkDao.createTable(db, ifNotExists);
        HttpCaptureRecordDao.createTable(db, ifNotExists);
        WebSocketCaptureRecordDao.createTable(db, ifNotExists);
        SSLCertificateDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        // Runs in the same order as createAllTables. Nothing here catches exceptions, so a failing
        // statement stops the remaining drops.
        CaptureSessionDao.dropTable(db, ifExists);
        TransportCaptureRecordDao.dropTable(db, ifExists);
        FilterLabelDao.dropTable(db, ifExists);
        SSLClientCertificateDao.dropTable(db, ifExists);
        FavoriteDao.dropTable(db, ifExists);
        HttpStaticInjectorDao.dropTable(db, ifExists);
        SSLHostMappingDao.dropTable(db, ifExists);
        RegularDao.dropTable(db, ifExists);
        SSLServerCertificateDao.dropTable(db, ifExists);
        PluginDao.dropTable(db, ifExists);
        SearchHistoryDao.dropTable(db, ifExists);
        RemarkDao.dropTable(db, ifExists);
        HttpCaptureRecordDao.dropTable(db, ifExists);
        WebSocketCaptureRecordDao.dropTable(db, ifExists);
        SSLCertificateDao.dropTable(db, ifExists);
    }
    
    /**
     * Passes SCHEMA_VERSION to the framework helper, so every subclass opens the database at the
     * version this master expects.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {

        /**
         * Two log messages are decoded from this array, from indices 0 to 11 and 12 to 63.
         */
        private static short[] encodedChars = {28239, 28214, 28224, 28238, 28258, 28228, 28227, 28208, 28246, 28242, 28243, 28219, 31828, 31834, 31803, 31776, 31771, 31834, 31791, 31790, 31770, 31760, 31796, 31820, 31829, 31820, 31769, 31820, 31835, 31795, 31757, 31765, 31765, 31795, 31824, 31826, 31829, 31791, 31749, 31752, 31834, 31795, 31820, 31769, 31816, 31749, 31796, 31827, 31831, 31765, 31745, 31755, 31831, 31765, 31753, 31820, 31820, 31762, 31770, 31828, 31760, 31778, 31838, 31838};
        private static String decodeString(int start, int length, int key) {
            char[] res = new char[length - start];
            for (int i = 0; i < length - start; i++) {
                res[i] = (char)(encodedChars[start + i] ^ key);
            }
            return new String(res);
        }
    
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // Logs two messages, then creates the tables with ifNotExists false, since onCreate
            // runs only for a database that has no schema yet.
            FormatUtils.log(decodeString(0, 12, 28166));
            FormatUtils.log(decodeString(12, 64, 31843));
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade. */
    public static class DevOpenHelper extends OpenHelper {

        /**
         * Holds the text fragments decoded in onUpgrade.
         */
        private static short[] encodedChars = {-28602, -28609, -28599, -28601, -28565, -28595, -28598, -28615, -28577, -28581, -28582, -28622, -29438, -29401, -29392, -29403, -29386, -29389, -29378, -29383, -29392, -29321, -29404, -29388, -29377, -29390, -29382, -29386, -29321, -29391, -29403, -29384, -29382, -29321, -29407, -29390, -29403, -29404, -29378, -29384, -29383, -29321, -26635, -26719, -26694, -26635, -27780, -27842, -27867, -27780, -27848, -27858, -27853, -27860, -27860, -27851, -27854, -27845, -27780, -27843, -27856, -27856, -27780, -27864, -27843, -27842, -27856, -27847, -27857};
        private static String decodeString(int start, int length, int key) {
            char[] res = new char[length - start];
            for (int i = 0; i < length - start; i++) {
                res[i] = (char)(encodedChars[start + i] ^ key);
            }
            return new String(res);
        }
    
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            FormatUtils.log(decodeString(0, 12, -28657));
            new StringBuilder().append(decodeString(12, 42, -29353)).append(oldVersion).append(decodeString(42, 46, -26667))
                    .append(newVersion).append(decodeString(46, 69, -27812));
            // Drops every table, losing all stored rows, then rebuilds the current schema through
            // the inherited onCreate. For example, an upgrade from version 10 to 11 keeps no
            // captured data.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
    
    /**
     * Wraps the Android database in greenDAO's StandardDatabase and delegates to the Database
     * constructor.
     */
    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        // Each registration builds one configuration per DAO class and keeps it in daoConfigMap,
        // which every session created below receives.
        super(db, SCHEMA_VERSION);
        registerDaoClass(CaptureSessionDao.class);
        registerDaoClass(TransportCaptureRecordDao.class);
        registerDaoClass(FilterLabelDao.class);
        registerDaoClass(SSLClientCertificateDao.class);
        registerDaoClass(FavoriteDao.class);
        registerDaoClass(HttpStaticInjectorDao.class);
        registerDaoClass(SSLHostMappingDao.class);
        registerDaoClass(RegularDao.class);
        registerDaoClass(SSLServerCertificateDao.class);
        registerDaoClass(PluginDao.class);
        registerDaoClass(SearchHistoryDao.class);
        registerDaoClass(RemarkDao.class);
        registerDaoClass(HttpCaptureRecordDao.class);
        registerDaoClass(WebSocketCaptureRecordDao.class);
        registerDaoClass(SSLCertificateDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // Uses the Session identity scope: within one session, loading the same key returns the
        // cached entity object instead of a new one.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        // Lets the caller pick the scope, for example IdentityScopeType.None to skip caching.
        return new DaoSession(db, type, daoConfigMap);
    }
    
    public static DaoSession newDevSession(Context context, String name) {
        // Opening the writable database runs onCreate or onUpgrade as needed. With DevOpenHelper,
        // a version change therefore erases existing data before the session is returned.
        DatabaseOpenHelper masterHelper = new DevOpenHelper(context, name);
        Database db = masterHelper.getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }

}
