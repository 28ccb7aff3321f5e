/*
 * Stores and loads Reader rows in the SQLite table `reader` through a RoomDatabase. Writes use one
 * insertion adapter whose INSERT OR REPLACE statement takes 41 parameters filled from the Reader
 * getters, and the bulk delete uses one shared prepared statement; both objects are built once in
 * the constructor and reused by later calls. Reads run a one-parameter SELECT, look up every
 * column index by name, then copy each column into a fresh Reader, turning integer flag columns
 * back into Boolean. Each write runs inside a transaction that is marked successful only after its
 * statement returns. Each public method first checks it is not running inside a suspending
 * transaction.
 */
package com.garreno.readability.infra.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.garreno.readability.core.data.models.datamodels.Reader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements ReaderDao against one RoomDatabase. The only state is the three final fields set in
 * the constructor, so no method keeps data between calls except the reusable statement objects
 * those fields hold.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ReaderDao_Impl implements ReaderDao {
  // Database handed in by the caller and used for every transaction, query and guard check below;
  // this class never opens or closes it.
  private final RoomDatabase __db;

  // Reusable insert helper: its insert methods take the compiled INSERT statement, call bind once
  // per entity and execute it, so the SQL is prepared once rather than once per row.
  private final EntityInsertionAdapter<Reader> __insertionAdapterOfReader;

  // Holder for the reusable DELETE statement; every acquire must be paired with a release, which
  // clearTableData does in its finally block.
  private final SharedSQLiteStatement __preparedStmtOfClearTableData;

  // Only builds the statement helpers and runs no SQL, so constructing the DAO does not touch the
  // table; the SQL text is supplied through createQuery when a helper first needs a compiled
  // statement.
  public ReaderDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReader = new EntityInsertionAdapter<Reader>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a write that collides with an existing row on the primary key or a
        // unique constraint delete that row and insert the new one, so setReader and setReaders
        // behave as upserts. The column list and the 41 placeholders are positional: bind index 1
        // fills `chid`, index 41 fills `totalNumberOfStar`, and adding or reordering a column here
        // means renumbering every bind call below to match.
        return "INSERT OR REPLACE INTO `reader` (`chid`,`pid`,`firstname`,`lastname`,`age`,`aiStrictness`,`grade`,`school`,`active`,`imageid`,`imageurl`,`imageurlv2`,`mpd`,`mpda`,`mpdaInSeconds`,`wpm`,`excludedays`,`excludeweekends`,`t1percent`,`t1title`,`t1subtitle`,`t1subtitle1`,`t2percent`,`t2title`,`t2subtitle`,`t2subtitle1`,`t3percent`,`t3title`,`t3subtitle`,`t3subtitle1`,`createddate`,`updateddate`,`debug`,`readingmode`,`speakingmode`,`level`,`readnotify`,`readtime`,`timezone`,`comprehension`,`totalNumberOfStar`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Reader value) {
        if (value.getChid() == null) {
          stmt.bindNull(1);
        } else {
          // The Long is unboxed only on this branch, after the null test, so a null chid can never
          // throw here.
          stmt.bindLong(1, value.getChid());
        }
        if (value.getPid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getPid());
        }
        if (value.getFirstname() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFirstname());
        }
        if (value.getLastname() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLastname());
        }
        // Integer fields such as age are widened to long for binding; getReader reads them back
        // with getInt, which holds any value that fitted in an Integer to begin with.
        if (value.getAge() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getAge());
        }
        if (value.getAiStrictness() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAiStrictness());
        }
        if (value.getGrade() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getGrade());
        }
        if (value.getSchool() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getSchool());
        }
        // A nullable Boolean is stored as an integer with three states: true becomes 1, false
        // becomes 0 and null stays NULL, so an unset flag can still be told apart from false when
        // the row is read back.
        final Integer _tmp;
        if (value.getActive() == null) {
          _tmp = null;
        } else {
          // getActive is called twice, once for the null test and once for the value; the result
          // depends on it returning the same value both times.
          _tmp = value.getActive() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(9);
        } else {
          // The Integer holding 0 or 1 is unboxed only on this non-null branch.
          stmt.bindLong(9, _tmp);
        }
        if (value.getImageid() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getImageid());
        }
        if (value.getImageurl() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getImageurl());
        }
        if (value.getImageurlv2() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getImageurlv2());
        }
        if (value.getMpd() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getMpd());
        }
        if (value.getMpda() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getMpda());
        }
        if (value.getMpdaInSeconds() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getMpdaInSeconds());
        }
        if (value.getWpm() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, value.getWpm());
        }
        if (value.getExcludedays() == null) {
          stmt.bindNull(17);
        } else {
          // excludedays is stored as raw text, exactly as the Reader holds it; this class neither
          // parses nor checks its content.
          stmt.bindString(17, value.getExcludedays());
        }
        final Integer _tmp_1;
        // Same three-state encoding as active: true to 1, false to 0, null to NULL.
        if (value.getExcludeweekends() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.getExcludeweekends() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, _tmp_1);
        }
        // The three percent fields are Floats written through bindDouble. Widening a float to
        // double is exact, and reading back with getFloat narrows it to the same float, so 0.75f
        // is stored as 0.75 and loaded again as 0.75f.
        if (value.getT1percent() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindDouble(19, value.getT1percent());
        }
        if (value.getT1title() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getT1title());
        }
        if (value.getT1subtitle() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getT1subtitle());
        }
        if (value.getT1subtitle1() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getT1subtitle1());
        }
        if (value.getT2percent() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindDouble(23, value.getT2percent());
        }
        if (value.getT2title() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getT2title());
        }
        if (value.getT2subtitle() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getT2subtitle());
        }
        if (value.getT2subtitle1() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.getT2subtitle1());
        }
        if (value.getT3percent() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindDouble(27, value.getT3percent());
        }
        if (value.getT3title() == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.getT3title());
        }
        if (value.getT3subtitle() == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindString(29, value.getT3subtitle());
        }
        if (value.getT3subtitle1() == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindString(30, value.getT3subtitle1());
        }
        if (value.getCreateddate() == null) {
          stmt.bindNull(31);
        } else {
          // Both date fields are stored as text with no conversion, so their format is whatever
          // the caller placed in the Reader.
          stmt.bindString(31, value.getCreateddate());
        }
        if (value.getUpdateddate() == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindString(32, value.getUpdateddate());
        }
        // debug uses the same 1, 0 or NULL encoding as the other Boolean fields.
        final Integer _tmp_2;
        if (value.getDebug() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.getDebug() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(33);
        } else {
          stmt.bindLong(33, _tmp_2);
        }
        if (value.getReadingmode() == null) {
          stmt.bindNull(34);
        } else {
          stmt.bindLong(34, value.getReadingmode());
        }
        if (value.getSpeakingmode() == null) {
          stmt.bindNull(35);
        } else {
          stmt.bindLong(35, value.getSpeakingmode());
        }
        if (value.getLevel() == null) {
          stmt.bindNull(36);
        } else {
          stmt.bindLong(36, value.getLevel());
        }
        // readnotify is encoded the same way, and the read side maps any non-zero stored value to
        // true.
        final Integer _tmp_3;
        if (value.getReadnotify() == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = value.getReadnotify() ? 1 : 0;
        }
        if (_tmp_3 == null) {
          stmt.bindNull(37);
        } else {
          stmt.bindLong(37, _tmp_3);
        }
        if (value.getReadtime() == null) {
          stmt.bindNull(38);
        } else {
          // readtime and timezone go in as plain text and come back unchanged.
          stmt.bindString(38, value.getReadtime());
        }
        if (value.getTimezone() == null) {
          stmt.bindNull(39);
        } else {
          stmt.bindString(39, value.getTimezone());
        }
        // comprehension is the last Boolean field, bound at position 40 with the same 1, 0 or NULL
        // encoding.
        final Integer _tmp_4;
        if (value.getComprehension() == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = value.getComprehension() ? 1 : 0;
        }
        if (_tmp_4 == null) {
          stmt.bindNull(40);
        } else {
          stmt.bindLong(40, _tmp_4);
        }
        // The entity property is named readerStars while the column is `totalNumberOfStar`; the
        // pairing lives only in this bind position and in the column lookup on the read side, so
        // renaming either one means changing both.
        if (value.getReaderStars() == null) {
          stmt.bindNull(41);
        } else {
          stmt.bindLong(41, value.getReaderStars());
        }
      }
    };
    // Reusable DELETE statement. It takes no parameters, so the same compiled statement can be
    // reused on every call with nothing to clear between uses.
    this.__preparedStmtOfClearTableData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row in `reader` is removed whatever its chid or pid.
        final String _query = "DELETE FROM reader";
        return _query;
      }
    };
  }

  // Inserts or replaces one Reader in its own transaction. If insert throws,
  // setTransactionSuccessful is skipped and endTransaction in the finally block rolls the write
  // back, so the exception reaches the caller with the table unchanged.
  @Override
  public void setReader(final Reader user) {
    // Room's guard that throws when this blocking method is called while a suspending transaction
    // is active on the database, rather than letting the two transactions mix.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfReader.insert(user);
      // Marked successful only after insert returns; endTransaction then commits.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Writes the whole list in one transaction, so either every element is stored or, on an
  // exception, none is. An empty list begins and commits a transaction that changes nothing.
  // Elements are inserted in list order, so two elements that collide on a key leave only the
  // later one in the table.
  @Override
  public void setReaders(final ArrayList<Reader> user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfReader.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearTableData() {
    __db.assertNotSuspendingTransaction();
    // The statement is taken before the transaction begins and given back in the finally block
    // after the transaction ends, so it goes back to the shared holder even when the delete
    // throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTableData.acquire();
    __db.beginTransaction();
    try {
      // The affected-row count returned here is dropped; callers cannot learn how many readers
      // were removed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction, so the statement is not returned for reuse while this
      // transaction could still be using it.
      __preparedStmtOfClearTableData.release(_stmt);
    }
  }

  // Loads the reader whose chid equals id. The result is either a Reader built from the first
  // matching row or null when no row matches.
  @Override
  public Reader getReader(final long id) {
    final String _sql = "SELECT * FROM reader WHERE chid = ?";
    // Takes a pooled query object sized for one argument; the finally block releases it back to
    // the pool whether mapping succeeds or throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binding id as a parameter instead of pasting it into the SQL keeps the query text fixed, so
    // any long value, including negative ones, is used as a plain value.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    // The false argument asks DBUtil not to copy the cursor into memory and the null means no
    // cancellation signal, so rows are read straight from the live cursor, which the finally block
    // must close.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are found by name, not assumed from SELECT * order. getColumnIndexOrThrow
      // throws if a column is missing, so a table without any one of these 41 columns fails here
      // before any row is read.
      final int _cursorIndexOfChid = CursorUtil.getColumnIndexOrThrow(_cursor, "chid");
      final int _cursorIndexOfPid = CursorUtil.getColumnIndexOrThrow(_cursor, "pid");
      final int _cursorIndexOfFirstname = CursorUtil.getColumnIndexOrThrow(_cursor, "firstname");
      final int _cursorIndexOfLastname = CursorUtil.getColumnIndexOrThrow(_cursor, "lastname");
      final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
      final int _cursorIndexOfAiStrictness = CursorUtil.getColumnIndexOrThrow(_cursor, "aiStrictness");
      final int _cursorIndexOfGrade = CursorUtil.getColumnIndexOrThrow(_cursor, "grade");
      final int _cursorIndexOfSchool = CursorUtil.getColumnIndexOrThrow(_cursor, "school");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      final int _cursorIndexOfImageid = CursorUtil.getColumnIndexOrThrow(_cursor, "imageid");
      final int _cursorIndexOfImageurl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageurl");
      final int _cursorIndexOfImageurlv2 = CursorUtil.getColumnIndexOrThrow(_cursor, "imageurlv2");
      final int _cursorIndexOfMpd = CursorUtil.getColumnIndexOrThrow(_cursor, "mpd");
      final int _cursorIndexOfMpda = CursorUtil.getColumnIndexOrThrow(_cursor, "mpda");
      final int _cursorIndexOfMpdaInSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "mpdaInSeconds");
      final int _cursorIndexOfWpm = CursorUtil.getColumnIndexOrThrow(_cursor, "wpm");
      final int _cursorIndexOfExcludedays = CursorUtil.getColumnIndexOrThrow(_cursor, "excludedays");
      final int _cursorIndexOfExcludeweekends = CursorUtil.getColumnIndexOrThrow(_cursor, "excludeweekends");
      final int _cursorIndexOfT1percent = CursorUtil.getColumnIndexOrThrow(_cursor, "t1percent");
      final int _cursorIndexOfT1title = CursorUtil.getColumnIndexOrThrow(_cursor, "t1title");
      final int _cursorIndexOfT1subtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "t1subtitle");
      final int _cursorIndexOfT1subtitle1 = CursorUtil.getColumnIndexOrThrow(_cursor, "t1subtitle1");
      final int _cursorIndexOfT2percent = CursorUtil.getColumnIndexOrThrow(_cursor, "t2percent");
      final int _cursorIndexOfT2title = CursorUtil.getColumnIndexOrThrow(_cursor, "t2title");
      final int _cursorIndexOfT2subtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "t2subtitle");
      final int _cursorIndexOfT2subtitle1 = CursorUtil.getColumnIndexOrThrow(_cursor, "t2subtitle1");
      final int _cursorIndexOfT3percent = CursorUtil.getColumnIndexOrThrow(_cursor, "t3percent");
      final int _cursorIndexOfT3title = CursorUtil.getColumnIndexOrThrow(_cursor, "t3title");
      final int _cursorIndexOfT3subtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "t3subtitle");
      final int _cursorIndexOfT3subtitle1 = CursorUtil.getColumnIndexOrThrow(_cursor, "t3subtitle1");
      final int _cursorIndexOfCreateddate = CursorUtil.getColumnIndexOrThrow(_cursor, "createddate");
      final int _cursorIndexOfUpdateddate = CursorUtil.getColumnIndexOrThrow(_cursor, "updateddate");
      final int _cursorIndexOfDebug = CursorUtil.getColumnIndexOrThrow(_cursor, "debug");
      final int _cursorIndexOfReadingmode = CursorUtil.getColumnIndexOrThrow(_cursor, "readingmode");
      final int _cursorIndexOfSpeakingmode = CursorUtil.getColumnIndexOrThrow(_cursor, "speakingmode");
      final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
      final int _cursorIndexOfReadnotify = CursorUtil.getColumnIndexOrThrow(_cursor, "readnotify");
      final int _cursorIndexOfReadtime = CursorUtil.getColumnIndexOrThrow(_cursor, "readtime");
      final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
      final int _cursorIndexOfComprehension = CursorUtil.getColumnIndexOrThrow(_cursor, "comprehension");
      final int _cursorIndexOfTotalNumberOfStar = CursorUtil.getColumnIndexOrThrow(_cursor, "totalNumberOfStar");
      final Reader _result;
      // moveToFirst returns false on an empty result, which leads to the null branch. With no
      // ORDER BY, if several rows share the same chid, which of them becomes the result is not
      // fixed by this query.
      if(_cursor.moveToFirst()) {
        _result = new Reader();
        // Each column is tested with isNull before it is read, because a cursor getter on a NULL
        // column returns a default such as 0; this keeps NULL as null in the entity.
        final Long _tmpChid;
        if (_cursor.isNull(_cursorIndexOfChid)) {
          _tmpChid = null;
        } else {
          _tmpChid = _cursor.getLong(_cursorIndexOfChid);
        }
        _result.setChid(_tmpChid);
        final Long _tmpPid;
        if (_cursor.isNull(_cursorIndexOfPid)) {
          _tmpPid = null;
        } else {
          _tmpPid = _cursor.getLong(_cursorIndexOfPid);
        }
        _result.setPid(_tmpPid);
        final String _tmpFirstname;
        if (_cursor.isNull(_cursorIndexOfFirstname)) {
          _tmpFirstname = null;
        } else {
          _tmpFirstname = _cursor.getString(_cursorIndexOfFirstname);
        }
        _result.setFirstname(_tmpFirstname);
        final String _tmpLastname;
        if (_cursor.isNull(_cursorIndexOfLastname)) {
          _tmpLastname = null;
        } else {
          _tmpLastname = _cursor.getString(_cursorIndexOfLastname);
        }
        _result.setLastname(_tmpLastname);
        // Integer columns are read with getInt, matching the Integer fields they were bound from.
        final Integer _tmpAge;
        if (_cursor.isNull(_cursorIndexOfAge)) {
          _tmpAge = null;
        } else {
          _tmpAge = _cursor.getInt(_cursorIndexOfAge);
        }
        _result.setAge(_tmpAge);
        final String _tmpAiStrictness;
        if (_cursor.isNull(_cursorIndexOfAiStrictness)) {
          _tmpAiStrictness = null;
        } else {
          _tmpAiStrictness = _cursor.getString(_cursorIndexOfAiStrictness);
        }
        _result.setAiStrictness(_tmpAiStrictness);
        final Integer _tmpGrade;
        if (_cursor.isNull(_cursorIndexOfGrade)) {
          _tmpGrade = null;
        } else {
          _tmpGrade = _cursor.getInt(_cursorIndexOfGrade);
        }
        _result.setGrade(_tmpGrade);
        final String _tmpSchool;
        if (_cursor.isNull(_cursorIndexOfSchool)) {
          _tmpSchool = null;
        } else {
          _tmpSchool = _cursor.getString(_cursorIndexOfSchool);
        }
        _result.setSchool(_tmpSchool);
        // Flag columns are read in two steps: first the raw integer, then the Boolean.
        final Integer _tmpActive;
        if (_cursor.isNull(_cursorIndexOfActive)) {
          _tmpActive = null;
        } else {
          _tmpActive = _cursor.getInt(_cursorIndexOfActive);
        }
        final Boolean _tmpActive_1;
        if (_tmpActive == null) {
          _tmpActive_1 = null;
        } else {
          // Any non-zero value is true, so stored values of 1 and 5 both load as true, 0 loads as
          // false, and NULL loads as null.
          _tmpActive_1 = _tmpActive != 0;
        }
        _result.setActive(_tmpActive_1);
        final Integer _tmpImageid;
        if (_cursor.isNull(_cursorIndexOfImageid)) {
          _tmpImageid = null;
        } else {
          _tmpImageid = _cursor.getInt(_cursorIndexOfImageid);
        }
        _result.setImageid(_tmpImageid);
        final String _tmpImageurl;
        if (_cursor.isNull(_cursorIndexOfImageurl)) {
          _tmpImageurl = null;
        } else {
          _tmpImageurl = _cursor.getString(_cursorIndexOfImageurl);
        }
        _result.setImageurl(_tmpImageurl);
        final String _tmpImageurlv2;
        if (_cursor.isNull(_cursorIndexOfImageurlv2)) {
          _tmpImageurlv2 = null;
        } else {
          _tmpImageurlv2 = _cursor.getString(_cursorIndexOfImageurlv2);
        }
        _result.setImageurlv2(_tmpImageurlv2);
        final Integer _tmpMpd;
        if (_cursor.isNull(_cursorIndexOfMpd)) {
          _tmpMpd = null;
        } else {
          _tmpMpd = _cursor.getInt(_cursorIndexOfMpd);
        }
        _result.setMpd(_tmpMpd);
        final Integer _tmpMpda;
        if (_cursor.isNull(_cursorIndexOfMpda)) {
          _tmpMpda = null;
        } else {
          _tmpMpda = _cursor.getInt(_cursorIndexOfMpda);
        }
        _result.setMpda(_tmpMpda);
        final Integer _tmpMpdaInSeconds;
        if (_cursor.isNull(_cursorIndexOfMpdaInSeconds)) {
          _tmpMpdaInSeconds = null;
        } else {
          _tmpMpdaInSeconds = _cursor.getInt(_cursorIndexOfMpdaInSeconds);
        }
        _result.setMpdaInSeconds(_tmpMpdaInSeconds);
        final Integer _tmpWpm;
        if (_cursor.isNull(_cursorIndexOfWpm)) {
          _tmpWpm = null;
        } else {
          _tmpWpm = _cursor.getInt(_cursorIndexOfWpm);
        }
        _result.setWpm(_tmpWpm);
        final String _tmpExcludedays;
        if (_cursor.isNull(_cursorIndexOfExcludedays)) {
          _tmpExcludedays = null;
        } else {
          _tmpExcludedays = _cursor.getString(_cursorIndexOfExcludedays);
        }
        _result.setExcludedays(_tmpExcludedays);
        final Integer _tmpExcludeweekends;
        if (_cursor.isNull(_cursorIndexOfExcludeweekends)) {
          _tmpExcludeweekends = null;
        } else {
          _tmpExcludeweekends = _cursor.getInt(_cursorIndexOfExcludeweekends);
        }
        // excludeweekends is decoded the same way, so non-zero means true and NULL stays null.
        final Boolean _tmpExcludeweekends_1;
        if (_tmpExcludeweekends == null) {
          _tmpExcludeweekends_1 = null;
        } else {
          _tmpExcludeweekends_1 = _tmpExcludeweekends != 0;
        }
        _result.setExcludeweekends(_tmpExcludeweekends_1);
        // Read back as float; the stored double came from a float, so the round trip gives the
        // original value.
        final Float _tmpT1percent;
        if (_cursor.isNull(_cursorIndexOfT1percent)) {
          _tmpT1percent = null;
        } else {
          _tmpT1percent = _cursor.getFloat(_cursorIndexOfT1percent);
        }
        _result.setT1percent(_tmpT1percent);
        final String _tmpT1title;
        if (_cursor.isNull(_cursorIndexOfT1title)) {
          _tmpT1title = null;
        } else {
          _tmpT1title = _cursor.getString(_cursorIndexOfT1title);
        }
        _result.setT1title(_tmpT1title);
        final String _tmpT1subtitle;
        if (_cursor.isNull(_cursorIndexOfT1subtitle)) {
          _tmpT1subtitle = null;
        } else {
          _tmpT1subtitle = _cursor.getString(_cursorIndexOfT1subtitle);
        }
        _result.setT1subtitle(_tmpT1subtitle);
        final String _tmpT1subtitle1;
        if (_cursor.isNull(_cursorIndexOfT1subtitle1)) {
          _tmpT1subtitle1 = null;
        } else {
          _tmpT1subtitle1 = _cursor.getString(_cursorIndexOfT1subtitle1);
        }
        _result.setT1subtitle1(_tmpT1subtitle1);
        final Float _tmpT2percent;
        if (_cursor.isNull(_cursorIndexOfT2percent)) {
          _tmpT2percent = null;
        } else {
          _tmpT2percent = _cursor.getFloat(_cursorIndexOfT2percent);
        }
        _result.setT2percent(_tmpT2percent);
        final String _tmpT2title;
        if (_cursor.isNull(_cursorIndexOfT2title)) {
          _tmpT2title = null;
        } else {
          _tmpT2title = _cursor.getString(_cursorIndexOfT2title);
        }
        _result.setT2title(_tmpT2title);
        final String _tmpT2subtitle;
        if (_cursor.isNull(_cursorIndexOfT2subtitle)) {
          _tmpT2subtitle = null;
        } else {
          _tmpT2subtitle = _cursor.getString(_cursorIndexOfT2subtitle);
        }
        _result.setT2subtitle(_tmpT2subtitle);
        final String _tmpT2subtitle1;
        if (_cursor.isNull(_cursorIndexOfT2subtitle1)) {
          _tmpT2subtitle1 = null;
        } else {
          _tmpT2subtitle1 = _cursor.getString(_cursorIndexOfT2subtitle1);
        }
        _result.setT2subtitle1(_tmpT2subtitle1);
        final Float _tmpT3percent;
        if (_cursor.isNull(_cursorIndexOfT3percent)) {
          _tmpT3percent = null;
        } else {
          _tmpT3percent = _cursor.getFloat(_cursorIndexOfT3percent);
        }
        _result.setT3percent(_tmpT3percent);
        final String _tmpT3title;
        if (_cursor.isNull(_cursorIndexOfT3title)) {
          _tmpT3title = null;
        } else {
          _tmpT3title = _cursor.getString(_cursorIndexOfT3title);
        }
        _result.setT3title(_tmpT3title);
        final String _tmpT3subtitle;
        if (_cursor.isNull(_cursorIndexOfT3subtitle)) {
          _tmpT3subtitle = null;
        } else {
          _tmpT3subtitle = _cursor.getString(_cursorIndexOfT3subtitle);
        }
        _result.setT3subtitle(_tmpT3subtitle);
        final String _tmpT3subtitle1;
        if (_cursor.isNull(_cursorIndexOfT3subtitle1)) {
          _tmpT3subtitle1 = null;
        } else {
          _tmpT3subtitle1 = _cursor.getString(_cursorIndexOfT3subtitle1);
        }
        _result.setT3subtitle1(_tmpT3subtitle1);
        final String _tmpCreateddate;
        if (_cursor.isNull(_cursorIndexOfCreateddate)) {
          _tmpCreateddate = null;
        } else {
          _tmpCreateddate = _cursor.getString(_cursorIndexOfCreateddate);
        }
        _result.setCreateddate(_tmpCreateddate);
        final String _tmpUpdateddate;
        if (_cursor.isNull(_cursorIndexOfUpdateddate)) {
          _tmpUpdateddate = null;
        } else {
          _tmpUpdateddate = _cursor.getString(_cursorIndexOfUpdateddate);
        }
        _result.setUpdateddate(_tmpUpdateddate);
        final Integer _tmpDebug;
        if (_cursor.isNull(_cursorIndexOfDebug)) {
          _tmpDebug = null;
        } else {
          _tmpDebug = _cursor.getInt(_cursorIndexOfDebug);
        }
        // debug, readnotify and comprehension below use the same decoding of integer to nullable
        // Boolean.
        final Boolean _tmpDebug_1;
        if (_tmpDebug == null) {
          _tmpDebug_1 = null;
        } else {
          _tmpDebug_1 = _tmpDebug != 0;
        }
        _result.setDebug(_tmpDebug_1);
        final Integer _tmpReadingmode;
        if (_cursor.isNull(_cursorIndexOfReadingmode)) {
          _tmpReadingmode = null;
        } else {
          _tmpReadingmode = _cursor.getInt(_cursorIndexOfReadingmode);
        }
        _result.setReadingmode(_tmpReadingmode);
        final Integer _tmpSpeakingmode;
        if (_cursor.isNull(_cursorIndexOfSpeakingmode)) {
          _tmpSpeakingmode = null;
        } else {
          _tmpSpeakingmode = _cursor.getInt(_cursorIndexOfSpeakingmode);
        }
        _result.setSpeakingmode(_tmpSpeakingmode);
        final Integer _tmpLevel;
        if (_cursor.isNull(_cursorIndexOfLevel)) {
          _tmpLevel = null;
        } else {
          _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
        }
        _result.setLevel(_tmpLevel);
        final Integer _tmpReadnotify;
        if (_cursor.isNull(_cursorIndexOfReadnotify)) {
          _tmpReadnotify = null;
        } else {
          _tmpReadnotify = _cursor.getInt(_cursorIndexOfReadnotify);
        }
        final Boolean _tmpReadnotify_1;
        if (_tmpReadnotify == null) {
          _tmpReadnotify_1 = null;
        } else {
          _tmpReadnotify_1 = _tmpReadnotify != 0;
        }
        _result.setReadnotify(_tmpReadnotify_1);
        final String _tmpReadtime;
        if (_cursor.isNull(_cursorIndexOfReadtime)) {
          _tmpReadtime = null;
        } else {
          _tmpReadtime = _cursor.getString(_cursorIndexOfReadtime);
        }
        _result.setReadtime(_tmpReadtime);
        final String _tmpTimezone;
        if (_cursor.isNull(_cursorIndexOfTimezone)) {
          _tmpTimezone = null;
        } else {
          _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
        }
        _result.setTimezone(_tmpTimezone);
        final Integer _tmpComprehension;
        if (_cursor.isNull(_cursorIndexOfComprehension)) {
          _tmpComprehension = null;
        } else {
          _tmpComprehension = _cursor.getInt(_cursorIndexOfComprehension);
        }
        final Boolean _tmpComprehension_1;
        if (_tmpComprehension == null) {
          _tmpComprehension_1 = null;
        } else {
          _tmpComprehension_1 = _tmpComprehension != 0;
        }
        _result.setComprehension(_tmpComprehension_1);
        // Reads the `totalNumberOfStar` column into the readerStars property, mirroring bind
        // position 41.
        final Integer _tmpReaderStars;
        if (_cursor.isNull(_cursorIndexOfTotalNumberOfStar)) {
          _tmpReaderStars = null;
        } else {
          _tmpReaderStars = _cursor.getInt(_cursorIndexOfTotalNumberOfStar);
        }
        _result.setReaderStars(_tmpReaderStars);
      } else {
        // No matching row gives null, not an empty Reader, so callers must check for null before
        // using the result.
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and then releasing the pooled statement both happen in finally, so
      // neither is leaked when a getter or column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every reader whose pid equals the argument, in the order the cursor gives them, which
  // no ORDER BY fixes. No match gives an empty array, never null.
  @Override
  public Reader[] getReaders(final long pid) {
    // The same pooled-statement and cursor handling as getReader applies here; only the filter
    // column and the collection of results differ.
    final String _sql = "SELECT * FROM reader WHERE pid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, pid);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The 41 lookups repeat getReader's; a column added to the entity must be added to the
      // insert SQL, to bind, and to the lookups and copies in both read methods.
      final int _cursorIndexOfChid = CursorUtil.getColumnIndexOrThrow(_cursor, "chid");
      final int _cursorIndexOfPid = CursorUtil.getColumnIndexOrThrow(_cursor, "pid");
      final int _cursorIndexOfFirstname = CursorUtil.getColumnIndexOrThrow(_cursor, "firstname");
      final int _cursorIndexOfLastname = CursorUtil.getColumnIndexOrThrow(_cursor, "lastname");
      final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
      final int _cursorIndexOfAiStrictness = CursorUtil.getColumnIndexOrThrow(_cursor, "aiStrictness");
      final int _cursorIndexOfGrade = CursorUtil.getColumnIndexOrThrow(_cursor, "grade");
      final int _cursorIndexOfSchool = CursorUtil.getColumnIndexOrThrow(_cursor, "school");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      final int _cursorIndexOfImageid = CursorUtil.getColumnIndexOrThrow(_cursor, "imageid");
      final int _cursorIndexOfImageurl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageurl");
      final int _cursorIndexOfImageurlv2 = CursorUtil.getColumnIndexOrThrow(_cursor, "imageurlv2");
      final int _cursorIndexOfMpd = CursorUtil.getColumnIndexOrThrow(_cursor, "mpd");
      final int _cursorIndexOfMpda = CursorUtil.getColumnIndexOrThrow(_cursor, "mpda");
      final int _cursorIndexOfMpdaInSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "mpdaInSeconds");
      final int _cursorIndexOfWpm = CursorUtil.getColumnIndexOrThrow(_cursor, "wpm");
      final int _cursorIndexOfExcludedays = CursorUtil.getColumnIndexOrThrow(_cursor, "excludedays");
      final int _cursorIndexOfExcludeweekends = CursorUtil.getColumnIndexOrThrow(_cursor, "excludeweekends");
      final int _cursorIndexOfT1percent = CursorUtil.getColumnIndexOrThrow(_cursor, "t1percent");
      final int _cursorIndexOfT1title = CursorUtil.getColumnIndexOrThrow(_cursor, "t1title");
      final int _cursorIndexOfT1subtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "t1subtitle");
      final int _cursorIndexOfT1subtitle1 = CursorUtil.getColumnIndexOrThrow(_cursor, "t1subtitle1");
      final int _cursorIndexOfT2percent = CursorUtil.getColumnIndexOrThrow(_cursor, "t2percent");
      final int _cursorIndexOfT2title = CursorUtil.getColumnIndexOrThrow(_cursor, "t2title");
      final int _cursorIndexOfT2subtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "t2subtitle");
      final int _cursorIndexOfT2subtitle1 = CursorUtil.getColumnIndexOrThrow(_cursor, "t2subtitle1");
      final int _cursorIndexOfT3percent = CursorUtil.getColumnIndexOrThrow(_cursor, "t3percent");
      final int _cursorIndexOfT3title = CursorUtil.getColumnIndexOrThrow(_cursor, "t3title");
      final int _cursorIndexOfT3subtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "t3subtitle");
      final int _cursorIndexOfT3subtitle1 = CursorUtil.getColumnIndexOrThrow(_cursor, "t3subtitle1");
      final int _cursorIndexOfCreateddate = CursorUtil.getColumnIndexOrThrow(_cursor, "createddate");
      final int _cursorIndexOfUpdateddate = CursorUtil.getColumnIndexOrThrow(_cursor, "updateddate");
      final int _cursorIndexOfDebug = CursorUtil.getColumnIndexOrThrow(_cursor, "debug");
      final int _cursorIndexOfReadingmode = CursorUtil.getColumnIndexOrThrow(_cursor, "readingmode");
      final int _cursorIndexOfSpeakingmode = CursorUtil.getColumnIndexOrThrow(_cursor, "speakingmode");
      final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
      final int _cursorIndexOfReadnotify = CursorUtil.getColumnIndexOrThrow(_cursor, "readnotify");
      final int _cursorIndexOfReadtime = CursorUtil.getColumnIndexOrThrow(_cursor, "readtime");
      final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
      final int _cursorIndexOfComprehension = CursorUtil.getColumnIndexOrThrow(_cursor, "comprehension");
      final int _cursorIndexOfTotalNumberOfStar = CursorUtil.getColumnIndexOrThrow(_cursor, "totalNumberOfStar");
      // The array is sized from the row count before iteration and filled by position, so with 3
      // matching rows the loop writes indices 0, 1 and 2 and returns a full array with no null
      // slots.
      final Reader[] _result = new Reader[_cursor.getCount()];
      int _index = 0;
      // A new cursor starts before the first row, so the first moveToNext lands on row 0 and the
      // loop stops once moveToNext returns false past the last row.
      while(_cursor.moveToNext()) {
        final Reader _item;
        _item = new Reader();
        // Each row gets its own Reader, and every column is copied again with the same null
        // checks, so no field value is shared between array elements.
        final Long _tmpChid;
        if (_cursor.isNull(_cursorIndexOfChid)) {
          _tmpChid = null;
        } else {
          _tmpChid = _cursor.getLong(_cursorIndexOfChid);
        }
        _item.setChid(_tmpChid);
        // pid is read back as well even though every row here matched it, so each returned Reader
        // is complete.
        final Long _tmpPid;
        if (_cursor.isNull(_cursorIndexOfPid)) {
          _tmpPid = null;
        } else {
          _tmpPid = _cursor.getLong(_cursorIndexOfPid);
        }
        _item.setPid(_tmpPid);
        final String _tmpFirstname;
        if (_cursor.isNull(_cursorIndexOfFirstname)) {
          _tmpFirstname = null;
        } else {
          _tmpFirstname = _cursor.getString(_cursorIndexOfFirstname);
        }
        _item.setFirstname(_tmpFirstname);
        final String _tmpLastname;
        if (_cursor.isNull(_cursorIndexOfLastname)) {
          _tmpLastname = null;
        } else {
          _tmpLastname = _cursor.getString(_cursorIndexOfLastname);
        }
        _item.setLastname(_tmpLastname);
        final Integer _tmpAge;
        if (_cursor.isNull(_cursorIndexOfAge)) {
          _tmpAge = null;
        } else {
          _tmpAge = _cursor.getInt(_cursorIndexOfAge);
        }
        _item.setAge(_tmpAge);
        final String _tmpAiStrictness;
        if (_cursor.isNull(_cursorIndexOfAiStrictness)) {
          _tmpAiStrictness = null;
        } else {
          _tmpAiStrictness = _cursor.getString(_cursorIndexOfAiStrictness);
        }
        _item.setAiStrictness(_tmpAiStrictness);
        final Integer _tmpGrade;
        if (_cursor.isNull(_cursorIndexOfGrade)) {
          _tmpGrade = null;
        } else {
          _tmpGrade = _cursor.getInt(_cursorIndexOfGrade);
        }
        _item.setGrade(_tmpGrade);
        final String _tmpSchool;
        if (_cursor.isNull(_cursorIndexOfSchool)) {
          _tmpSchool = null;
        } else {
          _tmpSchool = _cursor.getString(_cursorIndexOfSchool);
        }
        _item.setSchool(_tmpSchool);
        // Same flag decoding as in getReader: non-zero is true, 0 is false, NULL is null.
        final Integer _tmpActive;
        if (_cursor.isNull(_cursorIndexOfActive)) {
          _tmpActive = null;
        } else {
          _tmpActive = _cursor.getInt(_cursorIndexOfActive);
        }
        final Boolean _tmpActive_1;
        if (_tmpActive == null) {
          _tmpActive_1 = null;
        } else {
          _tmpActive_1 = _tmpActive != 0;
        }
        _item.setActive(_tmpActive_1);
        final Integer _tmpImageid;
        if (_cursor.isNull(_cursorIndexOfImageid)) {
          _tmpImageid = null;
        } else {
          _tmpImageid = _cursor.getInt(_cursorIndexOfImageid);
        }
        _item.setImageid(_tmpImageid);
        final String _tmpImageurl;
        if (_cursor.isNull(_cursorIndexOfImageurl)) {
          _tmpImageurl = null;
        } else {
          _tmpImageurl = _cursor.getString(_cursorIndexOfImageurl);
        }
        _item.setImageurl(_tmpImageurl);
        final String _tmpImageurlv2;
        if (_cursor.isNull(_cursorIndexOfImageurlv2)) {
          _tmpImageurlv2 = null;
        } else {
          _tmpImageurlv2 = _cursor.getString(_cursorIndexOfImageurlv2);
        }
        _item.setImageurlv2(_tmpImageurlv2);
        final Integer _tmpMpd;
        if (_cursor.isNull(_cursorIndexOfMpd)) {
          _tmpMpd = null;
        } else {
          _tmpMpd = _cursor.getInt(_cursorIndexOfMpd);
        }
        _item.setMpd(_tmpMpd);
        final Integer _tmpMpda;
        if (_cursor.isNull(_cursorIndexOfMpda)) {
          _tmpMpda = null;
        } else {
          _tmpMpda = _cursor.getInt(_cursorIndexOfMpda);
        }
        _item.setMpda(_tmpMpda);
        final Integer _tmpMpdaInSeconds;
        if (_cursor.isNull(_cursorIndexOfMpdaInSeconds)) {
          _tmpMpdaInSeconds = null;
        } else {
          _tmpMpdaInSeconds = _cursor.getInt(_cursorIndexOfMpdaInSeconds);
        }
        _item.setMpdaInSeconds(_tmpMpdaInSeconds);
        final Integer _tmpWpm;
        if (_cursor.isNull(_cursorIndexOfWpm)) {
          _tmpWpm = null;
        } else {
          _tmpWpm = _cursor.getInt(_cursorIndexOfWpm);
        }
        _item.setWpm(_tmpWpm);
        final String _tmpExcludedays;
        if (_cursor.isNull(_cursorIndexOfExcludedays)) {
          _tmpExcludedays = null;
        } else {
          _tmpExcludedays = _cursor.getString(_cursorIndexOfExcludedays);
        }
        _item.setExcludedays(_tmpExcludedays);
        final Integer _tmpExcludeweekends;
        if (_cursor.isNull(_cursorIndexOfExcludeweekends)) {
          _tmpExcludeweekends = null;
        } else {
          _tmpExcludeweekends = _cursor.getInt(_cursorIndexOfExcludeweekends);
        }
        final Boolean _tmpExcludeweekends_1;
        if (_tmpExcludeweekends == null) {
          _tmpExcludeweekends_1 = null;
        } else {
          _tmpExcludeweekends_1 = _tmpExcludeweekends != 0;
        }
        _item.setExcludeweekends(_tmpExcludeweekends_1);
        // The percent columns come back as Float through getFloat, as in getReader.
        final Float _tmpT1percent;
        if (_cursor.isNull(_cursorIndexOfT1percent)) {
          _tmpT1percent = null;
        } else {
          _tmpT1percent = _cursor.getFloat(_cursorIndexOfT1percent);
        }
        _item.setT1percent(_tmpT1percent);
        final String _tmpT1title;
        if (_cursor.isNull(_cursorIndexOfT1title)) {
          _tmpT1title = null;
        } else {
          _tmpT1title = _cursor.getString(_cursorIndexOfT1title);
        }
        _item.setT1title(_tmpT1title);
        final String _tmpT1subtitle;
        if (_cursor.isNull(_cursorIndexOfT1subtitle)) {
          _tmpT1subtitle = null;
        } else {
          _tmpT1subtitle = _cursor.getString(_cursorIndexOfT1subtitle);
        }
        _item.setT1subtitle(_tmpT1subtitle);
        final String _tmpT1subtitle1;
        if (_cursor.isNull(_cursorIndexOfT1subtitle1)) {
          _tmpT1subtitle1 = null;
        } else {
          _tmpT1subtitle1 = _cursor.getString(_cursorIndexOfT1subtitle1);
        }
        _item.setT1subtitle1(_tmpT1subtitle1);
        final Float _tmpT2percent;
        if (_cursor.isNull(_cursorIndexOfT2percent)) {
          _tmpT2percent = null;
        } else {
          _tmpT2percent = _cursor.getFloat(_cursorIndexOfT2percent);
        }
        _item.setT2percent(_tmpT2percent);
        final String _tmpT2title;
        if (_cursor.isNull(_cursorIndexOfT2title)) {
          _tmpT2title = null;
        } else {
          _tmpT2title = _cursor.getString(_cursorIndexOfT2title);
        }
        _item.setT2title(_tmpT2title);
        final String _tmpT2subtitle;
        if (_cursor.isNull(_cursorIndexOfT2subtitle)) {
          _tmpT2subtitle = null;
        } else {
          _tmpT2subtitle = _cursor.getString(_cursorIndexOfT2subtitle);
        }
        _item.setT2subtitle(_tmpT2subtitle);
        final String _tmpT2subtitle1;
        if (_cursor.isNull(_cursorIndexOfT2subtitle1)) {
          _tmpT2subtitle1 = null;
        } else {
          _tmpT2subtitle1 = _cursor.getString(_cursorIndexOfT2subtitle1);
        }
        _item.setT2subtitle1(_tmpT2subtitle1);
        final Float _tmpT3percent;
        if (_cursor.isNull(_cursorIndexOfT3percent)) {
          _tmpT3percent = null;
        } else {
          _tmpT3percent = _cursor.getFloat(_cursorIndexOfT3percent);
        }
        _item.setT3percent(_tmpT3percent);
        final String _tmpT3title;
        if (_cursor.isNull(_cursorIndexOfT3title)) {
          _tmpT3title = null;
        } else {
          _tmpT3title = _cursor.getString(_cursorIndexOfT3title);
        }
        _item.setT3title(_tmpT3title);
        final String _tmpT3subtitle;
        if (_cursor.isNull(_cursorIndexOfT3subtitle)) {
          _tmpT3subtitle = null;
        } else {
          _tmpT3subtitle = _cursor.getString(_cursorIndexOfT3subtitle);
        }
        _item.setT3subtitle(_tmpT3subtitle);
        final String _tmpT3subtitle1;
        if (_cursor.isNull(_cursorIndexOfT3subtitle1)) {
          _tmpT3subtitle1 = null;
        } else {
          _tmpT3subtitle1 = _cursor.getString(_cursorIndexOfT3subtitle1);
        }
        _item.setT3subtitle1(_tmpT3subtitle1);
        final String _tmpCreateddate;
        if (_cursor.isNull(_cursorIndexOfCreateddate)) {
          _tmpCreateddate = null;
        } else {
          _tmpCreateddate = _cursor.getString(_cursorIndexOfCreateddate);
        }
        _item.setCreateddate(_tmpCreateddate);
        final String _tmpUpdateddate;
        if (_cursor.isNull(_cursorIndexOfUpdateddate)) {
          _tmpUpdateddate = null;
        } else {
          _tmpUpdateddate = _cursor.getString(_cursorIndexOfUpdateddate);
        }
        _item.setUpdateddate(_tmpUpdateddate);
        final Integer _tmpDebug;
        if (_cursor.isNull(_cursorIndexOfDebug)) {
          _tmpDebug = null;
        } else {
          _tmpDebug = _cursor.getInt(_cursorIndexOfDebug);
        }
        final Boolean _tmpDebug_1;
        if (_tmpDebug == null) {
          _tmpDebug_1 = null;
        } else {
          _tmpDebug_1 = _tmpDebug != 0;
        }
        _item.setDebug(_tmpDebug_1);
        final Integer _tmpReadingmode;
        if (_cursor.isNull(_cursorIndexOfReadingmode)) {
          _tmpReadingmode = null;
        } else {
          _tmpReadingmode = _cursor.getInt(_cursorIndexOfReadingmode);
        }
        _item.setReadingmode(_tmpReadingmode);
        final Integer _tmpSpeakingmode;
        if (_cursor.isNull(_cursorIndexOfSpeakingmode)) {
          _tmpSpeakingmode = null;
        } else {
          _tmpSpeakingmode = _cursor.getInt(_cursorIndexOfSpeakingmode);
        }
        _item.setSpeakingmode(_tmpSpeakingmode);
        final Integer _tmpLevel;
        if (_cursor.isNull(_cursorIndexOfLevel)) {
          _tmpLevel = null;
        } else {
          _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
        }
        _item.setLevel(_tmpLevel);
        final Integer _tmpReadnotify;
        if (_cursor.isNull(_cursorIndexOfReadnotify)) {
          _tmpReadnotify = null;
        } else {
          _tmpReadnotify = _cursor.getInt(_cursorIndexOfReadnotify);
        }
        final Boolean _tmpReadnotify_1;
        if (_tmpReadnotify == null) {
          _tmpReadnotify_1 = null;
        } else {
          _tmpReadnotify_1 = _tmpReadnotify != 0;
        }
        _item.setReadnotify(_tmpReadnotify_1);
        final String _tmpReadtime;
        if (_cursor.isNull(_cursorIndexOfReadtime)) {
          _tmpReadtime = null;
        } else {
          _tmpReadtime = _cursor.getString(_cursorIndexOfReadtime);
        }
        _item.setReadtime(_tmpReadtime);
        final String _tmpTimezone;
        if (_cursor.isNull(_cursorIndexOfTimezone)) {
          _tmpTimezone = null;
        } else {
          _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
        }
        _item.setTimezone(_tmpTimezone);
        final Integer _tmpComprehension;
        if (_cursor.isNull(_cursorIndexOfComprehension)) {
          _tmpComprehension = null;
        } else {
          _tmpComprehension = _cursor.getInt(_cursorIndexOfComprehension);
        }
        final Boolean _tmpComprehension_1;
        if (_tmpComprehension == null) {
          _tmpComprehension_1 = null;
        } else {
          _tmpComprehension_1 = _tmpComprehension != 0;
        }
        _item.setComprehension(_tmpComprehension_1);
        // `totalNumberOfStar` is mapped to readerStars here too, keeping both read paths the same
        // as the bind.
        final Integer _tmpReaderStars;
        if (_cursor.isNull(_cursorIndexOfTotalNumberOfStar)) {
          _tmpReaderStars = null;
        } else {
          _tmpReaderStars = _cursor.getInt(_cursorIndexOfTotalNumberOfStar);
        }
        _item.setReaderStars(_tmpReaderStars);
        // Writing then incrementing keeps _index equal to the number of rows copied so far, which
        // equals the array length when the loop ends.
        _result[_index] = _item;
        _index++;
      }
      // Returned after the loop; the finally block still closes the cursor and releases the
      // statement before the caller gets the array.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because every type conversion this DAO needs, such as Boolean to
  // integer, is written out inline above rather than through separate converter classes.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
