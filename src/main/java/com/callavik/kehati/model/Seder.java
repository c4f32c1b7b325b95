/*
 * Groups Massechet items under a numbered, named order, and shows its name in the app's current
 * language.
 */
package com.callavik.kehati.model;

import com.callavik.kehati.utils.App;

public class Seder extends ItemCollection<Massechet> {

    public Seder(int id, String englishName, String hebrewName) {
        super(id, englishName, hebrewName);
    }

    @Override
    public String toString() {
        return (App.instance.isHebrew() ? getHebrewName() : getEnglishName());
    }
}
