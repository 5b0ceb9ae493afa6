// PLACEHOLDER (lead): replaced by a helper branch.
package device;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
public class DevicesDb {
    public DevicesDb(Context c, SQLiteDatabase.CursorFactory f) { }
    public ArrayList<Record> getRecords() { return new ArrayList<>(); }
    public static class Record {
        public int getStatus() { return 0; }
        public String getMode() { return ""; }
        public void setMode(String m) { }
        public String getName() { return ""; }
        public String getPort() { return ""; }
        public String getCode() { return ""; }
        public String getNote() { return ""; }
    }
}
