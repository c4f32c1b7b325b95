/*
 * Sits at the top of the hierarchy and holds Seder items, with names but with id left at 0.
 */
package com.callavik.kehati.model;

public class ShasStructure extends ItemCollection<Seder>{

    public ShasStructure(String englishName, String hebrewName) {
        super(englishName, hebrewName);
    }
}
