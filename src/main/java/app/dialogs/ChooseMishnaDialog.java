/*
 * Lists the mishna ids passed in the fragment arguments, shows the text and reference title of
 * whichever id the user taps, and on OK hands the chosen id and the stored position to the hosting
 * activity. onCreate reads the arguments and onCreateView wires the views and listeners. The
 * database is created lazily by database() and shared by the item listener and onDestroy, which
 * closes it. Both OK and Cancel write a "mishnaId" extra into the activity's own intent and set it
 * as the result, with the target request code as the result code.
 */
package app.dialogs;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.MishnaIdAdapter;
import app.data.ScreenContext;
import app.database.AppConstants;
import app.database.MishnaDatabase;

import com.callavik.kehati.LeiluiNishmatActivity;
import com.callavik.kehati.R;

import java.util.List;

/*
 * This dialog is used for choosing a mishna from a list of mishna ids.
 */
public class ChooseMishnaDialog extends DialogFragment implements ScreenContext {

    public TextView selectedTitleView;
    public TextView sampleTextView;
    public Button okButton;
    public List<Integer> mishnaIds;
    public int selectedMishnaId = 0;
    public int position = 0;
    public AppConstants repository;


    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cast requires every adapter item to be an Integer, or it throws
            // ClassCastException.
            selectedMishnaId = (Integer) parent.getItemAtPosition(position);
            MishnaDatabase db = (MishnaDatabase) database();
            sampleTextView.setText(db.getMishnaText(selectedMishnaId));
            selectedTitleView.setText(db.getReferenceTitle(selectedMishnaId));
            // OK starts disabled in onCreateView and is enabled only here, so it can fire only
            // after an id has been tapped.
            okButton.setEnabled(true);
        }
    };

    public View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Return a result describing the selected mishna
            Intent intent = getActivity().getIntent();
            intent.putExtra("mishnaId", selectedMishnaId);
            getActivity().setResult(getTargetRequestCode(), intent);
            // The host activity must be a LeiluiNishmatActivity, or this cast throws
            // ClassCastException.
            LeiluiNishmatActivity leNishActivity = (LeiluiNishmatActivity) getActivity();
            // position comes from the "position" argument and defaults to 0 when that argument is
            // absent.
            leNishActivity.replaceItem(selectedMishnaId, position);
            dismiss();
        }
    };

    public View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Return a result with no mishna selected.
            Intent intent = getActivity().getIntent();
            intent.putExtra("mishnaId", 0);
            getActivity().setResult(getTargetRequestCode(), intent);
            dismiss();
        }
    };


    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public LayoutInflater inflater() {
        return getActivity().getLayoutInflater();
    }

    @Override
    public AppConstants database() {
        // The first call creates the database with the application context, and later calls return
        // that same instance until the dialog is destroyed.
        if (repository == null)
            repository = new MishnaDatabase(getActivity().getApplicationContext());
        return repository;
    }

    @Override
    public List<Integer> indexes() {
        return mishnaIds;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // When the "mishnaIds" key is absent, getIntegerArrayList returns null and the adapter
            // receives null. When there are no arguments at all, mishnaIds simply stays null.
            mishnaIds = getArguments().getIntegerArrayList("mishnaIds");
            position = getArguments().getInt("position",0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_mishna, container, false);
        ListView searchResultListView = view.findViewById(R.id.cm_searchListView);
        sampleTextView = view.findViewById(R.id.cm_mishnaSampleTextView);
        selectedTitleView = view.findViewById(R.id.cm_selectedMishnaTitle);
        Button cancelButton = view.findViewById(R.id.cm_cancelButton);
        cancelButton.setOnClickListener(cancelClickListener);
        okButton = view.findViewById(R.id.cm_okButton);
        okButton.setOnClickListener(okClickListener);
        searchResultListView.setOnItemClickListener(itemClickListener);
        // The adapter is built over mishnaIds and receives this dialog as its ScreenContext.
        MishnaIdAdapter resultAdapter = new MishnaIdAdapter(getActivity(), this, android.R.layout.simple_list_item_1, mishnaIds);
        searchResultListView.setAdapter(resultAdapter);
        // Each new view starts with no selection: OK is disabled, both text views are empty and
        // the id is back at 0.
        okButton.setEnabled(false);
        sampleTextView.setText("");
        selectedTitleView.setText("");
        selectedMishnaId = 0;
        return view;
    }

    @Override
    public void onDestroy() {
        // database() creates the database if it was never opened, so there is always an object to
        // close.
        MishnaDatabase db = (MishnaDatabase) database();
        db.close();
        super.onDestroy();
    }

}
