/*
 * Checks GameSQLiteDatabase's static helpers on database files in the app's files directory.
 * execSQL and isTableExists report failure as false, and querySQL returns rows as a JSON array or
 * an empty string.
 */
package com.branozo.monsters;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GameSQLiteDatabaseTest extends GameTestBase {

    @Test
    public void helpersRunStatementsAndQueriesOnDatabaseFile() {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        String db = new File(dir, "game.db").getPath();
        assertFalse(GameSQLiteDatabase.execSQL(new File(dir, "none.db").getPath(), "CREATE TABLE t(id INTEGER)"));
        assertFalse(GameSQLiteDatabase.isTableExists(db, "items"));
        assertTrue(GameSQLiteDatabase.execSQL(db, "CREATE TABLE items(id INTEGER, name TEXT)"));
        assertTrue(GameSQLiteDatabase.execSQL(db, "INSERT INTO items VALUES(1, 'sword'), (2, NULL)"));
        assertTrue(GameSQLiteDatabase.isTableExists(db, "items"));
        // Every value comes back as a string, and a NULL column is left out of its row's object. A
        // query with no rows and a failing query both give an empty string.
        assertEquals("[{\"id\":\"1\",\"name\":\"sword\"},{\"id\":\"2\"}]",
                GameSQLiteDatabase.querySQL(db, "SELECT * FROM items ORDER BY id"));
        assertEquals("", GameSQLiteDatabase.querySQL(db, "SELECT * FROM items WHERE id = 3"));
        assertFalse(GameSQLiteDatabase.execSQL(db, "INSERT INTO missing VALUES(1)"));
        assertEquals("", GameSQLiteDatabase.querySQL(db, "SELECT * FROM missing"));
    }
}
