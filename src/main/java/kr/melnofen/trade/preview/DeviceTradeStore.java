/*
 * Persists JSON records by string id in a table of an app-private SQLite database. Each record is
 * kept as JSON text. put replaces any row with the same id, get returns null when there is none,
 * and all returns every body. The methods synchronize on the store, so calls through one instance
 * do not interleave.
 */
package kr.melnofen.trade.preview;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceTradeStore implements TradeStore {
    private final SQLiteDatabase db;
    public DeviceTradeStore(Context context, String name) {
        // Write-ahead logging with synchronous FULL syncs each commit. The table is created only
        // if missing, so existing records survive reopening.
        db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        db.enableWriteAheadLogging(); db.execSQL("PRAGMA synchronous=FULL");
        db.execSQL("CREATE TABLE IF NOT EXISTS records(id TEXT PRIMARY KEY,body TEXT NOT NULL)");
    }
    @Override public synchronized JSONObject get(String id) throws Exception {
        try (Cursor c = db.rawQuery("SELECT body FROM records WHERE id=?", new String[]{id})) {
            return c.moveToFirst() ? new JSONObject(c.getString(0)) : null;
        }
    }
    @Override public synchronized void put(String id, JSONObject body) {
        ContentValues v = new ContentValues(); v.put("id", id); v.put("body", body.toString());
        // insertWithOnConflict returns -1 on failure, which is raised as JOURNAL_WRITE_FAILED.
        if (db.insertWithOnConflict("records", null, v, SQLiteDatabase.CONFLICT_REPLACE) < 0)
            throw new IllegalStateException("JOURNAL_WRITE_FAILED");
    }
    @Override public synchronized JSONArray all() throws Exception {
        JSONArray out = new JSONArray();
        // There is no ORDER BY, so rows come back in whatever order SQLite yields them.
        try (Cursor c = db.rawQuery("SELECT body FROM records", null)) {
            while (c.moveToNext()) out.put(new JSONObject(c.getString(0)));
        }
        return out;
    }
}
