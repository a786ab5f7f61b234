/*
 * Builds an SQLiteOpenHelper over game.db that runs the CREATE_TABLES statements in order when the
 * file is first created, and hands out its database wrapped in an SQLiteDatabaseHolder. The tables
 * link through plain integer columns such as category_id, player_id and achievement_id, with no
 * foreign key constraints.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Opens the game database, game.db, and creates the tables that GameContentProvider maps.
 */
public class GameDatabaseHelper {

    private static final String DATABASE_NAME = "game.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * AUTOINCREMENT on every _id means an id is never reused after a delete, so ids start at 1 in
     * a new database and keep rising.
     */
    private static final String[] CREATE_TABLES = {
            "CREATE TABLE categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)",
            "CREATE TABLE achievements (_id INTEGER PRIMARY KEY AUTOINCREMENT, category_id INTEGER, name TEXT)",
            "CREATE TABLE game_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value TEXT)",
            "CREATE TABLE rule_actions (_id INTEGER PRIMARY KEY AUTOINCREMENT, rule TEXT, action TEXT)",
            "CREATE TABLE player (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)",
            "CREATE TABLE player_progress (_id INTEGER PRIMARY KEY AUTOINCREMENT, player_id INTEGER, achievement_id INTEGER, progress INTEGER)",
            "CREATE TABLE player_actions (_id INTEGER PRIMARY KEY AUTOINCREMENT, player_id INTEGER, action TEXT)",
    };

    private final SQLiteOpenHelper openHelper;

    public GameDatabaseHelper(Context context) {
        openHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // onCreate runs only when game.db does not exist yet, so statements added here do
                // not reach an existing database.
                for (String sql : CREATE_TABLES) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public SQLiteDatabaseHolder getWritableDatabase() {
        // Each call makes a new holder, but SQLiteOpenHelper keeps the database it opened, so all
        // holders share one SQLiteDatabase.
        return new SQLiteDatabaseHolder(openHelper.getWritableDatabase());
    }
}
