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
    public AppConstants context;

    public Query(AppConstants constants)
    {
        context = constants;
    }
}
