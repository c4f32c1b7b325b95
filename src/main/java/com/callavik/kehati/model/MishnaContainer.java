/*
 * Carries one mishna's position, labels, texts and audio source between components as a
 * Parcelable, and exposes start, end and name through Reference. getStart derives a position from
 * id or, when id is not positive, from the massechet's id. getEnd returns duration and getName
 * returns source. The Parcel layout embeds the Massechet with writeParcelable, and the Parcel
 * constructor reads every field back in the same order.
 */
package com.callavik.kehati.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.data.Reference;
import app.database.AppConstants;

import java.util.ArrayList;

/**
 * One mishna entry with its texts. Its start and end positions come from id, massechet and
 * duration.
 */
public class MishnaContainer implements Parcelable, Reference {
    public int id;
    public String title;
    public String subtitle;
    public String reference;
    public Massechet massechet;
    public int perekNumber;
    public int mishnaNumber;
    public int duration;

    public String source;
    /**
     * Starts empty; addText appends to it, and getTexts returns this same list.
     */
    public ArrayList<String> texts = new ArrayList<>();

    public MishnaContainer(
            int id,
            Massechet massechet,
            int perekNumber,
            int mishnaNumber,
            String title,
            String subtitle,
            String reference,
            int duration) {
        // Delegates to the seven-argument constructor, which leaves duration 0, and then sets it.
        this(id, massechet, perekNumber, mishnaNumber, title, subtitle, reference);
        this.duration = duration;
    }

    public MishnaContainer(
            int id,
            Massechet massechet,
            int perekNumber,
            int mishnaNumber,
            String title,
            String subtitle,
            String reference) {
        this.id = id;
        this.massechet = massechet;
        this.perekNumber = perekNumber;
        this.mishnaNumber = mishnaNumber;
        this.title = title;
        this.subtitle = subtitle;
        this.reference = reference;
    }

    @Override
    public int getStart() {
        int id = getId();
        // Positive ids map to id - 1, so id 10 starts at 9.
        if(id > 0)
            return id - 1;
        Massechet m = getMassechet();

        // For id 0 or below, massechet must be set; a massechet id of 5 gives 5 + 4192 + 525 - 1 =
        // 4721.
        return m.getId() + 4192 + 525 - 1;
    }

    public int getId() {
        return id;
    }

    public void setDatabase(AppConstants database) {
        // Requires massechet to be non-null; sets the database on that same Massechet object.
        this.massechet.setDatabase(database);
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getReference() {
        return reference;
    }

    public Massechet getMassechet() {
        return massechet;
    }

    public int getMishnaNumber() {
        return mishnaNumber;
    }

    public int getPerekNumber() {
        return perekNumber;
    }

    public ArrayList<String> getTexts() {
        return texts;
    }


    @Override
    public String getName() {
        return source;
    }

    @Override
    public int getEnd() {
        return duration;
    }


    public void setSource(String source) {
        this.source = source;
    }

    public void addText(String text) {
        texts.add(text);
    }


    public static final Parcelable.Creator<MishnaContainer> CREATOR = new Creator<MishnaContainer>() {
        public MishnaContainer createFromParcel(Parcel source) {
            return new MishnaContainer(source);
        }

        public MishnaContainer[] newArray(int size) {
            return new MishnaContainer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(reference);
        // writeParcelable records the class name, so reading uses Massechet.CREATOR for a
        // Massechet and Item.CREATOR for a plain Item.
        dest.writeParcelable(massechet, flags);
        dest.writeInt(perekNumber);
        dest.writeInt(mishnaNumber);
        // The order here must match the Parcel constructor: id, title, subtitle, reference,
        // massechet, perek, mishna, texts, source, duration.
        dest.writeStringList(texts);
        dest.writeString(source);
        dest.writeInt(duration);
    }

    public MishnaContainer(Parcel source)
    {
        id = source.readInt();
        title = source.readString();
        subtitle = source.readString();
        reference = source.readString();
        // The Massechet class loader lets the Parcel find the stored class.
        Parcelable parcelable = source.readParcelable(Massechet.class.getClassLoader());
        if(parcelable != null) {
            if(parcelable instanceof Massechet) {
                this.massechet = (Massechet) parcelable;
            }
            else if(parcelable instanceof Item) {
                // A plain Item is wrapped into a Massechet with its id and names, leaving
                // duration, note and database unset; a null value leaves massechet null.
                this.massechet = new Massechet((Item)parcelable);
            }
        }
        perekNumber = source.readInt();
        mishnaNumber = source.readInt();
        // Appends to the texts list already created by the field initializer.
        source.readStringList(texts);
        this.source = source.readString();
        this.duration = source.readInt();
    }
}
