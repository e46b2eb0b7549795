/*
 * Opens the app's local chat store, a SQLite file named chat.db at schema version 1 with a single
 * chat table. Raw SQL and content values are passed straight through to the readable or writable
 * database.
 */
package grand.kreidie;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChatDatabase extends SQLiteOpenHelper {

    public ChatDatabase(Context context) {
        super(context, "chat.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id auto-increments, so inserts can leave it out; the sender and receiver ids and the
        // sent flag are integers, temp_image is a blob and every other column is text.
        db.execSQL("create table chat (id integer primary key autoincrement, message text, voice text, image text, "
                + "video text, location text, sender_id integer, receiver_id integer, local_image_path text, "
                + "local_voice_path text, sent integer, created_time text, temp_image blob)");
    }

    /**
     * Empty, so raising the version number passed to the constructor leaves the existing table
     * exactly as it was.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The cursor comes back open, and the caller must close it.
     */
    public Cursor query(String sql) {
        return getReadableDatabase().rawQuery(sql, null);
    }

    public void execute(String sql) {
        getWritableDatabase().execSQL(sql);
    }

    /**
     * Returns the new row id, or -1 when the insert fails, as SQLiteDatabase.insert does.
     */
    public long insert(String table, ContentValues values) {
        return getWritableDatabase().insert(table, null, values);
    }
}
