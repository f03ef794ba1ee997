/*
 * Upgrades the app's greenDAO SQLite schema step by step, creating new tables and carrying rows
 * from older layouts into current entity tables. onUpgrade runs every step whose threshold is at
 * or above the stored version, in ascending order, so a database several versions behind replays
 * each migration in sequence. Each copy step reads rows through a raw query and skips rows that
 * lack required values. It builds entity objects, closes the cursor, then bulk-inserts them with
 * the matching DAO. Query text and column names come from decodeString, which rebuilds them from
 * slices of one shared short array.
 */
package com.torrorio.httpcanary.db;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.github.valrelia.netbare.http.HttpProtocol;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.model.HttpFilterOptions;
import com.torrorio.httpcanary.model.ServerFilterOptions;
import com.torrorio.httpcanary.ui.action.RewriteKeyValue;
import com.torrorio.common.util.CollectionUtils;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends the generated DaoMaster helper, so greenDAO's open helper calls onUpgrade whenever the
 * stored schema version is lower than the current one.
 */
public class AppOpenHelper extends DaoMaster.OpenHelper {

    /**
     * SQLite's long-standing default cap on how many host parameters a single statement may bind.
     */
    public static final int SQLITE_MAX_VARIABLE_NUMBER = 999;

    /**
     * Shared source for every decoded string. Each call site reads its own contiguous slice with
     * its own key, and the slices used below run back to back from 0 up to 531, so adding or
     * removing entries would shift every later range.
     */
    private static short[] encryptedChars = {-27984, -27994, -27985, -27994, -28000, -27977, -27965, -27959, -27965, -27995, -27983,
            -27988, -27986, -27965, -27986, -27988, -27993, -27944, -29928, -29929, -29925, -29933, -27474, -27485,
            -27478, -27457, -32588, -32589, -32602, -32589, -32590, -32588, -18384, -18383, -18393, -18377, -18394,
            -18371, -18396, -18400, -18371, -18373, -18374, -29438, -29420, -29431, -29418, -29338, -29422, -29433,
            -29436, -29430, -29437, -29338, -29425, -29440, -29338, -29437, -29410, -29425, -29419, -29422, -29419,
            -29338, -29429, -29431, -29438, -29315, -30274, -30296, -30303, -30296, -30290, -30279, -30259, -30265,
            -30259, -30293, -30273, -30302, -30304, -30259, -30299, -30279, -30279, -30275, -30286, -30274, -30279,
            -30292, -30279, -30300, -30290, -30286, -30300, -30301, -30297, -30296, -30290, -30279, -30286, -30273,
            -30280, -30303, -30296, -30250, -28318, -28307, -28319, -28311, -26876, -26860, -26849, -26862, -26854,
            -26858, -25005, -25004, -25023, -25004, -25003, -25005, -24993, -25012, -25015, -25010, -25019, -27648,
            -27625, -27645, -27635, -27632, -27619, -27626, -27637, -27635, -27628, -27621, -27618, -27625, -26195,
            -26182, -26196, -26208, -26179, -26192, -26181, -26202, -26208, -26183, -26186, -26189, -26182, -26906,
            -26910, -26894, -26907, -26898, -26904, -26905, -26890, -26907, -26890, -26886, -26894, -26909, -26894,
            -26907, -26908, -26552, -26529, -26549, -26555, -26542, -26529, -26533, -26530, -26529, -26552, -26551,
            -30309, -30324, -30310, -30314, -30335, -30324, -30328, -30323, -30324, -30309, -30310, -29021, -29003,
            -29016, -29001, -28985, -29005, -29018, -29019, -29013, -29022, -28985, -29010, -29023, -28985, -29022,
            -28993, -29010, -29004, -29005, -29004, -28985, -29009, -29005, -29005, -29001, -29000, -29004, -29005,
            -29018, -29005, -29010, -29020, -29000, -29010, -29015, -29011, -29022, -29020, -29005, -29000, -29003,
            -29006, -29013, -29022, -28964, -17003, -17021, -17014, -17021, -17019, -17006, -16922, -16916, -16922,
            -17024, -17004, -17015, -17013, -16922, -17010, -17006, -17006, -17002, -16999, -17003, -17006, -17017,
            -17006, -17009, -17019, -16999, -17009, -17016, -17012, -17021, -17019, -17006, -17015, -17004, -16899,
            -27658, -27655, -27659, -27651, -27810, -27826, -27835, -27832, -27840, -27828, -27128, -27106, -27128,
            -27128, -27118, -27116, -27115, -27132, -27118, -27105, -29696, -29689, -29678, -29689, -29690, -29696,
            -29684, -29665, -29670, -29667, -29674, -26806, -26787, -26807, -26809, -26790, -26793, -26788, -26815,
            -26809, -26786, -26799, -26796, -26787, -29084, -29069, -29083, -29079, -29068, -29063, -29070, -29073,
            -29079, -29072, -29057, -29062, -29069, -18316, -18320, -18336, -18313, -18308, -18310, -18315, -18332,
            -18313, -18332, -18328, -18336, -18319, -18336, -18313, -18314, -25891, -25910, -25890, -25904, -25913,
            -25910, -25906, -25909, -25910, -25891, -25892, -26612, -26597, -26611, -26623, -26602, -26597, -26593,
            -26598, -26597, -26612, -26611, -26467, -26485, -26494, -26485, -26483, -26470, -26386, -26396, -26386,
            -26488, -26468, -26495, -26493, -26386, -26488, -26481, -26472, -26495, -26468, -26489, -26470, -26485,
            -26379, -28412, -28398, -28412, -28412, -28386, -28392, -28391, -28408, -28386, -28397, -24724, -24719,
            -24715, -24707, -24725, -24724, -24711, -24715, -24728, -26992, -27002, -26993, -27002, -27008, -26985,
            -26909, -26903, -26909, -27003, -26991, -26996, -26994, -26909, -26997, -26985, -26985, -26989, -26980,
            -27008, -27006, -26989, -26985, -26986, -26991, -27002, -26980, -26991, -27002, -27008, -26996, -26991,
            -27001, -26888, -17069, -17071, -17076, -17065, -17076, -17088, -17076, -17073, -28774, -28788, -28795,
            -28788, -28790, -28771, -28695, -28701, -28695, -28785, -28773, -28794, -28796, -28695, -28774, -28788,
            -28792, -28773, -28790, -28799, -28778, -28795, -28792, -28789, -28788, -28795, -28686, -24625, -24640,
            -24628, -24636, -30686, -30657, -30661, -30669, -30683, -30686, -30665, -30661, -30682, -25318, -25339,
            -25343, -25316, -25318, -25317, -25338, -27397, -27411, -27408, -27409, -27489, -27413, -27394, -27395,
            -27405, -27398, -27489, -27402, -27399, -27489, -27398, -27417, -27402, -27412, -27413, -27412, -27489,
            -27412, -27398, -27394, -27411, -27396, -27401, -27424, -27405, -27394, -27395, -27398, -27405, -27516};

