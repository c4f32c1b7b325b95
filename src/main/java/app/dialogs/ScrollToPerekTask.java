package app.dialogs;

import android.view.View;

/**
 * This task is used to simulate a click on the perek in order to highlight it and show the mishna text.
 */
public class ScrollToPerekTask implements Runnable {
    public final ChoosePerekMishnaDialog fragment;

    public void run() {
        // Simulate a click on the selected perek. Children are the visible rows, counted from the
        // first visible position.
        int child = fragment.perekPosition - fragment.perekListView.getFirstVisiblePosition();
        if (fragment.perekListView.getChildCount() > child) {
            View v = fragment.perekListView.getChildAt(child);
            if (v != null) {
                fragment.perekListView.performItemClick(
                        v, fragment.perekPosition, fragment.perekListView.getId());
            }
        }

    }

    public ScrollToPerekTask(ChoosePerekMishnaDialog fragment) {
        this.fragment = fragment;
    }
}
