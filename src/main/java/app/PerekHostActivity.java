/*
 * Callbacks a host screen offers to the drawer and pages: reading the current MishnaContainer,
 * jumping to a mishna by massechet, perek and mishna number, and opening the other screens or
 * sharing.
 */
package app;

import com.callavik.kehati.model.MishnaContainer;

/**
 * A screen that the bookmarks drawer and the pages can send the reader on from.
 */
public interface PerekHostActivity
{
    public MishnaContainer getCurrentMishna();
    public void openMishnaAt(int massechetId, int perekNum, int mishnaNum);
    public void openMishnaYomit();
    public void openPerekYomi();
    public void openSearch();
    public void openLeiluiNishmat();
    public void openAbout();
    public void openPerek();
    public void shareMishna();
}
