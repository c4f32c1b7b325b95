/*
 * Supplies item counts for each list type, plus the app resources and inflater for building views.
 */
package app.data;

import android.content.res.Resources;
import android.view.LayoutInflater;

import app.types.ListType;

public interface ResourceProvider
{
  public int countItems(ListType type);
  public Resources getAppResources();
  public LayoutInflater getInflater();
}
