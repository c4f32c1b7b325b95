package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher's hook: called before and after the key is applied.
 */
public interface SQLiteDatabaseHook
{
    void preKey(SQLiteDatabase database);
    void postKey(SQLiteDatabase database);
}
