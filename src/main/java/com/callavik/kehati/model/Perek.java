package com.callavik.kehati.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.data.Reference;

/**
 * A chapter reference. Its start position is the chapter number offset by 4192, and its end is
 * sortIndex.
 */
public class Perek implements Parcelable, Reference {
    public int chapterNumber = 0;
    public int mishnaCount = 0;
    public int firstMishna = 0;
    public String title;
    public int sortIndex;

    public Perek(int chapterNumber, int mishnaCount, int firstMishna) {
        // Counts and numbers below 1 are stored as 0.
        this.chapterNumber = chapterNumber > 0 ? chapterNumber : 0;
        this.mishnaCount = mishnaCount > 0 ? mishnaCount : 0;
        this.firstMishna = firstMishna > 0 ? firstMishna : 0;
        this.title = null;
        this.sortIndex = 0;
    }

    public Perek(int chapterNumber, int mishnaCount, int firstMishna, int sortIndex) {
        this(chapterNumber, mishnaCount, firstMishna);
        this.sortIndex = sortIndex;
    }

    @Override
    public int getStart() {
        return getChapterNumber() + 4192 - 1;
    }

    public int getChapterNumber() {
        return chapterNumber;
    }

    public int getMishnaCount() {
        return mishnaCount;
    }

    public int getFirstMishna() {
        return firstMishna;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public int getEnd() {
        return sortIndex;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public static final Parcelable.Creator<Perek> CREATOR = new Creator<Perek>() {
        public Perek createFromParcel(Parcel source) {
            return new Perek(source);
        }

        public Perek[] newArray(int size) {
            return new Perek[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(chapterNumber);
        dest.writeInt(mishnaCount);
        dest.writeInt(firstMishna);
        dest.writeString(title);
        dest.writeInt(sortIndex);
    }

    public Perek(Parcel source)
    {
        chapterNumber = source.readInt();
        mishnaCount = source.readInt();
        firstMishna = source.readInt();
        title = source.readString();
        sortIndex = source.readInt();
    }
}
