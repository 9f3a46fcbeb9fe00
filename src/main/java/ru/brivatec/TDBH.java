package ru.brivatec;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local cache of messenger messages: table msgs for driver/loader accounts, msgs2 for clients.
 * m_id is the server message id, so storing the same message twice fails (insert returns -1).
 */
public class TDBH extends SQLiteOpenHelper {

    static final String DB_NAME = "brivatec.db";
    static final int DB_VERSION = 1;

    public TDBH(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createMsgTable(db, "msgs");
        createMsgTable(db, "msgs2");
    }

    static void createMsgTable(SQLiteDatabase db, String table) {
        db.execSQL("create table " + table + " ("
                + "m_id integer primary key,"
                + "created_at integer,"
                + "sender_id integer,"
                + "grp_id integer,"
                + "me integer,"
                + "msg text,"
                + "sn text,"
                + "msg_type text,"
                + "attach_url text,"
                + "attach_thumb text,"
                + "guid text,"
                + "deleted_at integer,"
                + "status integer"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists msgs");
        db.execSQL("drop table if exists msgs2");
        onCreate(db);
    }
}
