/*
 * Gives a screen its readiness flag, database, layout inflater and current list of ids.
 */
package app.data;

import android.view.LayoutInflater;

import app.database.AppConstants;

import java.util.List;

public interface ScreenContext
{
  public boolean isReady();
  public AppConstants database();
  public LayoutInflater inflater();
  public List<Integer> indexes();
}
