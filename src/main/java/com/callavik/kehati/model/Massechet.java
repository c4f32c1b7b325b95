/*
 * Represents a massechet whose chapter count and introduction text are read lazily from a
 * MishnaDatabase and cached in fields. Each lookup first reopens the database if it is closed,
 * then runs a stored query for ids 1 to 63. When it can't, the lookup keeps a default of 0 or an
 * empty string. The Parcel layout extends Item's with duration and note. The database and cached
 * values are not written, so a copy rebuilt from a Parcel needs setDatabase before any lookup.
 */
package com.callavik.kehati.model;

import android.database.Cursor;
import android.os.Parcel;

import app.data.DataException;
import app.database.AppConstants;
import app.database.MishnaDatabase;

import common.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class Massechet extends Item {
    public int prakimCount = 0;
    public String hakdama = null;
    /**
     * Typed as AppConstants, but every lookup casts it to MishnaDatabase.
     */
    public AppConstants database = null;

    // filled by readFromParcel from the superclass constructor, so they take no initializer
    public int duration;
    public String note;

    public Massechet(int id, String englishName, String hebrewName, AppConstants database) {
        super(id, englishName, hebrewName);
        this.database = database;
    }

    public Massechet(int id, String englishName, String hebrewName, AppConstants database, int duration) {
        super(id, englishName, hebrewName);
        this.database = database;
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public Massechet(Parcel source)
    {
        // Item(Parcel) dispatches to this class's readFromParcel, so all five parceled fields are
        // read here.
        super(source);
    }

    /**
     * duration stays 0, and note and database stay null.
     */
    public Massechet(Item source) {
        super(source);
    }

    public AppConstants getDatabase() {
        return database;
    }

    public void setDatabase(AppConstants database) {
        this.database = database;
    }

    public int getPrakimCount() throws DataException {
        // 0 doubles as "not loaded", so a massechet whose count stays 0 runs the query again on
        // every call.
        if(prakimCount == 0)
        {
            if(this.database == null) {
                throw new DataException();
            }
            int id = getId();
            MishnaDatabase mishnaDatabase = (MishnaDatabase) this.database;
            SQLiteDatabase db = mishnaDatabase.database;
            // The database is reopened if it is closed, and ready records whether that worked.
            // When it did not, the count stays 0.
            if (db == null || !db.isOpen()) {
                mishnaDatabase.ready = AppUtil.prepareDatabase(mishnaDatabase);
            }
            // Example: id 5 with a ready database takes the first column of the first row; id 0 or
            // 64 skips the query and the count stays 0.
            int count = 0;
            // valid massechet ids are 1..63
            if (mishnaDatabase.ready && id >= 1 && id <= 63) {
                Cursor cursor = mishnaDatabase.database.rawQuery(
                        mishnaDatabase.queries.get(MishnaDatabase.QueryKey.qPrakimNumInMassechet),
                        new String[]{Integer.toString(id)});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        count = cursor.getInt(0);
                    }
                    cursor.close();
                }
            }
            prakimCount = count;
        }
        return prakimCount;
    }

    public int getMishnaCount(int perekNumber)
            throws DataException {
        if(this.database == null) {
            throw new DataException();
        }
        // Not cached; each call asks the database for this massechet and chapter.
        return ((MishnaDatabase) this.database).getMishnaCount(this.getId(), perekNumber);
    }

    public String getHakdama() throws DataException {
        // Unlike the count, an empty result is cached as "" and not retried, because hakdama is
        // then non-null.
        if(hakdama == null)
        {
            if(this.database == null) {
                throw new DataException();
            }
            int id = getId();
            MishnaDatabase mishnaDatabase = (MishnaDatabase) this.database;
            SQLiteDatabase db = mishnaDatabase.database;
            if (db == null || !db.isOpen()) {
                mishnaDatabase.ready = AppUtil.prepareDatabase(mishnaDatabase);
            }
            String text = "";
            if (mishnaDatabase.ready && id >= 1 && id <= 63) {
                Cursor cursor = mishnaDatabase.database.rawQuery(
                        mishnaDatabase.queries.get(MishnaDatabase.QueryKey.qHakdamaById),
                        new String[]{Integer.toString(id)});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // The stored blob is passed through decompress to get the text.
                        text = mishnaDatabase.decompress(cursor.getBlob(0));
                    }
                    cursor.close();
                }
            }
            hakdama = text;
        }
        return hakdama;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {

        this.note = note;
    }

    public List<Integer> getPrakimNumbers()
            throws DataException {
        final List<Integer> items = new ArrayList<>();
        int prakimCount = getPrakimCount();
        // The loop includes both 0 and the count, so a count of 3 gives [0, 1, 2, 3] and a count
        // of 0 gives [0].
        for(int i = 0; i <= prakimCount; i++){
            items.add(i);
        }
        return items;
    }

    public List<Integer> getMishnaNumbers(int perekNumber)
            throws DataException {
        final List<Integer> items = new ArrayList<>();
        int mishnaCount = getMishnaCount(perekNumber);
        // Same inclusive range as getPrakimNumbers: a count of 2 gives [0, 1, 2].
        for(int i = 0; i <= mishnaCount; i++){
            items.add(i);
        }
        return items;
    }

    public static final Creator<Massechet> CREATOR = new Creator<Massechet>() {
        public Massechet createFromParcel(Parcel source) {
            return new Massechet(source);
        }

        public Massechet[] newArray(int size) {
            return new Massechet[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes the three Item fields in Item's order, then duration and note, matching
        // readFromParcel below.
        parcel.writeInt(getId());
        parcel.writeString(getEnglishName());
        parcel.writeString(getHebrewName());
        parcel.writeInt(duration);
        parcel.writeString(note);
    }

    @Override
    public void readFromParcel(Parcel in) {
        // super reads id and both names first, so the extra fields must come after them.
        super.readFromParcel(in);
        duration = in.readInt();
        note = in.readString();

    }
}
