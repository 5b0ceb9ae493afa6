/*
 * Opens an SQLite file at a fixed path, optionally prefixed by the pos.uds.root system property,
 * and reads its devices table into Record objects. SQLiteOpenHelper runs onCreate only when the
 * file is new, and with version 1 and an empty onUpgrade the schema is never migrated.
 */
package device;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

/** Reads the device table that the terminal's device daemon keeps beside its socket. */
public final class DevicesDb extends SQLiteOpenHelper {
    public static final String PATH = "/data/nicedata/devices.db";
    public static final String SCHEMA = "CREATE TABLE IF NOT EXISTS devices (name TEXT PRIMARY KEY, status INTEGER, port TEXT, code TEXT, note TEXT, mode TEXT)";

    /**
     * The path is built through File so getAbsolutePath gives a full name, e.g. root "/tmp/x"
     * gives /tmp/x/data/nicedata/devices.db.
     */
    public DevicesDb(Context context, SQLiteDatabase.CursorFactory factory) {
        // the same root as the daemon's socket (empty on the device)
        super(context, new File(System.getProperty("pos.uds.root", "") + PATH).getAbsolutePath(), factory, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SCHEMA);
    }

    /**
     * Empty, so raising the version would leave existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public final ArrayList<Record> getRecords() {
        ArrayList<Record> records = new ArrayList<>();
        // ORDER BY rowid returns rows in insertion order; columns are read by index 0 to 5, so
        // this SELECT list must match the Record constructor's order.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT name, status, port, code, note, mode FROM devices ORDER BY rowid", null);
        try {
            while (cursor.moveToNext()) {
                records.add(new Record(cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5)));
            }
        } finally {
            // Closed in finally so an exception while reading still releases the cursor.
            cursor.close();
        }
        return records;
    }

    /**
     * One row of the devices table; only mode can change after construction, and setMode changes
     * this object, not the database.
     */
    public static final class Record {
        private final String name;
        private final int status;
        private final String port;
        private final String code;
        private final String note;
        private String mode;

        public Record(String name, int status, String port, String code, String note, String mode) {
            this.name = name;
            this.status = status;
            this.port = port;
            this.code = code;
            this.note = note;
            this.mode = mode;
        }

        public final String getName() {
            return this.name;
        }

        public final int getStatus() {
            return this.status;
        }

        public final String getPort() {
            return this.port;
        }

        public final String getCode() {
            return this.code;
        }

        public final String getNote() {
            return this.note;
        }

        public final String getMode() {
            return this.mode;
        }

        public final void setMode(String mode) {
            this.mode = mode;
        }
    }
}
