package app.dialogs;

import android.view.View;

/**
 * This task is used to simulate a click on the mishna in order to highlight it and show the mishna text.
 */
public class ScrollToMishnaTask implements Runnable {
    public final ChoosePerekMishnaDialog fragment;

    public void run() {
        // Simulate a click on the selected mishna. Children are the visible rows, counted from the
        // first visible position.
        int child = fragment.mishnaPosition - fragment.mishnaListView.getFirstVisiblePosition();
        if (fragment.mishnaListView.getChildCount() > child) {
            View v = fragment.mishnaListView.getChildAt(child);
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
