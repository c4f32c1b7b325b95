package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher's exception: thrown when a database can't be opened.
 */
public class SQLiteException extends RuntimeException
{
    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
