/*
 * Holds a numeric id with an English and a Hebrew name, and passes them through a Parcel in the
 * order id, English, Hebrew. toString picks the name for the app's current language. Equality uses
 * the id and English name only.
 */
package com.callavik.kehati.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.callavik.kehati.utils.App;

public class Item implements Parcelable {
    public int id;
    public String englishName;
    public String hebrewName;

    public Item(int id, String englishName, String hebrewName)
    {
        this.id = id;
        this.englishName = englishName;
        this.hebrewName = hebrewName;
    }

    public Item(Item source)
    {
        // Copies only the three fields; a subclass built this way keeps its own defaults for
        // everything else.
        this.id = source.getId();
        this.englishName = source.getEnglishName();
        this.hebrewName = source.getHebrewName();
    }

    /**
     * id is left at 0 by this constructor.
     */
    public Item(String englishName, String hebrewName){
        this.englishName = englishName;
        this.hebrewName = hebrewName;
    }

    public static final Creator<Item> CREATOR = new Creator<Item>() {
        public Item createFromParcel(Parcel source) {
            // The Parcel argument selects the Item(Parcel) constructor, which calls
            // readFromParcel, so a subclass override of readFromParcel runs there too.
            return new Item(source);
        }

        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getEnglishName() {
        return englishName;
    }

    public String getHebrewName() {
        return hebrewName;
    }

    @Override
    public String toString() {
        // Relies on App.instance being set; Hebrew mode shows hebrewName.
        return App.instance.isHebrew() ? getHebrewName() : getEnglishName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(englishName);
        dest.writeString(hebrewName);
    }

    public void readFromParcel(Parcel in)
    {
        // Reads in the order writeToParcel writes, id then English then Hebrew; any other order
        // would shift every field.
        id = in.readInt();
        englishName = in.readString();
        hebrewName = in.readString();
    }

    public Item(Parcel parcel)
    {
        readFromParcel(parcel);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Item)) {
            return false;
        }
        Item item = (Item)obj;

        // Two items with the same id and English name are equal even if their Hebrew names differ.
        return this.id == item.getId() && this.getEnglishName().equals(item.getEnglishName());
    }
}
