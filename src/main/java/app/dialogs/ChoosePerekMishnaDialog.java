/*
 * Lets the user pick a perek and a mishna within one massechet from two number lists, previews the
 * selected text and title, and on OK reports the massechet id and both positions to the host
 * through TextListener.onRangeChanged. onCreateView builds both lists, scrolls to the stored perek
 * and, after 150 ms, has ScrollToPerekTask simulate a click on it. That perek click reloads the
 * mishna list and schedules ScrollToMishnaTask, which simulates a mishna click that highlights the
 * row and refreshes the preview. The positions, the mishnaNums list, the cached massechet and the
 * lazily created repository are shared by all handlers, and onDestroy closes the repository.
 * Position 0 in either list stands for the introduction.
 */
package app.dialogs;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.ItemAdapter;
import app.types.ListType;
import app.data.DataException;
import app.data.ResourceProvider;
import app.data.listener.TextListener;
import app.database.AppConstants;
import app.database.MishnaDatabase;
import common.util.AppUtil;

import com.callavik.kehati.R;
import com.callavik.kehati.model.Massechet;
import com.callavik.kehati.utils.App;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/*
 * This dialog is used for choosing a specific perek and mishna.
 */
public class ChoosePerekMishnaDialog extends DialogFragment implements ResourceProvider {

    public TextView selectedMishnaView, selectedPerekView;
    public TextView sampleTextView;
    public TextView selectedTitleView;
    public Button okButton;
    public ListView mishnaListView, perekListView;
    public Massechet massechet;
    public List<Integer> mishnaNums;
    public List<Integer> perekNums;
    public int massechetId = 1;
    public int mishnaPosition = 0;
    public int perekPosition = 0;
    public AppConstants repository;

