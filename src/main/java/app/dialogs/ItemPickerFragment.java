/*
 * Shows a list of item numbers in a dialog and reports the tapped position back to the host
 * activity. onCreate reads the numbers and the list type from the arguments. onCreateView hands
 * both to an ItemAdapter, which calls back into this fragment as its ResourceProvider for counts,
 * resources and an inflater. The click listener returns the choice and closes the dialog, so the
 * arguments must be set before the dialog is shown.
 */
package app.dialogs;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapters.ItemAdapter;
import app.types.ListType;
import app.database.AppConstants;
import app.database.MishnaDatabase;
import app.data.ResourceProvider;
import app.data.listener.TextListener;

import com.callavik.kehati.R;
import com.callavik.kehati.utils.App;

import java.util.List;

public class ItemPickerFragment extends DialogFragment implements ResourceProvider {

    public AppConstants repository;

    public ListView listView;
    /**
     * Read in onCreate from the "itemsNums" argument and shared with the adapter and countItems;
     * stays null when the fragment has no arguments.
     */
    public List<Integer> itemNumbers;
    public ListType listType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.instance.localeHelper.applyLocale(getActivity());
        if (getArguments() != null) {
            itemNumbers = getArguments().getIntegerArrayList("itemsNums");
            listType = (ListType) getArguments().get("listType");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_content_simple, container, false);

        listView = view.findViewById(R.id.items_list_view);
        listView.setOnItemClickListener(itemClickListener);
        // The adapter gets this fragment as its ResourceProvider, so it relies on countItems and
        // the getters below, which need the fragment to be attached to an activity.
        ItemAdapter itemAdapter = new ItemAdapter(getActivity(), this, listType, android.R.layout.simple_list_item_1, itemNumbers);
        listView.setAdapter(itemAdapter);

        return view;
    }

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
            // The selection is reported twice: as extras on the activity's own intent passed to
            // setResult, with the target request code as the result code, and directly through
            // onItemSelected. The host activity must implement TextListener, or the cast throws
            // ClassCastException.
            Intent intent = getActivity().getIntent();
            intent.putExtra("itemPosition", itemPosition);
            intent.putExtra("listType", listType);
            getActivity().setResult(getTargetRequestCode(), intent);
            ((TextListener)getActivity()).onItemSelected(listType, itemPosition);
            dismiss();
        }
    };

    @Override
    public void onDestroy(){
        // the database helper is created on demand so that it can be closed here
        if (repository==null) {
            repository = new MishnaDatabase(getActivity().getApplicationContext());
        }
        ((MishnaDatabase)repository).close();

        super.onDestroy();
    }

    //interface
    @Override
    public int countItems(ListType type) {
        // Only the type this dialog was opened with has items, and any other type counts as zero;
        // for example, two numbers opened for the same type give 2.
        if (type==listType) {
            return itemNumbers.size();
        } else {
            return 0;
        }
    }

    @Override
    public Resources getAppResources() {
        return getActivity().getResources();
    }

    @Override
    public LayoutInflater getInflater() {
        return getActivity().getLayoutInflater();
    }
}
