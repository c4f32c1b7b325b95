/*
 * Lists mishna ids, and each row's text is the reference title that the screen's database gives
 * for that id.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.data.ScreenContext;
import app.database.MishnaDatabase;

import java.util.List;

/**
 * A list of mishna ids, each row showing the mishna's reference title.
 */
public class MishnaIdAdapter extends ArrayAdapter<Integer>
{
    public ScreenContext screen;

    public MishnaIdAdapter(Context context, ScreenContext screen, int layout, List<Integer> ids) {
        super(context, layout, ids);
        this.screen = screen;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // The screen's database must be a MishnaDatabase. The title is looked up each time a row
        // is drawn, recycled rows included.
        view.setText(((MishnaDatabase) screen.database()).getReferenceTitle(getItem(position)));
        return view;
    }
}