    public AdapterView.OnItemClickListener mishnaClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Resets the previously highlighted cell to white before the new cell is highlighted.
            if (selectedMishnaView != null)
                selectedMishnaView.setBackground(getResources().getDrawable(android.R.color.white));
            // The list position is used directly as the mishna number in the text query, so
            // tapping row 3 previews mishna 3 of the current perek.
            mishnaPosition = position;
            refreshSampleText();
            TextView cell = view.findViewById(android.R.id.text1);
            cell.setBackground(getResources().getDrawable(R.color.turquoise_green));
            selectedMishnaView = cell;
            okButton.setEnabled(true);
        }
    };

    public AdapterView.OnItemClickListener perekClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (selectedPerekView != null)
                selectedPerekView.setBackground(getResources().getDrawable(android.R.color.white));
            perekPosition = position;
            AppConstants rep = getRepository();
            if (perekPosition > 0) {
                Massechet m = getMassechet();
                try {
                    // On DataException the massechet is given the repository and asked once more.
                    // If the retry also fails, the trace is printed and mishnaNums keeps its
                    // previous list.
                    mishnaNums = m.getMishnaNumbers(perekPosition);
                } catch (DataException e) {
                    m.setDatabase(rep);
                    try {
                        mishnaNums = m.getMishnaNumbers(perekPosition);
                    } catch (DataException e1) {
                        e1.printStackTrace();
                    }
                }
                refreshMishnaList();
                // Clamps a stored mishna that the new perek lacks. For example, with
                // mishnaPosition 9 and a new list of size 8, the position becomes 1.
                if (mishnaPosition >= mishnaNums.size())
                    mishnaPosition = 1;
                mishnaListView.smoothScrollToPosition(mishnaPosition);
                // The task clicks the row only if it is among the list's visible children, so the
                // click is delayed 150 ms until after the new adapter has been set and the scroll
                // has started.
                new Handler().postDelayed(new ScrollToMishnaTask(ChoosePerekMishnaDialog.this), 150);
            } else {
                // Perek 0 gets a single mishna entry, 0. refreshSampleText then shows the
                // massechet title because perekPosition is 0.
                mishnaNums = new ArrayList<>();
                mishnaNums.add(0);
                refreshMishnaList();
                refreshSampleText();
            }
            TextView cell = view.findViewById(android.R.id.text1);
            cell.setBackground(getResources().getDrawable(R.color.bookmark_blue));
            selectedPerekView = cell;
            // Enabled even when no mishna was tapped, so OK can send the current mishnaPosition as
            // it stands.
            okButton.setEnabled(true);
        }
    };

    public View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Return a result describing the selected perek and mishna
            Intent intent = getActivity().getIntent();
            intent.putExtra("massechetId", massechetId);
            intent.putExtra("perekPosition", perekPosition);
            intent.putExtra("mishnaPosition", mishnaPosition);
            getActivity().setResult(getTargetRequestCode(), intent);
            // The host activity must implement TextListener, or this cast throws
            // ClassCastException.
            TextListener listener = (TextListener) getActivity();
            listener.onRangeChanged(massechetId, perekPosition, mishnaPosition);
            dismiss();
        }
    };

    public View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = getActivity().getIntent();
            // Sets only the "mishnaId" extra; any extras put into the intent by OK are left as
            // they are.
            intent.putExtra("mishnaId", 0);
            getActivity().setResult(getTargetRequestCode(), intent);
            dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied here, before onCreateView inflates the layout.
        App.localeHelper.applyLocale(getActivity());
        if (getArguments() != null) {
            mishnaNums = getArguments().getIntegerArrayList("mishnaNums");
            mishnaPosition = getArguments().getInt("mishnaPosition", 0);
            perekNums = getArguments().getIntegerArrayList("perekNums");
            perekPosition = getArguments().getInt("perekPosition", 0);
            // A missing key yields 0 here. Without any arguments the field keeps its initial value
            // of 1.
            massechetId = getArguments().getInt("massechetId", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_perek_mishna, container, false);
        mishnaListView = view.findViewById(R.id.cpm_mishnaListView);
        perekListView = view.findViewById(R.id.cpm_perekListView);
        sampleTextView = view.findViewById(R.id.cpm_mishnaSampleTextView);
        selectedTitleView = view.findViewById(R.id.cpm_selectedMishnaTitle);
        Button cancelButton = view.findViewById(R.id.cpm_cancelButton);
        cancelButton.setOnClickListener(cancelClickListener);
        okButton = view.findViewById(R.id.cpm_okButton);
        okButton.setOnClickListener(okClickListener);
        mishnaListView.setOnItemClickListener(mishnaClickListener);
        perekListView.setOnItemClickListener(perekClickListener);
        // This must come after mishnaListView is assigned, because refreshMishnaList sets the
        // adapter on that view.
        refreshMishnaList();
        ItemAdapter perekAdapter = new ItemAdapter(getActivity(), this, ListType.PEREK_NUM, android.R.layout.simple_list_item_1, perekNums);
        perekListView.setAdapter(perekAdapter);
        okButton.setEnabled(false);
        refreshSampleText();
        // Select the current perek and mishna and scroll to them in the listviews.
        perekListView.smoothScrollToPosition(perekPosition);
        new Handler().postDelayed(new ScrollToPerekTask(this), 150);
        return view;
    }

    @Override
    public Resources getAppResources() {
        return getActivity().getResources();
    }

    @Override
    public int countItems(ListType listType) {
        // Returns the size of the list matching the given type, or 0 for any other type. Both
        // lists must be non-null when asked.
        if (listType.equals(ListType.MISHNA_NUM))
            return mishnaNums.size();
        if (listType.equals(ListType.PEREK_NUM))
            return perekNums.size();
        return 0;
    }

    /**
     * The first call loads the massechet for massechetId and later calls return the cached object,
     * even if massechetId has changed since.
     */
    public final Massechet getMassechet() {
        if (massechet == null) {
            AppConstants rep = getRepository();
            massechet = ((MishnaDatabase) rep).getMassechet(massechetId);
        }
        return massechet;
    }

    public final void refreshMishnaList() {
        ItemAdapter mishnaAdapter =
                new ItemAdapter(getActivity(), this, ListType.MISHNA_NUM, android.R.layout.simple_list_item_1, mishnaNums);
        mishnaListView.setAdapter(mishnaAdapter);
    }

    public final void refreshSampleText() {
        AppConstants db = getRepository();
        String sampleText, sampleTitle;
        // Text is previewed only when both positions are positive; otherwise the introduction
        // title is shown.
        if (mishnaPosition > 0 && perekPosition > 0) {
            MishnaDatabase mishnaDb = (MishnaDatabase) db;
            // Make sure the database is open before reading the mishna text.
            SQLiteDatabase database = mishnaDb.database;
            // Reopens the database when it was never opened or has been closed, and records the
            // result in ready.
            if (database == null || !database.isOpen())
                mishnaDb.ready = AppUtil.prepareDatabase(mishnaDb);
            sampleText = "";
            // The query additionally requires the database to report ready and the massechet id to
            // be nonzero. If either check fails, the preview stays empty.
            if (mishnaDb.ready && massechetId != 0 && perekPosition != 0 && mishnaPosition != 0) {
                // The arguments bind massechet, perek and mishna in that order, and the first
                // column of the first row holds the compressed text.
                Cursor cursor = mishnaDb.database.rawQuery(mishnaDb.queries.get(MishnaDatabase.QueryKey.qMishnaTxt),
                        new String[]{Integer.toString(massechetId), Integer.toString(perekPosition),
                                Integer.toString(mishnaPosition)});
                if (cursor != null) {
                    if (cursor.moveToFirst())
                        sampleText = mishnaDb.decompress(cursor.getBlob(0));
                    cursor.close();
                }
                // Runs even when no row was found, in which case it receives the empty string.
                sampleText = mishnaDb.stripNonHebrew(sampleText);
            }
            sampleTextView.setText(sampleText);
            selectedTitleView.setText(
                    mishnaDb.getLocationTitle(massechetId, perekPosition, mishnaPosition));
        } else {
            // Show the title of the massechet.
            if (App.instance.isHebrew())
                sampleTitle = getMassechet().getHebrewName();
            else
                sampleTitle = getMassechet().getEnglishName();
            // Produces the hakdama string, a space, and then the massechet name in the current
            // language.
            sampleTitle = getAppResources().getString(R.string.hakdama) + " " + sampleTitle;
            sampleTextView.setText(sampleTitle);
            selectedTitleView.setText(sampleTitle);
        }
    }

    @Override
    public void onDestroy() {
        // getRepository creates a database object even if none was opened, so there is always one
        // to close.
        MishnaDatabase db = (MishnaDatabase) getRepository();
        db.close();
        super.onDestroy();
    }

    @Override
    public LayoutInflater getInflater() {
        return getActivity().getLayoutInflater();
    }

    public AppConstants getRepository() {
        if (repository == null)
            repository = new MishnaDatabase(getActivity().getApplicationContext());
        return repository;
    }
}
