/*
 * Room's concrete database for the user and reader tables. createOpenHelper builds the open
 * helper, whose delegate creates the tables on a new file and drops them on a destructive rebuild.
 * The delegate also clears FTS triggers before migrations and checks each table after them. The
 * other members supply change tracking, the bulk clear, the converter and migration lists, and the
 * two DAOs. onOpen stores the connection before any callback runs, and each DAO is made once on
 * first request and then shared.
 */
package com.garreno.readability.infra.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.garreno.readability.infra.db.dao.ReaderDao;
import com.garreno.readability.infra.db.dao.ReaderDao_Impl;
import com.garreno.readability.infra.db.dao.UserDao;
import com.garreno.readability.infra.db.dao.UserDao_Impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Covers the unchecked generic casts and the deprecated base-class members used below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ReadabilityDatabase_Impl extends ReadabilityDatabase {
  // volatile so that a DAO set inside the lock is seen by threads taking the unlocked fast path in
  // getReaderDao.
  private volatile ReaderDao _readerDao;

  // The same rule applies to the user DAO in getUserDao.
  private volatile UserDao _userDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration configuration) {
    // Version 8, the end of the last migration. The identity hash is stored in room_master_table
    // when the tables are created and checked on every open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(8) {
      // Runs for a new database file and after dropAllTables on a destructive rebuild. IF NOT
      // EXISTS lets it pass when a table is already there.
      @Override
      public void createAllTables(@NonNull SupportSQLiteDatabase db) {
        // The user table and its unique index as MIGRATION_2_3 and MIGRATION_3_4 leave them.
        db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`id` INTEGER NOT NULL, `email` TEXT NOT NULL, `parent_id` INTEGER NOT NULL, `first_name` TEXT, `last_name` TEXT, `legal_parent` TEXT, `token` TEXT NOT NULL, `add_reader_before_paywall` INTEGER NOT NULL DEFAULT 0, `phone_number` TEXT NOT NULL DEFAULT '', `child_login` TEXT, PRIMARY KEY(`id`))");
        // A second user row with the same parent_id, email and token breaks this unique index.
        // What an insert then does depends on the DAO's conflict strategy.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_user_parent_id_email_token_new` ON `user` (`parent_id`, `email`, `token`)");
        // The reader table with the columns that ReaderDao_Impl writes, in its order.
        db.execSQL("CREATE TABLE IF NOT EXISTS `reader` (`chid` INTEGER, `pid` INTEGER, `firstname` TEXT, `lastname` TEXT, `age` INTEGER, `aiStrictness` TEXT, `grade` INTEGER, `school` TEXT, `active` INTEGER, `imageid` INTEGER, `imageurl` TEXT, `imageurlv2` TEXT, `mpd` INTEGER, `mpda` INTEGER, `mpdaInSeconds` INTEGER, `wpm` INTEGER, `excludedays` TEXT, `excludeweekends` INTEGER, `t1percent` REAL, `t1title` TEXT, `t1subtitle` TEXT, `t1subtitle1` TEXT, `t2percent` REAL, `t2title` TEXT, `t2subtitle` TEXT, `t2subtitle1` TEXT, `t3percent` REAL, `t3title` TEXT, `t3subtitle` TEXT, `t3subtitle1` TEXT, `createddate` TEXT, `updateddate` TEXT, `debug` INTEGER, `readingmode` INTEGER, `speakingmode` INTEGER, `level` INTEGER, `readnotify` INTEGER, `readtime` TEXT, `timezone` TEXT, `comprehension` INTEGER, `totalNumberOfStar` INTEGER, PRIMARY KEY(`chid`))");
        // Creates the one-row table that keeps the schema's identity hash.
        db.execSQL(RoomMasterTable.CREATE_QUERY);
        // 42 is the fixed row id of Room's master table. INSERT OR REPLACE keeps a single row
        // holding the hash that each open compares.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9cb590e82e255de0b2b1ed1965362548')");
      }

      @Override
      public void dropAllTables(@NonNull SupportSQLiteDatabase db) {
        // Drops both tables, then tells every callback that the old data was discarded;
        // createAllTables runs afterwards to rebuild them.
        db.execSQL("DROP TABLE IF EXISTS `user`");
        db.execSQL("DROP TABLE IF EXISTS `reader`");
        // mCallbacks is null when no callbacks were registered on the builder, so each loop is
        // guarded.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull SupportSQLiteDatabase db) {
        // Runs once the tables exist on a newly created file and passes the database to the
        // registered callbacks.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull SupportSQLiteDatabase db) {
        // The connection is kept first, because the invalidation tracker set up next and the
        // callbacks work through it.
        mDatabase = db;
        // Prepares change tracking on this connection so that observers of user and reader hear
        // about writes.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull SupportSQLiteDatabase db) {
        // Removes any FTS sync triggers left on the file before migrations run; this schema
        // creates none.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing needs restoring after a migration, since no FTS triggers are defined.
      @Override
      public void onPostMigrate(@NonNull SupportSQLiteDatabase db) {
      }

      // After a migration, each table must read back as the entity describes it, or the open
      // fails with the expected and found schemas.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull SupportSQLiteDatabase db) {
        // Each column gives its name, SQL type, not-null flag, primary-key position and default as
        // SQL text. id is the only key column, at position 1. The defaults 0 and '' must agree
        // with the CREATE statement above, or a table built by it would not pass this check.
        final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(10);
        _columnsUser.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("email", new TableInfo.Column("email", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("parent_id", new TableInfo.Column("parent_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("first_name", new TableInfo.Column("first_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("last_name", new TableInfo.Column("last_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("legal_parent", new TableInfo.Column("legal_parent", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("token", new TableInfo.Column("token", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("add_reader_before_paywall", new TableInfo.Column("add_reader_before_paywall", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("phone_number", new TableInfo.Column("phone_number", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("child_login", new TableInfo.Column("child_login", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(1);
        // The unique index must match by name, uniqueness, column order and sort order.
        _indicesUser.add(new TableInfo.Index("index_user_parent_id_email_token_new", true, Arrays.asList("parent_id", "email", "token"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoUser = new TableInfo("user", _columnsUser, _foreignKeysUser, _indicesUser);
        // TableInfo.read takes the table's real columns, keys and indices from the open file.
        final TableInfo _existingUser = TableInfo.read(db, "user");
        // On a mismatch the open fails with this message, which names the entity and both schemas.
        // The reader table is then not checked.
        if (!_infoUser.equals(_existingUser)) {
          return new RoomOpenHelper.ValidationResult(false, "user(com.garreno.readability.core.data.models.datamodels.User).\n"
                  + " Expected:\n" + _infoUser + "\n"
                  + " Found:\n" + _existingUser);
        }
        // Capacity 41 is the reader column count. chid is key position 1 but not NOT NULL,
        // matching `chid` INTEGER with PRIMARY KEY(`chid`) above. SQLite treats such a key as the
        // rowid and assigns one when null is inserted.
        final HashMap<String, TableInfo.Column> _columnsReader = new HashMap<String, TableInfo.Column>(41);
        _columnsReader.put("chid", new TableInfo.Column("chid", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("pid", new TableInfo.Column("pid", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("firstname", new TableInfo.Column("firstname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("lastname", new TableInfo.Column("lastname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("age", new TableInfo.Column("age", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("aiStrictness", new TableInfo.Column("aiStrictness", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("grade", new TableInfo.Column("grade", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("school", new TableInfo.Column("school", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("active", new TableInfo.Column("active", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("imageid", new TableInfo.Column("imageid", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("imageurl", new TableInfo.Column("imageurl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("imageurlv2", new TableInfo.Column("imageurlv2", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("mpd", new TableInfo.Column("mpd", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("mpda", new TableInfo.Column("mpda", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("mpdaInSeconds", new TableInfo.Column("mpdaInSeconds", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("wpm", new TableInfo.Column("wpm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("excludedays", new TableInfo.Column("excludedays", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("excludeweekends", new TableInfo.Column("excludeweekends", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The t1, t2 and t3 percent columns are REAL, the only floating-point columns. Every other
        // reader column is INTEGER or TEXT, and none is NOT NULL.
        _columnsReader.put("t1percent", new TableInfo.Column("t1percent", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("t1title", new TableInfo.Column("t1title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("t1subtitle", new TableInfo.Column("t1subtitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("t1subtitle1", new TableInfo.Column("t1subtitle1", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("t2percent", new TableInfo.Column("t2percent", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("t2title", new TableInfo.Column("t2title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("t2subtitle", new TableInfo.Column("t2subtitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("t2subtitle1", new TableInfo.Column("t2subtitle1", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("t3percent", new TableInfo.Column("t3percent", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("t3title", new TableInfo.Column("t3title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("t3subtitle", new TableInfo.Column("t3subtitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("t3subtitle1", new TableInfo.Column("t3subtitle1", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The date columns are TEXT, so SQLite compares and sorts them as strings.
        _columnsReader.put("createddate", new TableInfo.Column("createddate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("updateddate", new TableInfo.Column("updateddate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("debug", new TableInfo.Column("debug", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("readingmode", new TableInfo.Column("readingmode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("speakingmode", new TableInfo.Column("speakingmode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("level", new TableInfo.Column("level", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("readnotify", new TableInfo.Column("readnotify", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("readtime", new TableInfo.Column("readtime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("timezone", new TableInfo.Column("timezone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("comprehension", new TableInfo.Column("comprehension", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReader.put("totalNumberOfStar", new TableInfo.Column("totalNumberOfStar", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysReader = new HashSet<TableInfo.ForeignKey>(0);
        // reader has no indices, so an index added to the entity must appear both here and in
        // createAllTables.
        final HashSet<TableInfo.Index> _indicesReader = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoReader = new TableInfo("reader", _columnsReader, _foreignKeysReader, _indicesReader);
        final TableInfo _existingReader = TableInfo.read(db, "reader");
        if (!_infoReader.equals(_existingReader)) {
          return new RoomOpenHelper.ValidationResult(false, "reader(com.garreno.readability.core.data.models.datamodels.Reader).\n"
                  + " Expected:\n" + _infoReader + "\n"
                  + " Found:\n" + _existingReader);
        }
        // Both tables match, so the open continues.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9cb590e82e255de0b2b1ed1965362548", "9cb590e82e255de0b2b1ed1965362548");
    // The helper gets the context, the configured file name and the callback above. RoomOpenHelper
    // checks the version and identity hash before calling its delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    // The factory from the builder makes the actual SQLite helper.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables and no views, so both maps start empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Observers name the tables user and reader; only these two can be watched.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "user", "reader");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so a failure leaves both tables as they were.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `user`");
      _db.execSQL("DELETE FROM `reader`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction, a full WAL checkpoint moves logged pages into the main file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer caller still holds
      // one; otherwise it shrinks the file.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO to the converter classes it needs, for Room to check against the ones given to
    // the builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ReaderDao.class, ReaderDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UserDao.class, UserDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are needed.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // There are no auto-migrations, so upgrades rely only on the migrations given to the builder.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public ReaderDao getReaderDao() {
    // Fast path without the lock once the DAO exists.
    if (_readerDao != null) {
      return _readerDao;
    } else {
      synchronized(this) {
        // Checked again inside the lock, so two threads that both saw null create only one DAO.
        if(_readerDao == null) {
          _readerDao = new ReaderDao_Impl(this);
        }
        return _readerDao;
      }
    }
  }

  @Override
  public UserDao getUserDao() {
    // Same double-checked creation as getReaderDao, guarded by the same lock on this database.
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }
}
