package com.garreno.readability.infra.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.garreno.readability.core.data.ObjectsConverter;
import com.garreno.readability.core.data.models.datamodels.ChildLoginModel;
import com.garreno.readability.core.data.models.datamodels.User;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UserDao_Impl implements UserDao {
  private final RoomDatabase __db;

  // The 10 columns of the insert are bound by position in bind(); both must change together.
  private final EntityInsertionAdapter<User> __insertionAdapterOfUser;

  // child_login holds the ChildLoginModel as JSON.
  private final ObjectsConverter __objectsConverter = new ObjectsConverter();

  private final SharedSQLiteStatement __preparedStmtOfClearTableData;

  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE: a second login of the same user (same id, or same parent, e-mail and token)
        // overwrites the stored row.
        return "INSERT OR REPLACE INTO `user` (`id`,`email`,`parent_id`,`first_name`,`last_name`,`legal_parent`,`token`,`add_reader_before_paywall`,`phone_number`,`child_login`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        stmt.bindLong(1, value.getUserId());
        stmt.bindString(2, value.getEmail());
        stmt.bindLong(3, value.getParentId());
        if (value.getFirstName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFirstName());
        }
        if (value.getLastName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getLastName());
        }
        if (value.getLegalParent() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getLegalParent());
        }
        stmt.bindString(7, value.getToken());
        stmt.bindLong(8, value.getShowReader());
        stmt.bindString(9, value.getPhoneNumber());
        final String _tmp = __objectsConverter.childLoginToJson(value.getChildLogin());
        if (_tmp == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp);
        }
      }
    };
    this.__preparedStmtOfClearTableData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM user";
        return _query;
      }
    };
  }

  @Override
  public long setUser(final User user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfUser.insertAndReturnId(user);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearTableData() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTableData.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTableData.release(_stmt);
    }
  }

  @Override
  public User getUser(final long id) {
    final String _sql = "SELECT * FROM user WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_id");
      final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "first_name");
      final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "last_name");
      final int _cursorIndexOfLegalParent = CursorUtil.getColumnIndexOrThrow(_cursor, "legal_parent");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfShowReader = CursorUtil.getColumnIndexOrThrow(_cursor, "add_reader_before_paywall");
      final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number");
      final int _cursorIndexOfChildLogin = CursorUtil.getColumnIndexOrThrow(_cursor, "child_login");
      final User _result;
      if (_cursor.moveToFirst()) {
        final long _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        final String _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        final long _tmpParentId = _cursor.getLong(_cursorIndexOfParentId);
        final String _tmpFirstName = _cursor.isNull(_cursorIndexOfFirstName) ? null : _cursor.getString(_cursorIndexOfFirstName);
        final String _tmpLastName = _cursor.isNull(_cursorIndexOfLastName) ? null : _cursor.getString(_cursorIndexOfLastName);
        final String _tmpLegalParent = _cursor.isNull(_cursorIndexOfLegalParent) ? null : _cursor.getString(_cursorIndexOfLegalParent);
        final String _tmpToken = _cursor.getString(_cursorIndexOfToken);
        final int _tmpShowReader = _cursor.getInt(_cursorIndexOfShowReader);
        final String _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
        final String _tmp = _cursor.isNull(_cursorIndexOfChildLogin) ? null : _cursor.getString(_cursorIndexOfChildLogin);
        final ChildLoginModel _tmpChildLogin = __objectsConverter.jsonToChildLogin(_tmp);
        _result = new User(_tmpUserId, _tmpEmail, _tmpParentId, _tmpFirstName, _tmpLastName, _tmpLegalParent, _tmpToken, _tmpShowReader, _tmpPhoneNumber, _tmpChildLogin);
      } else {
        // No row with this id.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // ObjectsConverter is built here, not provided by the app's builder.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
