package com.cynelin.vivimass.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The database class Room.databaseBuilder loads for AppDatabase, written by hand in the form the
 * Room compiler generates (the build runs no annotation processor): version 1, the one table of
 * ObjectItemVIDOfflineSaveDataInDevice, and its DAO OfflineDeviceDao_Impl.
 */
public final class AppDatabase_Impl extends AppDatabase {
  private static final String IDENTITY_HASH = "e7755608c31a8874e56f3abfc6c3ec6d";

  private volatile OfflineDeviceDao _offlineDeviceDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `ObjectItemVIDOfflineSaveDataInDevice` (`tblid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uId` TEXT, `timeCreate` INTEGER NOT NULL, `TBTTId` TEXT, `idVid` TEXT, `moneyTo` TEXT, `checkSumPass` TEXT, `content` TEXT, `codePay` TEXT, `money` INTEGER NOT NULL, `moneyValueOnlineCard` INTEGER NOT NULL, `moneyValueOfflineCard` INTEGER NOT NULL, `fee` INTEGER NOT NULL, `offsetSaveCard` INTEGER NOT NULL, `cmdSaveInCard` TEXT, `checkSum` TEXT, `kieuChuyenTien` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `ObjectItemVIDOfflineSaveDataInDevice`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsObjectItemVIDOfflineSaveDataInDevice = new HashMap<String, TableInfo.Column>(17);
        _columnsObjectItemVIDOfflineSaveDataInDevice.put("tblid", new TableInfo.Column("tblid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsObjectItemVIDOfflineSaveDataInDevice.put("uId", new TableInfo.Column("uId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsObjectItemVIDOfflineSaveDataInDevice.put("timeCreate", new TableInfo.Column("timeCreate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsObjectItemVIDOfflineSaveDataInDevice.put("TBTTId", new TableInfo.Column("TBTTId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsObjectItemVIDOfflineSaveDataInDevice.put("idVid", new TableInfo.Column("idVid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsObjectItemVIDOfflineSaveDataInDevice.put("moneyTo", new TableInfo.Column("moneyTo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsObjectItemVIDOfflineSaveDataInDevice.put("checkSumPass", new TableInfo.Column("checkSumPass", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsObjectItemVIDOfflineSaveDataInDevice.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsObjectItemVIDOfflineSaveDataInDevice.put("codePay", new TableInfo.Column("codePay", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsObjectItemVIDOfflineSaveDataInDevice.put("money", new TableInfo.Column("money", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsObjectItemVIDOfflineSaveDataInDevice.put("moneyValueOnlineCard", new TableInfo.Column("moneyValueOnlineCard", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsObjectItemVIDOfflineSaveDataInDevice.put("moneyValueOfflineCard", new TableInfo.Column("moneyValueOfflineCard", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsObjectItemVIDOfflineSaveDataInDevice.put("fee", new TableInfo.Column("fee", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsObjectItemVIDOfflineSaveDataInDevice.put("offsetSaveCard", new TableInfo.Column("offsetSaveCard", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsObjectItemVIDOfflineSaveDataInDevice.put("cmdSaveInCard", new TableInfo.Column("cmdSaveInCard", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsObjectItemVIDOfflineSaveDataInDevice.put("checkSum", new TableInfo.Column("checkSum", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsObjectItemVIDOfflineSaveDataInDevice.put("kieuChuyenTien", new TableInfo.Column("kieuChuyenTien", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysObjectItemVIDOfflineSaveDataInDevice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesObjectItemVIDOfflineSaveDataInDevice = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoObjectItemVIDOfflineSaveDataInDevice = new TableInfo("ObjectItemVIDOfflineSaveDataInDevice", _columnsObjectItemVIDOfflineSaveDataInDevice, _foreignKeysObjectItemVIDOfflineSaveDataInDevice, _indicesObjectItemVIDOfflineSaveDataInDevice);
        final TableInfo _existingObjectItemVIDOfflineSaveDataInDevice = TableInfo.read(db, "ObjectItemVIDOfflineSaveDataInDevice");
        if (!_infoObjectItemVIDOfflineSaveDataInDevice.equals(_existingObjectItemVIDOfflineSaveDataInDevice)) {
          return new RoomOpenHelper.ValidationResult(false, "ObjectItemVIDOfflineSaveDataInDevice(com.cynelin.vivimass.db.ObjectItemVIDOfflineSaveDataInDevice).\n"
                  + " Expected:\n" + _infoObjectItemVIDOfflineSaveDataInDevice + "\n"
                  + " Found:\n" + _existingObjectItemVIDOfflineSaveDataInDevice);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ObjectItemVIDOfflineSaveDataInDevice");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ObjectItemVIDOfflineSaveDataInDevice`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(OfflineDeviceDao.class, OfflineDeviceDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public OfflineDeviceDao noteDao() {
    if (_offlineDeviceDao != null) {
      return _offlineDeviceDao;
    } else {
      synchronized (this) {
        if (_offlineDeviceDao == null) {
          _offlineDeviceDao = new OfflineDeviceDao_Impl(this);
        }
        return _offlineDeviceDao;
      }
    }
  }
}
