/*
 * When a row in the navigation drawer's expandable list is tapped, this looks up the massechet at
 * the same group and child positions in the fragment's shasStructure. It passes that massechet to
 * navigationCallbacks, if callbacks are set.
 */
package app.dialogs;

import android.view.View;
import android.widget.ExpandableListView;

import com.callavik.kehati.fragments.NavigationDrawerFragment;
import com.callavik.kehati.model.Massechet;

public class NavigationChildClickListener implements ExpandableListView.OnChildClickListener {

	public final NavigationDrawerFragment fragment;
	
	public NavigationChildClickListener(NavigationDrawerFragment navigationDrawerFragment) {
		this.fragment = navigationDrawerFragment;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
		if (fragment.navigationCallbacks != null) {
			// The list positions index shasStructure directly, so the rows must follow its order.
			Massechet massechet = fragment.shasStructure.getItems().get(groupPosition).getItems().get(childPosition);
			fragment.navigationCallbacks.onTractateSelected(massechet);
		}
		return false;
	}
}
