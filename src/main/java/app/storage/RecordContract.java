/*
 * Names the table and columns that DatabaseHelper uses to create, insert, query and delete
 * records. The static getters and the Companion forwarders all return these same constants.
 */
package app.storage;

import android.provider.BaseColumns;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * BaseColumns adds _ID and _COUNT names, but the table DatabaseHelper creates keys its rows on
 * SEQNO instead.
 */
public final class RecordContract implements BaseColumns {
  public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
  public static final String TABLE_NAME = "R_TRAN";
  /**
   * SEQNO is the autoincrement key and also the column that deleteByUserId matches.
   */
  public static final String COLUMN_SEQNO = "SEQNO";
  public static final String COLUMN_SAVETIME = "SAVETIME";
  public static final String COLUMN_RDATA = "R_DATA";

  public static final String getColumnSeqNo() {
    return COLUMN_SEQNO;
  }

  public static final String getColumnRdata() {
    return COLUMN_RDATA;
  }

  public static final String getColumnSaveTime() {
    return COLUMN_SAVETIME;
  }

  public static final String getTableName() {
    return TABLE_NAME;
  }

  public static final class Companion {
    public Companion() {
    }

    public final String getColumnSeqNo() {
      return RecordContract.getColumnSeqNo();
    }

    public final String getColumnRdata() {
      return RecordContract.getColumnRdata();
    }

    public final String getColumnSaveTime() {
      return RecordContract.getColumnSaveTime();
    }

    public final String getTableName() {
      return RecordContract.getTableName();
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }
}
