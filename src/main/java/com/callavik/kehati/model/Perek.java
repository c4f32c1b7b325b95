/*
 * Describes a chapter and an optional range of mishnayot within it, and serves as a Reference
 * whose start comes from the chapter number and whose end is duration. The constructors turn
 * negative numbers into 0, and title stays null until setTitle is called. The Parcel form writes
 * and reads all five fields in one order.
 */
package com.callavik.kehati.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.data.Reference;

/**
 * A chapter reference. Its start position is the chapter number offset by 4192, and its end is
 * duration.
 */
public class Perek implements Parcelable, Reference {
    public int chapterNumber = 0;
    public int fromMishna = 0;
    public int toMishna = 0;
    public String title;
    public int duration;

    public Perek(int chapterNumber, int fromMishna, int toMishna) {
        // Example: Perek(-2, 3, 0) stores chapter 0, from 3, to 0.
        this.chapterNumber = chapterNumber > 0 ? chapterNumber : 0;
        this.fromMishna = fromMishna > 0 ? fromMishna : 0;
        this.toMishna = toMishna > 0 ? toMishna : 0;
        this.title = null;
        this.duration = 0;
    }

    public Perek(int chapterNumber, int fromMishna, int toMishna, int duration) {
        this(chapterNumber, fromMishna, toMishna);
        this.duration = duration;
    }

    @Override
    public int getStart() {
        // Chapter 1 gives 1 + 4192 - 1 = 4192; a chapter clamped to 0 gives 4191.
        return getChapterNumber() + 4192 - 1;
    }

    public int getChapterNumber() {
        return chapterNumber;
    }

    public int getFromMishna() {
        return fromMishna;
    }

    public int getToMishna() {
        return toMishna;
    }

    @Override
    public String getName() {
        // null unless setTitle was called or a Parcel carried a title.
        return title;
    }

    @Override
    public int getEnd() {
        return duration;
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
        dest.writeInt(fromMishna);
        dest.writeInt(toMishna);
        dest.writeString(title);
        dest.writeInt(duration);
    }

    public Perek(Parcel source)
    {
        // Reads in writeToParcel's order; values from a Parcel are not clamped the way the
        // constructors clamp them.
        chapterNumber = source.readInt();
        fromMishna = source.readInt();
        toMishna = source.readInt();
        title = source.readString();
        duration = source.readInt();
    }
}
