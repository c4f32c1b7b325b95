/*
 * Adds an ordered, generic list of children to an Item. addItem appends to the list, and getItems
 * returns that same list, so callers that change it change the collection.
 */
package com.callavik.kehati.model;

import com.callavik.kehati.utils.App;

import java.util.ArrayList;
import java.util.List;

public class ItemCollection<T> extends Item {

    public List<T> items = new ArrayList<>();

    public ItemCollection(int id, String englishName, String hebrewName) {
        super(id, englishName, hebrewName);
    }

    public ItemCollection(String englishName, String hebrewName) {
        super(englishName, hebrewName);
    }

    public void addItem(T item){
        items.add(item);
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return (App.instance.isHebrew() ? getHebrewName() : getEnglishName());
    }
}
