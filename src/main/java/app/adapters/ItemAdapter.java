/*
 * Shows perek or mishna numbers as text rows. It lets ArrayAdapter build each TextView, then
 * replaces the text with the hakdama label for 0 or with the number in the app's numeral style.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.callavik.kehati.R;
import com.callavik.kehati.utils.App;

import app.data.ResourceProvider;
import app.database.HebrewNumbers;
import app.types.ListType;

import java.util.List;

/**
 * A list of perek or mishna numbers; entry 0 is the hakdama.
 */
public class ItemAdapter extends ArrayAdapter<Integer>
{
    public ResourceProvider provider;
    public ListType type;

    public ItemAdapter(Context context, ResourceProvider provider, ListType type, int layout, List<Integer> items) {
        super(context, layout, items);
        this.provider = provider;
        this.type = type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout given to the constructor must be a plain TextView, since the row is cast to
        // one.
        TextView view = (TextView) super.getView(position, convertView, parent);
        int number = getItem(position);
        if (number == 0) {
            view.setText(provider.getAppResources().getString(R.string.hakdama));
        } else {
            // numbers are written in Hebrew numerals when the app is in Hebrew
            view.setText(App.instance.isHebrew() ? HebrewNumbers.toHebrewNumeral(number) : String.valueOf(number));
        }
        return view;
    }
}
