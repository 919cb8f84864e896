/*
 * Creates and migrates the calfbook SQLite schema with ORMLite and hands out DAOs cached per
 * entity class. A new install goes through onCreate, which builds every current table and seeds
 * one Config row. An existing install goes through onUpgrade, which applies each step past its
 * stored version in order. getCachedDao and getCachedSqlExceptionDao hold one DAO of each kind per
 * class until close empties both caches.
 */
package com.telvabex.vahs.calfbook.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class CalfBookSQLiteHelper extends OrmLiteSqliteOpenHelper {

    public static final String DATABASE_NAME = "calfbook.db";

    /**
     * onUpgrade has steps up to 13. Raising this value needs a matching "oldVersion < N" block.
     */
    private static final int DATABASE_VERSION = 13;

    /**
     * Holds one DAO per entity class, which getCachedDao fills on first request and close clears.
     */
    private Map<Class<?>, RuntimeExceptionDao<?, Long>> daoCache = new HashMap<Class<?>, RuntimeExceptionDao<?, Long>>();

    /**
     * Holds one DAO per class for the variant that throws SQLException, kept apart from the
     * runtime-exception cache.
     */
    private Map<Class<?>, Dao<?, Long>> sqlDaoCache = new HashMap<Class<?>, Dao<?, Long>>();

    public CalfBookSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            Log.i(CalfBookSQLiteHelper.class.getName(), "onCreate");
            // A fresh install builds every table from the current entity classes, so the migration
            // steps in onUpgrade never run for it.
            TableUtils.createTable(connectionSource, Config.class);
            TableUtils.createTable(connectionSource, Product.class);
            TableUtils.createTable(connectionSource, Breed.class);
            TableUtils.createTable(connectionSource, Location.class);
            TableUtils.createTable(connectionSource, Management.class);
            TableUtils.createTable(connectionSource, TagInventory.class);
            TableUtils.createTable(connectionSource, Diagnosis.class);
            TableUtils.createTable(connectionSource, Protocol.class);
            TableUtils.createTable(connectionSource, Animal.class);
            TableUtils.createTable(connectionSource, Note.class);
            TableUtils.createTable(connectionSource, AnimalSubgroup.class);
            TableUtils.createTable(connectionSource, ProtocolProduct.class);
            TableUtils.createTable(connectionSource, Event.class);
            TableUtils.createTable(connectionSource, EventProduct.class);
            TableUtils.createTable(connectionSource, History.class);
            TableUtils.createTable(connectionSource, Photo.class);
            // The screens read settings row 1 before the first sync brings it
            DaoManager.createDao(connectionSource, Config.class).create(new Config());
        } catch (SQLException e) {
            // Failures are rethrown unchecked, so opening the database fails. SQLiteOpenHelper
            // runs onCreate inside a transaction, so the partial schema is rolled back.
            Log.e(CalfBookSQLiteHelper.class.getName(), "Failed to create database", e);
            throw new RuntimeException(e);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            if (oldVersion < 2) {
                // Special case since we replace tagInventory table
                db.execSQL("ALTER TABLE tagInventory RENAME TO temp");
                TableUtils.createTable(connectionSource, TagInventory.class);
                // Every old tag is copied as dirty, not deleted and without a server id, and the
                // old table is then dropped.
                db.execSQL("INSERT INTO tagInventory(cciaTag,dirty,deleted,server_id) SELECT cciaTag,1,0,null FROM temp");
                db.execSQL("DROP TABLE temp");
            }
            if (oldVersion < 3) {
                // Add product and protocol tables
                TableUtils.createTable(connectionSource, Product.class);
                TableUtils.createTable(connectionSource, Protocol.class);
                TableUtils.createTable(connectionSource, ProtocolProduct.class);
            }

            if (oldVersion < 4) {
                // Event table
                db.execSQL("ALTER TABLE config ADD COLUMN calfGroup_id BIGINT");
                TableUtils.createTable(connectionSource, Event.class);
                TableUtils.createTable(connectionSource, EventProduct.class);
            }

            if (oldVersion < 5) {
                // Added diagnosis
                if (oldVersion >= 3) {
                    db.execSQL("ALTER TABLE protocol ADD COLUMN diagnosis_id INT");
                }
                if (oldVersion >= 4) {
                    db.execSQL("ALTER TABLE event ADD COLUMN diagnosis_id INT");
                }
            }

            if (oldVersion < 6) {
                // Added price to product
                if (oldVersion >= 3) {
                    db.execSQL("ALTER TABLE product ADD COLUMN price VARCHAR");
                }
                // Set prices to 0
                db.execSQL("UPDATE product SET price='0'");
                // eventProduct is updated without a guard, since the step for version 4 has
                // created it at the latest by this point.
                db.execSQL("UPDATE eventProduct SET price='0'");
            }

            if (oldVersion < 7) {
                // Added diagnosis table
                TableUtils.createTable(connectionSource, Diagnosis.class);
                // Added animal status
                db.execSQL("ALTER TABLE animal ADD COLUMN status VARCHAR");
                // The new status is derived from the old calfStatus column: null becomes Current,
                // and any value becomes Dead. The old column stays in the table.
                db.execSQL("UPDATE animal SET status='Current' WHERE calfStatus IS NULL");
                db.execSQL("UPDATE animal SET status='Dead' WHERE calfStatus IS NOT NULL");
            }

            if (oldVersion < 8) {
                // Only a database that already has the diagnosis table needs the ALTER, because
                // the step for version 7 creates the table with entryFlag already included.
                if (oldVersion >= 7) {
                    db.execSQL("ALTER TABLE diagnosis ADD COLUMN entryFlag SMALLINT");
                    db.execSQL("UPDATE diagnosis SET entryFlag=0");
                }
            }

            if (oldVersion < 9) {
                // Added history table
                TableUtils.createTable(connectionSource, History.class);
                // Other added fields
                if (oldVersion >= 4) {
                    db.execSQL("ALTER TABLE event ADD COLUMN temperature VARCHAR");
                    db.execSQL("ALTER TABLE event ADD COLUMN pregStage SMALLINT");
                    db.execSQL("ALTER TABLE event ADD COLUMN pregStatus VARCHAR");
                    db.execSQL("ALTER TABLE event ADD COLUMN postMortem SMALLINT");
                    db.execSQL("ALTER TABLE event ADD COLUMN castrate SMALLINT");
                    db.execSQL("ALTER TABLE event ADD COLUMN dehorn SMALLINT");
                    db.execSQL("ALTER TABLE event ADD COLUMN price VARCHAR");
                    db.execSQL("ALTER TABLE event ADD COLUMN destination_id INT");
                }
                // Added location type field
                db.execSQL("ALTER TABLE location ADD COLUMN type VARCHAR");
                db.execSQL("UPDATE location SET type='location'");
            }
            if (oldVersion < 10) {
                // Added event_id to notes table
                db.execSQL("ALTER TABLE note ADD COLUMN event_id INT");
            }

            if (oldVersion < 11) {
                // Added dangle prefix field
                db.execSQL("ALTER TABLE animal ADD COLUMN danglePrefix VARCHAR");
                // Added dangle number field
                db.execSQL("ALTER TABLE animal ADD COLUMN dangleNumber VARCHAR");
                // Added dangle suffix field
                db.execSQL("ALTER TABLE animal ADD COLUMN dangleSuffix VARCHAR");
                // Added photos table
                TableUtils.createTable(connectionSource, Photo.class);
            }

            if (oldVersion < 12) {
                // Added herd and locked flag to config
                db.execSQL("ALTER TABLE config ADD COLUMN herd_id BIGINT");
                db.execSQL("ALTER TABLE config ADD COLUMN locked SMALLINT");
            }

            if (oldVersion < 13) {
                // Added antibiotic flag
                if (oldVersion >= 3) {
                    db.execSQL("ALTER TABLE product ADD COLUMN antibiotic SMALLINT");
                }
                // This runs for every older version, including tables that were created earlier in
                // this same run.
                db.execSQL("UPDATE product SET antibiotic=0");
            }

        } catch (SQLException e) {
            Log.e(CalfBookSQLiteHelper.class.getName(), "Failed to upgrade database from V" + oldVersion + " to V" + newVersion, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Overriding with an empty body stops SQLiteOpenHelper's default downgrade failure, and leaves
     * the tables as they are.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The first call for a class fetches a DAO from getRuntimeExceptionDao and stores it, and
     * later calls return the stored one.
     */
    @SuppressWarnings("unchecked")
    public <T> RuntimeExceptionDao<T, Long> getCachedDao(Class<T> clazz) {
        RuntimeExceptionDao<T, Long> dao = (RuntimeExceptionDao<T, Long>) daoCache.get(clazz);
        if (dao == null) {
            dao = getRuntimeExceptionDao(clazz);
            daoCache.put(clazz, dao);
        }
        return dao;
    }

    /**
     * Works the same way as getCachedDao, but for the DAO that throws SQLException, held in its
     * own map.
     */
    @SuppressWarnings("unchecked")
    public <T> Dao<T, Long> getCachedSqlExceptionDao(Class<T> clazz) throws SQLException {
        Dao<T, Long> dao = (Dao<T, Long>) sqlDaoCache.get(clazz);
        if (dao == null) {
            dao = getDao(clazz);
            sqlDaoCache.put(clazz, dao);
        }
        return dao;
    }

    /**
     * The caches are emptied after closing, so the next request fetches DAOs again rather than
     * reusing ones tied to the closed connection.
     */
    @Override
    public void close() {
        super.close();
        daoCache.clear();
        sqlDaoCache.clear();
    }
}
