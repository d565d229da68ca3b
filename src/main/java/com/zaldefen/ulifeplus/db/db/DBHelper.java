/*
 * Creates and upgrades the app's local SQLite database through Android's SQLiteOpenHelper.
 * onCreate builds the user, device, push and player tables from the DbConstants names, each with
 * an autoincrement _id key. On a version change, onUpgrade drops every table listed in
 * sqlite_master except the two SQLite and Android bookkeeping tables, then recreates the schema,
 * so all stored rows are lost.
 */
package com.zaldefen.ulifeplus.db.db;

import static com.zaldefen.ulifeplus.db.DbConstants.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.zaldefen.ulifeplus.AppLocal;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "zaldefen.db";

    /**
     * Raising this number makes the next open run onUpgrade, which wipes all data.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Uses AppLocal.context, which must be set before the database is first opened;
     * SQLiteOpenHelper opens nothing until getWritableDatabase or getReadableDatabase is called.
     */
    public DBHelper() {
        super(AppLocal.context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet, inside its own
     * transaction.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTb(db);
    }

    private void createTb(SQLiteDatabase db) {
        createUserTable(db);
        createDeviceTable(db);
        createPushTable(db);
        createPlayerTable(db);
    }

    private void createUserTable(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(TB_USER).append("(");
        // BaseColumns._ID is the column _id; Bean2SqlHelper leaves any _id field out so SQLite
        // assigns the key.
        builder.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        builder.append(COL_USER).append(" TEXT,");
        builder.append(COL_NAME).append(" TEXT,");
        builder.append(COL_PASSWORD).append(" TEXT,");
        builder.append(COL_PHONE).append(" TEXT,");
        builder.append(COL_EMAIL).append(" TEXT,");
        builder.append(COL_RESETPWD_TS).append(" INTEGER,");
        builder.append(COL_REGISTER_TS).append(" INTEGER,");
        builder.append(COL_PUSHSTATE).append(" INTEGER,");
        builder.append(COL_LOGIN_TS).append(" INTEGER,");
        // The last column has no trailing comma, so a column added after it needs a comma added
        // here.
        builder.append(COL_CTRL_TS).append(" INTEGER");
        builder.append(");");

        db.execSQL(builder.toString());
    }

    private void createDeviceTable(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(TB_DEVICE).append("(");
        builder.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        builder.append(COL_USER).append(" TEXT,");
        builder.append(COL_UID).append(" TEXT,");
        builder.append(COL_NAME).append(" TEXT,");
        // owner, state and dev_ability have TEXT affinity, so numbers written to them are stored
        // as text.
        builder.append(COL_OWNER).append(" TEXT,");
        builder.append(COL_DETAIL).append(" TEXT,");
        builder.append(COL_STATE).append(" TEXT,");
        builder.append(COL_DEV_ABILITY).append(" TEXT,");
        builder.append(COL_BIND_TS).append(" INTEGER,");
        builder.append(COL_LOGIN_TS).append(" INTEGER,");
        builder.append(COL_PUSH_ENABLE).append(" INTERGER,");
        builder.append(COL_CTRL_TS).append(" INTEGER");
        builder.append(");");
        db.execSQL(builder.toString());
    }

    private void createPushTable(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(TB_PUSH).append("(");
        builder.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        builder.append(COL_USER).append(" TEXT,");
        builder.append(COL_UID).append(" TEXT,");
        builder.append(COL_DETAIL).append(" TEXT,");
        builder.append(COL_PUSH_TS).append(" INTEGER,");
        // Holds PUSH_READ or PUSH_UNREAD.
        builder.append(COL_PUSH_READ).append(" INTEGER,");
        builder.append(COL_ARRIVE_TS).append(" INTEGER");
        builder.append(");");
        db.execSQL(builder.toString());
    }

    private void createPlayerTable(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(TB_PLAYER).append("(");
        builder.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        // Each row holds a uid, a player_mode value from the PLAYER_MODE constants, a focus value
        // and up to three more uids.
        builder.append(COL_UID).append(" TEXT,");
        builder.append(COL_PLAYER_MODE).append(" INTEGER,");
        builder.append(COL_PLAYER_FOCUS).append(" INTEGER,");
        builder.append(COL_PLAYER_UID1).append(" TEXT,");
        builder.append(COL_PLAYER_UID2).append(" TEXT,");
        builder.append(COL_PLAYER_UID3).append(" TEXT");
        builder.append(");");
        db.execSQL(builder.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // drop every user table and recreate the schema
        try {
            // Lists every table, including sqlite_sequence and android_metadata; those two are
            // skipped because SQLite refuses to drop sqlite_sequence and android_metadata belongs
            // to Android.
            String sql = "select name from sqlite_master where type='table' order by name";
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String tn = cursor.getString(cursor.getColumnIndex("name"));
                if (tn.equalsIgnoreCase("android_metadata") || tn.equalsIgnoreCase("sqlite_sequence"))
                    continue;
                sql = "DROP TABLE " + tn;
                db.execSQL(sql);
            }
            // Runs inside the upgrade transaction; an exception is rethrown so the transaction
            // rolls back and the schema is not left partly dropped.
            onCreate(db);
        } catch (Exception e) {
            e.printStackTrace();
            // Wrapping the error in a RuntimeException lets it leave onUpgrade, so the open call
            // that triggered the upgrade fails too.
            throw new RuntimeException(e);
        }
    }
}
