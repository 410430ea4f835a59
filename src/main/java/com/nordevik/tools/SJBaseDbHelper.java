/*
 * Opens a SQLite database kept in an sjsdk folder under the app's files directory. On first
 * creation it defines two tables with identical columns keyed by username, one for normal users
 * and one for tourist users.
 */
package com.nordevik.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class SJBaseDbHelper extends SQLiteOpenHelper {

    public static final int VERSION = 1;
    public static final String DB_NAME = "sjsdk.db";

    public SJBaseDbHelper(Context context) {
        super(context, getMyDatabaseName(context), null, VERSION);
    }

    /**
     * Creates the folder before returning the absolute path, since SQLite cannot create a file in
     * a missing directory.
     */
    private static String getMyDatabaseName(Context context) {
        String dbPath = context.getFilesDir().getAbsolutePath()+"/" + "sjsdk" + "/";
        File myDatabasePathName = new File(dbPath);
        if( !myDatabasePathName.exists() ) {
            myDatabasePathName.mkdirs();
        }
        return dbPath + DB_NAME;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE normal_user (username TEXT PRIMARY KEY, password TEXT, istourist TEXT, isbind TEXT, isphone TEXT, isidentity TEXT, logintime INTEGER)");
        db.execSQL("CREATE TABLE tourist_user (username TEXT PRIMARY KEY, password TEXT, istourist TEXT, isbind TEXT, isphone TEXT, isidentity TEXT, logintime INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int ov, int nv) {

    }
}