    /**
     * Rebuilds the string held in encryptedChars[start, end) by XOR-ing each entry with key. start
     * is inclusive and end is exclusive.
     */
    private static String decodeString(int start, int end, int key) {
        // The result length is end - start: the call with 18 and 22 yields 4 chars from indices 18
        // to 21, and equal bounds yield an empty string. A start greater than end makes the array
        // size negative and throws.
        char[] decodedChars = new char[end - start];
        for (int i = 0; i < ((end - start)); i++) {
            // The short is sign-extended to int before the XOR, and the char cast keeps only the
            // low 16 bits. XOR with the same key undoes itself, so one key both encodes and
            // decodes a slice.
            decodedChars[i] = (char) (encryptedChars[start + i] ^ key);
        }
        return new String(decodedChars);
    }

    /**
     * name is passed straight to the generated helper as the database name. No extra state is kept
     * here.
     */
    public AppOpenHelper(final Context context, final String name) {
        super(context, name);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onUpgrade(final Database db, final int oldVersion, final int newVersion) {
        // The generated helper's upgrade logic runs first, before any of the version steps below.
        super.onUpgrade(db, oldVersion, newVersion);
        // The thresholds are cumulative, not exclusive. For example, oldVersion 7 skips the blocks
        // for 2 to 6 and runs the blocks for 7, 8, 9 and 10 in that order, so later steps may rely
        // on tables created by earlier ones.
        if (oldVersion <= 2) {
            // Passing true makes greenDAO emit CREATE TABLE IF NOT EXISTS, so the step does not
            // fail if the table is already there.
            CaptureSessionDao.createTable(db, true);
        }
        if (oldVersion <= 3) {
            PluginDao.createTable(db, true);
            // The query result must contain every column looked up in the loop, because
            // getColumnIndex returns -1 for a missing column and reading index -1 throws.
            Cursor cursor = db.rawQuery(decodeString(0, 18, -27933), null);
            List<Plugin> plugins = new ArrayList<>();
            // On an empty result, isAfterLast is already true after moveToFirst, so the loop body
            // never runs and nothing is inserted.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String className = cursor.getString(cursor.getColumnIndex(decodeString(18, 22, -29866)));
                // Every skip branch has to advance the cursor before continue. Otherwise the loop
                // would re-read the same row forever.
                if (TextUtils.isEmpty(className)) {
                    cursor.moveToNext();
                    continue;
                }
                int enabled = cursor.getInt(cursor.getColumnIndex(decodeString(22, 26, -27398)));
                // Only rows whose enabled value is exactly 1 are migrated, and a row with 0 is
                // dropped.
                if (enabled != 1) {
                    cursor.moveToNext();
                    continue;
                }
                int status = cursor.getInt(cursor.getColumnIndex(decodeString(26, 32, -32537)));
                // Only status 0 or 1 is carried over. A row with status 2, for instance, is
                // skipped entirely.
                if (status != 0 && status != 1) {
                    cursor.moveToNext();
                    continue;
                }
                String configuration = cursor.getString(cursor.getColumnIndex(decodeString(32, 43, -18316)));
                if (TextUtils.isEmpty(configuration)) {
                    cursor.moveToNext();
                    continue;
                }
                // Built from the class name and configuration, both checked non-empty above. The
                // status is copied onto the new object afterwards.
                Plugin plugin = Plugin.createStaticInjectorPlugin(className, configuration);
                plugin.setStatus(status);
                plugins.add(plugin);
                cursor.moveToNext();
            }
            // The cursor is closed before the inserts so the read is finished before the write
            // transaction starts.
            cursor.close();
            // insertInTx writes the whole list in one transaction. The empty check skips the DAO
            // call when no row qualified.
            if (!CollectionUtils.isEmpty(plugins)) {
                new PluginDao(new DaoConfig(db, PluginDao.class)).insertInTx(plugins);
            }
            // Runs only after the qualifying rows have been copied into the plugin table.
            db.execSQL(decodeString(43, 68, -29370));
        }
        if (oldVersion <= 4) {
            // Creates three certificate tables with IF NOT EXISTS. No rows are migrated into them.
            SSLCertificateDao.createTable(db, true);
            SSLClientCertificateDao.createTable(db, true);
            SSLServerCertificateDao.createTable(db, true);
        }
        if (oldVersion <= 5) {
            HttpStaticInjectorDao.createTable(db, true);
            Cursor cursor = db.rawQuery(decodeString(68, 106, -30227), null);
            List<HttpStaticInjector> injectors = new ArrayList<>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String name = cursor.getString(cursor.getColumnIndex(decodeString(106, 110, -28372)));
                if (TextUtils.isEmpty(name)) {
                    cursor.moveToNext();
                    continue;
                }
                String schema = cursor.getString(cursor.getColumnIndex(decodeString(110, 116, -26793)));
                if (TextUtils.isEmpty(schema)) {
                    cursor.moveToNext();
                    continue;
                }
                // Unlike name and schema, these values are not checked and may be null. They are
                // stored as read.
                String code = cursor.getString(cursor.getColumnIndex(decodeString(116, 127, -25088)));
                String reqBody = cursor.getString(cursor.getColumnIndex(decodeString(127, 140, -27566)));
                String resBody = cursor.getString(cursor.getColumnIndex(decodeString(140, 153, -26113)));
                String queryParameters = cursor.getString(cursor.getColumnIndex(decodeString(153, 169, -26953)));
                String reqHeaders = cursor.getString(cursor.getColumnIndex(decodeString(169, 180, -26598)));
                String resHeaders = cursor.getString(cursor.getColumnIndex(decodeString(180, 191, -30263)));
                HttpStaticInjector injector = new HttpStaticInjector();
                injector.setName(name);
                injector.setSchema(schema);
                injector.setStatusLine(code);
                // A null column stays null. Otherwise the JSON is parsed into
                // List<RewriteKeyValue>, and the anonymous TypeToken keeps the element type that a
                // plain List.class would lose.
                injector.setQueryParameters(queryParameters == null ? null :
                        App.getLogger().fromJson(queryParameters,
                                new com.google.gson.reflect.TypeToken<List<RewriteKeyValue>>() {}.getType()));
                injector.setReqHeaders(reqHeaders == null ? null :
                        App.getLogger().fromJson(reqHeaders,
                                new com.google.gson.reflect.TypeToken<List<RewriteKeyValue>>() {}.getType()));
                injector.setResHeaders(resHeaders == null ? null :
                        App.getLogger().fromJson(resHeaders,
                                new com.google.gson.reflect.TypeToken<List<RewriteKeyValue>>() {}.getType()));
                // Body values are stored as file references exactly as read, with no parsing.
                injector.setReqBodyFile(reqBody);
                injector.setResBodyFile(resBody);
                injectors.add(injector);
                cursor.moveToNext();
            }
            cursor.close();
            if (!CollectionUtils.isEmpty(injectors)) {
                new HttpStaticInjectorDao(new DaoConfig(db, HttpStaticInjectorDao.class)).insertInTx(injectors);
            }
            // Executed only after the injector rows have been inserted.
            db.execSQL(decodeString(191, 236, -28953));
        }
        if (oldVersion <= 6) {
            // Re-reads injector rows, this time with a session id, to rebuild the injector table
            // in its newer layout.
            Cursor cursor = db.rawQuery(decodeString(236, 271, -16954), null);
            List<HttpStaticInjector> injectors = new ArrayList<>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String name = cursor.getString(cursor.getColumnIndex(decodeString(271, 275, -27720)));
                if (TextUtils.isEmpty(name)) {
                    cursor.moveToNext();
                    continue;
                }
                String schema = cursor.getString(cursor.getColumnIndex(decodeString(275, 281, -27891)));
                if (TextUtils.isEmpty(schema)) {
                    cursor.moveToNext();
                    continue;
                }
                // The session id is optional here. Only name and schema cause a row to be skipped
                // when empty.
                String sessionId = cursor.getString(cursor.getColumnIndex(decodeString(281, 291, -27045)));
                String code = cursor.getString(cursor.getColumnIndex(decodeString(291, 302, -29613)));
                String reqBody = cursor.getString(cursor.getColumnIndex(decodeString(302, 315, -26856)));
                String resBody = cursor.getString(cursor.getColumnIndex(decodeString(315, 328, -29130)));
                String queryParameters = cursor.getString(cursor.getColumnIndex(decodeString(328, 344, -18395)));
                String reqHeaders = cursor.getString(cursor.getColumnIndex(decodeString(344, 355, -25969)));
                String resHeaders = cursor.getString(cursor.getColumnIndex(decodeString(355, 366, -26530)));
                HttpStaticInjector injector = new HttpStaticInjector();
                injector.setSessionId(sessionId);
                injector.setName(name);
                injector.setSchema(schema);
                injector.setStatusLine(code);
                injector.setQueryParameters(queryParameters == null ? null :
                        App.getLogger().fromJson(queryParameters,
                                new com.google.gson.reflect.TypeToken<List<RewriteKeyValue>>() {}.getType()));
                injector.setReqHeaders(reqHeaders == null ? null :
                        App.getLogger().fromJson(reqHeaders,
                                new com.google.gson.reflect.TypeToken<List<RewriteKeyValue>>() {}.getType()));
                injector.setResHeaders(resHeaders == null ? null :
                        App.getLogger().fromJson(resHeaders,
                                new com.google.gson.reflect.TypeToken<List<RewriteKeyValue>>() {}.getType()));
                injector.setReqBodyFile(reqBody);
                injector.setResBodyFile(resBody);
                injectors.add(injector);
                cursor.moveToNext();
            }
            cursor.close();
            // All rows are collected in memory and the cursor closed before the drop, then written
            // into the freshly created table. Reversing this order would read from a table that no
            // longer exists.
            HttpStaticInjectorDao.dropTable(db, true);
            HttpStaticInjectorDao.createTable(db, true);
            if (!CollectionUtils.isEmpty(injectors)) {
                new HttpStaticInjectorDao(new DaoConfig(db, HttpStaticInjectorDao.class)).insertInTx(injectors);
            }
            // A new table for this version. Nothing is copied into it.
            RegularDao.createTable(db, true);
        }
        if (oldVersion <= 7) {
            Cursor cursor = db.rawQuery(decodeString(366, 389, -26418), null);
            List<Favorite> favorites = new ArrayList<>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Rows without a url are skipped. The favorited time is read as a long and is not
                // validated.
                String url = cursor.getString(cursor.getColumnIndex(decodeString(389, 399, -28329)));
                if (TextUtils.isEmpty(url)) {
                    cursor.moveToNext();
                    continue;
                }
                long favoritedTime = cursor.getLong(cursor.getColumnIndex(decodeString(399, 408, -24776)));
                // Only the url and time come from the row. The middle argument is 0 for every
                // migrated favorite.
                Favorite favorite = new Favorite(url, 0, favoritedTime);
                favorites.add(favorite);
                cursor.moveToNext();
            }
            cursor.close();
            // Same read-then-drop-then-reinsert order as the injector step, so the collected
            // favorites land in the recreated table.
            FavoriteDao.dropTable(db, true);
            FavoriteDao.createTable(db, true);
            if (!CollectionUtils.isEmpty(favorites)) {
                new FavoriteDao(new DaoConfig(db, FavoriteDao.class)).insertInTx(favorites);
            }
            // Three tables new in this version, created empty.
            WebSocketCaptureRecordDao.createTable(db, true);
            TransportCaptureRecordDao.createTable(db, true);
            RemarkDao.createTable(db, true);
        }
        if (oldVersion <= 8) {
            SSLHostMappingDao.createTable(db, true);
        }
        if (oldVersion <= 9) {
            // Rebuilds the HTTP capture table. Most columns are found through the current DAO
            // property names, so the old rows must use those same column names.
            final Cursor cursor = db.rawQuery(decodeString(408, 442, -26941), null);
            final List<HttpCaptureRecord> records = new ArrayList<>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // A record without a session id is dropped. All other fields are copied even when
                // null or zero.
                String sessionId = cursor.getString(cursor.getColumnIndex(HttpCaptureRecordDao.Properties.SessionId.columnName));
                if (TextUtils.isEmpty(sessionId)) {
                    cursor.moveToNext();
                    continue;
                }
                HttpCaptureRecord record = new HttpCaptureRecord();
                record.setSessionId(sessionId);
                record.setStatus(cursor.getInt(cursor.getColumnIndex(HttpCaptureRecordDao.Properties.Status.columnName)));
                record.setApp(cursor.getString(cursor.getColumnIndex(HttpCaptureRecordDao.Properties.App.columnName)));
                record.setUrl(cursor.getString(cursor.getColumnIndex(HttpCaptureRecordDao.Properties.Url.columnName)));
                record.setHost(cursor.getString(cursor.getColumnIndex(HttpCaptureRecordDao.Properties.Host.columnName)));
                record.setRemoteIp(cursor.getString(cursor.getColumnIndex(HttpCaptureRecordDao.Properties.RemoteIp.columnName)));
                record.setRemotePort(cursor.getInt(cursor.getColumnIndex(HttpCaptureRecordDao.Properties.RemotePort.columnName)));
                record.setTime(cursor.getLong(cursor.getColumnIndex(HttpCaptureRecordDao.Properties.Time.columnName)));
                record.setDuration(cursor.getLong(cursor.getColumnIndex(HttpCaptureRecordDao.Properties.Duration.columnName)));
                record.setCode(cursor.getInt(cursor.getColumnIndex(HttpCaptureRecordDao.Properties.Code.columnName)));
                record.setMessage(cursor.getString(cursor.getColumnIndex(HttpCaptureRecordDao.Properties.Message.columnName)));
                // Only a stored value of 1 becomes true, and any other number becomes false.
                record.setInjected(cursor.getShort(cursor.getColumnIndex(HttpCaptureRecordDao.Properties.Injected.columnName)) == 1);
                // The entity's own converters turn the stored strings back into header and method
                // values, matching how the DAO reads them.
                record.setReqHeaders(new HttpCaptureRecord.HttpHeaderConverter().convertToEntityProperty(
                        cursor.getString(cursor.getColumnIndex(HttpCaptureRecordDao.Properties.ReqHeaders.columnName))));
                record.setResHeaders(new HttpCaptureRecord.HttpHeaderConverter().convertToEntityProperty(
                        cursor.getString(cursor.getColumnIndex(HttpCaptureRecordDao.Properties.ResHeaders.columnName))));
                record.setMethod(new HttpCaptureRecord.HttpMethodConverter().convertToEntityProperty(
                        cursor.getString(cursor.getColumnIndex(HttpCaptureRecordDao.Properties.Method.columnName))));
                // The old row has a single protocol column, read by a decoded name. The same value
                // is set as both request and response protocol.
                HttpProtocol protocol = new HttpCaptureRecord.HttpProtocolConverter().convertToEntityProperty(
                        cursor.getString(cursor.getColumnIndex(decodeString(442, 450, -17149))));
                record.setReqProtocol(protocol);
                record.setResProtocol(protocol);
                record.setReqBodyOffset(cursor.getInt(cursor.getColumnIndex(HttpCaptureRecordDao.Properties.ReqBodyOffset.columnName)));
                record.setResBodyOffset(cursor.getInt(cursor.getColumnIndex(HttpCaptureRecordDao.Properties.ResBodyOffset.columnName)));
                record.setReqFilePath(cursor.getString(cursor.getColumnIndex(HttpCaptureRecordDao.Properties.ReqFilePath.columnName)));
                record.setResFilePath(cursor.getString(cursor.getColumnIndex(HttpCaptureRecordDao.Properties.ResFilePath.columnName)));
                records.add(record);
                cursor.moveToNext();
            }
            cursor.close();
            // The new table is created only after every record is held in memory, and the records
            // are then inserted in one transaction.
            HttpCaptureRecordDao.dropTable(db, true);
            HttpCaptureRecordDao.createTable(db, true);
            if (!CollectionUtils.isEmpty(records)) {
                new HttpCaptureRecordDao(new DaoConfig(db, HttpCaptureRecordDao.class)).insertInTx(records);
            }
        }
        if (oldVersion <= 10) {
            // Created empty. Nothing is copied into it.
            SearchHistoryDao.createTable(db, true);
            Cursor cursor = db.rawQuery(decodeString(450, 477, -28727), null);
            List<FilterLabel> labels = new ArrayList<>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String name = cursor.getString(cursor.getColumnIndex(decodeString(477, 481, -24703)));
                if (TextUtils.isEmpty(name)) {
                    cursor.moveToNext();
                    continue;
                }
                // Rows without a name are skipped. The timestamp and options are read even if they
                // are zero or null.
                long timestamp = cursor.getLong(cursor.getColumnIndex(decodeString(481, 490, -30602)));
                String options = cursor.getString(cursor.getColumnIndex(decodeString(490, 497, -25259)));
                FilterLabel label = new FilterLabel();
                label.setName(name);
                label.setTimestamp(timestamp);
                // Every migrated label gets protocol 0.
                label.setProtocol(0);
                // The same options JSON is parsed twice, into a ServerFilterOptions and into an
                // HttpFilterOptions. Each type picks up only the fields it declares.
                label.setServerFilterOptions(App.getLogger().fromJson(options, ServerFilterOptions.class));
                label.setHttpFilterOptions(App.getLogger().fromJson(options, HttpFilterOptions.class));
                labels.add(label);
                cursor.moveToNext();
            }
            cursor.close();
            // The label table is created after the source rows are read and before the insert,
            // with IF NOT EXISTS in case it already exists.
            FilterLabelDao.createTable(db, true);
            if (!CollectionUtils.isEmpty(labels)) {
                new FilterLabelDao(new DaoConfig(db, FilterLabelDao.class)).insertInTx(labels);
            }
            // Executed last, after the labels have been copied into the new table.
            db.execSQL(decodeString(497, 531, -27457));
        }
    }

}
