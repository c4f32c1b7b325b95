/*
 * On a group tap, this resizes the list through fitListViewHeight and returns false, so the list
 * still expands or collapses the group itself.
 */
package app.dialogs;

import android.view.View;
import android.widget.ExpandableListView;

import com.callavik.kehati.fragments.NavigationDrawerFragment;

public class NavigationGroupClickListener implements ExpandableListView.OnGroupClickListener {

	public NavigationGroupClickListener(final NavigationDrawerFragment fragment) {
		super();
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		NavigationDrawerFragment.fitListViewHeight(parent, groupPosition);
		return false;
	}
}
