package com.cynelin.vivimass.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO for ObjectItemVIDOfflineSaveDataInDevice. Each write runs in its own transaction on the
 * calling thread.
 */
public final class OfflineDeviceDao_Impl implements OfflineDeviceDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ObjectItemVIDOfflineSaveDataInDevice> __insertionAdapterOfObjectItemVIDOfflineSaveDataInDevice;

  private final EntityDeletionOrUpdateAdapter<ObjectItemVIDOfflineSaveDataInDevice> __updateAdapterOfObjectItemVIDOfflineSaveDataInDevice;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public OfflineDeviceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfObjectItemVIDOfflineSaveDataInDevice = new EntityInsertionAdapter<ObjectItemVIDOfflineSaveDataInDevice>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the key. A nonzero id is
        // stored as given. OR ABORT makes a duplicate tblid throw a constraint error.
        return "INSERT OR ABORT INTO `ObjectItemVIDOfflineSaveDataInDevice` (`tblid`,`uId`,`timeCreate`,`TBTTId`,`idVid`,`moneyTo`,`checkSumPass`,`content`,`codePay`,`money`,`moneyValueOnlineCard`,`moneyValueOfflineCard`,`fee`,`offsetSaveCard`,`cmdSaveInCard`,`checkSum`,`kieuChuyenTien`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ObjectItemVIDOfflineSaveDataInDevice value) {
        // Bind indices start at 1 and must follow the column order in createQuery().
        stmt.bindLong(1, value.getOfflineId());
        // A null string is bound as NULL because bindString rejects null.
        if (value.getuId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getuId());
        }
        stmt.bindLong(3, value.getTimeCreate());
        if (value.getTBTTId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTBTTId());
        }
        if (value.getIdVid() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getIdVid());
        }
        if (value.getMoneyTo() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMoneyTo());
        }
        if (value.getCheckSumPass() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCheckSumPass());
        }
        if (value.getContent() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getContent());
        }
        if (value.getCodePay() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getCodePay());
        }
        // The int fields are widened to long for binding. Their values are unchanged.
        stmt.bindLong(10, value.getMoney());
        stmt.bindLong(11, value.getMoneyValueOnlineCard());
        stmt.bindLong(12, value.getMoneyValueOfflineCard());
        stmt.bindLong(13, value.getFee());
        stmt.bindLong(14, value.getOffsetSaveCard());
        if (value.getCmdSaveInCard() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getCmdSaveInCard());
        }
        if (value.getCheckSum() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getCheckSum());
        }
        stmt.bindLong(17, value.getKieuChuyenTien());
      }
    };
    this.__updateAdapterOfObjectItemVIDOfflineSaveDataInDevice = new EntityDeletionOrUpdateAdapter<ObjectItemVIDOfflineSaveDataInDevice>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by tblid, which is parameter 18. tblid is also rewritten from parameter
        // 1 with the same value. If no row matches, nothing changes and no error is raised.
        return "UPDATE OR ABORT `ObjectItemVIDOfflineSaveDataInDevice` SET `tblid` = ?,`uId` = ?,`timeCreate` = ?,`TBTTId` = ?,`idVid` = ?,`moneyTo` = ?,`checkSumPass` = ?,`content` = ?,`codePay` = ?,`money` = ?,`moneyValueOnlineCard` = ?,`moneyValueOfflineCard` = ?,`fee` = ?,`offsetSaveCard` = ?,`cmdSaveInCard` = ?,`checkSum` = ?,`kieuChuyenTien` = ? WHERE `tblid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ObjectItemVIDOfflineSaveDataInDevice value) {
        stmt.bindLong(1, value.getOfflineId());
        if (value.getuId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getuId());
        }
        stmt.bindLong(3, value.getTimeCreate());
        if (value.getTBTTId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTBTTId());
        }
        if (value.getIdVid() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getIdVid());
        }
        if (value.getMoneyTo() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMoneyTo());
        }
        if (value.getCheckSumPass() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCheckSumPass());
        }
        if (value.getContent() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getContent());
        }
        if (value.getCodePay() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getCodePay());
        }
        stmt.bindLong(10, value.getMoney());
        stmt.bindLong(11, value.getMoneyValueOnlineCard());
        stmt.bindLong(12, value.getMoneyValueOfflineCard());
        stmt.bindLong(13, value.getFee());
        stmt.bindLong(14, value.getOffsetSaveCard());
        if (value.getCmdSaveInCard() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getCmdSaveInCard());
        }
        if (value.getCheckSum() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getCheckSum());
        }
        stmt.bindLong(17, value.getKieuChuyenTien());
        // This is the WHERE key, and it must equal the id bound at index 1.
        stmt.bindLong(18, value.getOfflineId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ObjectItemVIDOfflineSaveDataInDevice";
        return _query;
      }
    };
  }

  @Override
  public void insertOfflineDevice(final ObjectItemVIDOfflineSaveDataInDevice... offlineItems) {
    // This fails fast if the call is made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All items share one transaction, so a failure on any of them keeps none. An empty argument
      // list commits nothing.
      __insertionAdapterOfObjectItemVIDOfflineSaveDataInDevice.insert(offlineItems);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateOfflineDevice(final ObjectItemVIDOfflineSaveDataInDevice offlineItem) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of affected rows is dropped. The caller cannot tell whether a row matched.
      __updateAdapterOfObjectItemVIDOfflineSaveDataInDevice.handle(offlineItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken before the transaction starts. It is handed back in finally,
    // after endTransaction, so it returns to the pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // This removes every row. Nothing is filtered by uId or any other field.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<ObjectItemVIDOfflineSaveDataInDevice> findAllOfflineDeviceSync() {
    final String _sql = "SELECT * FROM ObjectItemVIDOfflineSaveDataInDevice";
    // The query has no bind arguments, so the count is 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor is read directly here rather than copied first.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // This throws IllegalArgumentException if the table has no such column, for example after a
      // schema change without a migration.
      final int _cursorIndexOfOfflineId = CursorUtil.getColumnIndexOrThrow(_cursor, "tblid");
      final int _cursorIndexOfUId = CursorUtil.getColumnIndexOrThrow(_cursor, "uId");
      final int _cursorIndexOfTimeCreate = CursorUtil.getColumnIndexOrThrow(_cursor, "timeCreate");
      final int _cursorIndexOfTBTTId = CursorUtil.getColumnIndexOrThrow(_cursor, "TBTTId");
      final int _cursorIndexOfIdVid = CursorUtil.getColumnIndexOrThrow(_cursor, "idVid");
      final int _cursorIndexOfMoneyTo = CursorUtil.getColumnIndexOrThrow(_cursor, "moneyTo");
      final int _cursorIndexOfCheckSumPass = CursorUtil.getColumnIndexOrThrow(_cursor, "checkSumPass");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfCodePay = CursorUtil.getColumnIndexOrThrow(_cursor, "codePay");
      final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
      final int _cursorIndexOfMoneyValueOnlineCard = CursorUtil.getColumnIndexOrThrow(_cursor, "moneyValueOnlineCard");
      final int _cursorIndexOfMoneyValueOfflineCard = CursorUtil.getColumnIndexOrThrow(_cursor, "moneyValueOfflineCard");
      final int _cursorIndexOfFee = CursorUtil.getColumnIndexOrThrow(_cursor, "fee");
      final int _cursorIndexOfOffsetSaveCard = CursorUtil.getColumnIndexOrThrow(_cursor, "offsetSaveCard");
      final int _cursorIndexOfCmdSaveInCard = CursorUtil.getColumnIndexOrThrow(_cursor, "cmdSaveInCard");
      final int _cursorIndexOfCheckSum = CursorUtil.getColumnIndexOrThrow(_cursor, "checkSum");
      final int _cursorIndexOfKieuChuyenTien = CursorUtil.getColumnIndexOrThrow(_cursor, "kieuChuyenTien");
      // Capacity is set to the row count, so the list does not grow while it is filled.
      final List<ObjectItemVIDOfflineSaveDataInDevice> _result = new ArrayList<ObjectItemVIDOfflineSaveDataInDevice>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ObjectItemVIDOfflineSaveDataInDevice _item;
        _item = new ObjectItemVIDOfflineSaveDataInDevice();
        _item.setOfflineId(_cursor.getLong(_cursorIndexOfOfflineId));
        if (_cursor.isNull(_cursorIndexOfUId)) {
          _item.setuId(null);
        } else {
          _item.setuId(_cursor.getString(_cursorIndexOfUId));
        }
        _item.setTimeCreate(_cursor.getLong(_cursorIndexOfTimeCreate));
        // A stored NULL overwrites the field default of "1".
        if (_cursor.isNull(_cursorIndexOfTBTTId)) {
          _item.setTBTTId(null);
        } else {
          _item.setTBTTId(_cursor.getString(_cursorIndexOfTBTTId));
        }
        if (_cursor.isNull(_cursorIndexOfIdVid)) {
          _item.setIdVid(null);
        } else {
          _item.setIdVid(_cursor.getString(_cursorIndexOfIdVid));
        }
        if (_cursor.isNull(_cursorIndexOfMoneyTo)) {
          _item.setMoneyTo(null);
        } else {
          _item.setMoneyTo(_cursor.getString(_cursorIndexOfMoneyTo));
        }
        if (_cursor.isNull(_cursorIndexOfCheckSumPass)) {
          _item.setCheckSumPass(null);
        } else {
          _item.setCheckSumPass(_cursor.getString(_cursorIndexOfCheckSumPass));
        }
        if (_cursor.isNull(_cursorIndexOfContent)) {
          _item.setContent(null);
        } else {
          _item.setContent(_cursor.getString(_cursorIndexOfContent));
        }
        if (_cursor.isNull(_cursorIndexOfCodePay)) {
          _item.setCodePay(null);
        } else {
          _item.setCodePay(_cursor.getString(_cursorIndexOfCodePay));
        }
        // The field is written directly because setMoney takes int. Going through the setter would
        // not compile without a cast that truncates values beyond int range.
        _item.money = _cursor.getLong(_cursorIndexOfMoney);
        // getInt narrows the stored value. Values written from these int fields always fit.
        _item.setMoneyValueOnlineCard(_cursor.getInt(_cursorIndexOfMoneyValueOnlineCard));
        _item.setMoneyValueOfflineCard(_cursor.getInt(_cursorIndexOfMoneyValueOfflineCard));
        _item.setFee(_cursor.getInt(_cursorIndexOfFee));
        _item.setOffsetSaveCard(_cursor.getInt(_cursorIndexOfOffsetSaveCard));
        if (_cursor.isNull(_cursorIndexOfCmdSaveInCard)) {
          _item.setCmdSaveInCard(null);
        } else {
          _item.setCmdSaveInCard(_cursor.getString(_cursorIndexOfCmdSaveInCard));
        }
        if (_cursor.isNull(_cursorIndexOfCheckSum)) {
          _item.setCheckSum(null);
        } else {
          _item.setCheckSum(_cursor.getString(_cursorIndexOfCheckSum));
        }
        _item.setKieuChuyenTien(_cursor.getInt(_cursorIndexOfKieuChuyenTien));
        _result.add(_item);
      }
      // An empty table gives an empty list, never null.
      return _result;
    } finally {
      // The cursor is closed and the query object is released back to Room's pool even if mapping
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No type converters are needed, since every column is a primitive or a String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
