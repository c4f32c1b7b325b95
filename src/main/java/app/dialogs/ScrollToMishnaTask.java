package app.dialogs;

import android.view.View;

/**
 * This task is used to simulate a click on the mishna in order to highlight it and show the mishna text.
 */
public class ScrollToMishnaTask implements Runnable {
    public final ChoosePerekMishnaDialog fragment;

    public void run() {
        // Simulate a click on the selected mishna.
        if (fragment.mishnaListView.getChildCount() > fragment.mishnaPosition) {
            View v = fragment.mishnaListView.getChildAt(fragment.mishnaPosition);
            if (v != null) {
                fragment.mishnaListView.performItemClick(
                        v, fragment.mishnaPosition, fragment.mishnaListView.getId());
            }
        }

    }

    public ScrollToMishnaTask(ChoosePerekMishnaDialog fragment) {
        this.fragment = fragment;
    }
}
