package com.cn.belveto.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * Opens an SQLite database by name. The create statements run when the database file is first
 * created (and again on a version upgrade, so they should say "if not exists").
 */
public class DatabaseService {

    protected SQLiteDatabase database;
    private final SQLiteOpenHelper openHelper;

    public DatabaseService(Context context, String name, int version, final List<String> createStatements) {
        openHelper = new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : createStatements) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                onCreate(db);
            }
        };
    }

    public void open() {
        database = openHelper.getWritableDatabase();
    }
}
