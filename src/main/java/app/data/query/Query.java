package app.data.query;

import app.database.AppConstants;

/*
 Base class for queries over the mishna data
*/
public abstract class Query
{
    /**
     * Subclasses cast this to MishnaDatabase, so it must be one.
     */
    public AppConstants database;

    public Query(AppConstants database)
    {
        this.database = database;
    }
}
