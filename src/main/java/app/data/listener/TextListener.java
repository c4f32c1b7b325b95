/*
 * Callbacks for moving through the text: a new range, a chosen tractate, or a tapped list item.
 */
package app.data.listener;

import com.callavik.kehati.model.Massechet;

import app.types.ListType;

public interface TextListener
{
  public void onRangeChanged(int massechetId, int perekNum, int mishnaNum);
  public void onTractateSelected(Massechet tract);
  public void onItemSelected(ListType type, int position);
}
