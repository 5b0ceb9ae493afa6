/*
 * Keeps saved records in one SQLite table through Android's SQLiteOpenHelper. The table layout
 * comes from RecordContract's names. onCreate builds the table, and a version change in either
 * direction drops it and builds it again empty. insertRecord adds rows, queryAll reads every row
 * back as RecordEntry objects, and deleteByUserId removes rows by the SEQNO column. Every
 * operation opens the database with getWritableDatabase.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DatabaseHelper extends SQLiteOpenHelper {
  public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
  /**
   * SQLiteOpenHelper compares this with the version stored in the file; any difference runs
   * onUpgrade or onDowngrade, and both wipe the table.
   */
  public static final int DATABASE_VERSION = 1;
  public static final String DATABASE_NAME = "ExampleSqlite.db";
  /**
   * SEQNO is an autoincrement integer key, so SQLite assigns it on insert; SAVETIME and R_DATA are
   * plain text columns.
   */
  public static final String CREATE_TABLE_SQL = "CREATE TABLE " + RecordContract.Companion.getTableName() + " (" + RecordContract.Companion.getColumnSeqNo() + " integer primary key autoincrement," + RecordContract.Companion.getColumnSaveTime() + " TEXT," + RecordContract.Companion.getColumnRdata() + " TEXT)";
  public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + RecordContract.Companion.getTableName();

  public DatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory) {
    super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    Intrinsics.checkNotNullParameter(context, "context");
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    Intrinsics.checkNotNullParameter(db, "db");
    db.execSQL(CREATE_TABLE_SQL);
  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Intrinsics.checkNotNullParameter(db, "db");
    // A downgrade is handled exactly like an upgrade: drop, then recreate empty.
    onUpgrade(db, oldVersion, newVersion);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Intrinsics.checkNotNullParameter(db, "db");
    db.execSQL(DROP_TABLE_SQL);
    onCreate(db);
  }

  public final boolean deleteByUserId(String userid) {
    Intrinsics.checkNotNullParameter(userid, "userid");
    SQLiteDatabase db = this.getWritableDatabase();
    String tableName = RecordContract.Companion.getTableName();
    String seqNoColumn = RecordContract.Companion.getColumnSeqNo();
    String[] whereArgs = new String[]{userid};
    // The string is bound as an argument rather than spliced into the SQL, and it is compared with
    // the integer SEQNO column. True is returned whether zero or many rows matched.
    db.delete(tableName, seqNoColumn + " = ?", whereArgs);
    return true;
  }

  public final boolean insertRecord(RecordEntry RTable) {
    Intrinsics.checkNotNullParameter(RTable, "RTable");
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    // Only the time and data are written; the entry's seqNo is ignored, so the new row takes its
    // key from autoincrement.
    values.put(RecordContract.Companion.getColumnSaveTime(), RTable.getSaveTime());
    values.put(RecordContract.Companion.getColumnRdata(), RTable.getRdata());
    db.insert(RecordContract.Companion.getTableName(), null, values);
    return true;
  }

  @SuppressLint({"Range"})
  public final ArrayList<RecordEntry> queryAll() {
    Cursor cursor = null;
    ArrayList<RecordEntry> array_list = new ArrayList();
    // A writable handle is opened even for this read so that the catch block can run CREATE TABLE
    // on it.
    SQLiteDatabase db = this.getWritableDatabase();

    try {
      cursor = db.rawQuery("select * from " + RecordContract.Companion.getTableName(), null);
    } catch (SQLiteException e) {
      // table missing: create it and report no records
      db.execSQL(CREATE_TABLE_SQL);
      return new ArrayList();
    }

    Intrinsics.checkNotNull(cursor);
    // moveToFirst is false on an empty table, which leaves the list empty; otherwise rows are read
    // until the cursor passes the last one.
    if (cursor.moveToFirst()) {
      while (!cursor.isAfterLast()) {
        int seqNo = cursor.getInt(cursor.getColumnIndex(RecordContract.Companion.getColumnSeqNo()));
        String saveTime = cursor.getString(cursor.getColumnIndex(RecordContract.Companion.getColumnSaveTime()));
        // A row with NULL in SAVETIME or R_DATA makes this check throw, so queryAll ends with an
        // exception instead of a list.
        Intrinsics.checkNotNullExpressionValue(saveTime, "cursor.getString(cursor.…try.COLUMN_SAVEDATETIME))");
        String rdata = cursor.getString(cursor.getColumnIndex(RecordContract.Companion.getColumnRdata()));
        Intrinsics.checkNotNullExpressionValue(rdata, "cursor.getString(cursor.…aBaseEntry.COLUMN_RDATA))");
        RecordEntry RTable = new RecordEntry(seqNo, saveTime, rdata);
        array_list.add(RTable);
        cursor.moveToNext();
      }
    }
    cursor.close();
    return array_list;
  }

  /**
   * Immutable holder for one row; the constructor rejects null text, and seqNo only matters for
   * rows read back by queryAll.
   */
  public static final class RecordEntry {
    public final int seqNo;
    public final String saveTime;
    public final String Rdata;

    public final String getRdata() {
      return this.Rdata;
    }

    public final String getSaveTime() {
      return this.saveTime;
    }

    public final int getSeqNo() {
      return this.seqNo;
    }

    public RecordEntry(int seqNo, String saveTime, String Rdata) {
      Intrinsics.checkNotNullParameter(saveTime, "saveTime");
      Intrinsics.checkNotNullParameter(Rdata, "Rdata");
      this.seqNo = seqNo;
      this.saveTime = saveTime;
      this.Rdata = Rdata;
    }
  }

  public static final class Companion {
    public Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }
}
