/*
 * The word store: one row per dictation, with its text, a placed flag (0 held, 1 placed) and its
 * word count, so the score is a sum instead of a scan of every text. FoxInput writes it, Den reads
 * it; both share the one instance from get().
 */
package app.alroto.den;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class Trail extends SQLiteOpenHelper {
  private static Trail one;

  private Trail(Context context) { super(context, "trail.db", null, 1); }

  // The application context keeps the shared instance from holding on to an activity or service.
  static synchronized Trail get(Context context) {
    if (one == null) one = new Trail(context.getApplicationContext());
    return one;
  }

  @Override public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE words (_id INTEGER PRIMARY KEY, text TEXT NOT NULL,"
        + " placed INTEGER NOT NULL DEFAULT 0, count INTEGER NOT NULL)");
  }

  @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {}

  // Saves dictated words as held and returns the row's id for place().
  long hold(String text) {
    ContentValues row = new ContentValues();
    row.put("text", text);
    String trimmed = text.trim();
    row.put("count", trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length);
    return getWritableDatabase().insertOrThrow("words", null, row);
  }

  void place(long id) {
    ContentValues row = new ContentValues();
    row.put("placed", 1);
    getWritableDatabase().update("words", row, "_id = ?", new String[]{Long.toString(id)});
  }

  // Words in placed rows.
  int count() {
    return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
        "SELECT ifnull(sum(count), 0) FROM words WHERE placed = 1", null);
  }

  // Column 0 the text, column 1 the placed flag, newest first.
  Cursor recent() {
    return getReadableDatabase().rawQuery(
        "SELECT text, placed FROM words ORDER BY _id DESC", null);
  }
}
