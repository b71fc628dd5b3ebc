/*
 * Shows the app's home screen as a grid of nine feature tiles, each a label with an icon that is
 * greyed out when the current user lacks access to that feature. rebuildGrid fills the two shared
 * lists, copies them into a new GridAdapter and restores the scroll position. It runs on resume,
 * again 2000 ms later, after any options-menu item and when a password dialog ends. Tapping a tile
 * checks access again for the current user, shows the error message if there is one, and otherwise
 * opens the matching screen.
 */
package com.lanrevo.vorsorgemedizin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrevo.vorsorgemedizin.User.UserFeature;

import java.util.ArrayList;

public class HomeGridActivity extends BaseActivity {

	/**
	 * These lists are static, so all instances share them, and rebuildGrid clears and refills
	 * them. Entry i of menuLabels must stay paired with entry i of menuIconIds, so add to both in
	 * the same order.
	 */
	private final static ArrayList<String> menuLabels = new ArrayList<String>();
	private final static ArrayList<Integer> menuIconIds = new ArrayList<Integer>();
	/**
	 * Set in onCreate and read by rebuildGrid, so rebuildGrid must not run before onCreate;
	 * onResume always comes after it.
	 */
	private GridView gridView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_name);
		setContentView(R.layout.home_grid);
		
		gridView = findViewById(R.id.grid_view);
	}
	
    private void rebuildGrid()
    {
    	// Read before setAdapter moves the grid and reapplied at the end. If tile 4 was the first
    	// one visible, setSelection(4) keeps it in view instead of jumping back to the top.
    	int firstVisiblePos = gridView.getFirstVisiblePosition();
    	
    	menuLabels.clear();
    	menuLabels.add(getString(R.string.personal_checklist));
    	menuLabels.add(getString(R.string.off_list_examinations));
    	menuLabels.add(getString(R.string.to_do_list));
    	menuLabels.add(getString(R.string.vaccinations));
		menuLabels.add(getString(R.string.diseases));
    	menuLabels.add(getString(R.string.medications));
    	menuLabels.add(getString(R.string.notes));
    	menuLabels.add(getString(R.string.title_activity_search));
		menuLabels.add(getString(R.string.lab_tests));

		// May be null when nobody is signed in, as the check further down shows; every access
		// check for the icons uses this one value.
		User user = User.getCurrentUser();
		
		// features the user may not access get an inactive icon
    	menuIconIds.clear();
    	menuIconIds.add(R.drawable.personal_checklist);
    	menuIconIds.add(User.getAccessError(user, UserFeature.USE_RECURRING_EXAMINATIONS) == null ?
								R.drawable.recurring_examinations : R.drawable.recurring_examinations_inactive);
    	menuIconIds.add(User.getAccessError(user, UserFeature.USE_TO_DO_LIST) == null ?
								R.drawable.to_do_list : R.drawable.to_do_list_inactive);
    	menuIconIds.add(User.getAccessError(user, UserFeature.LIST_VACCINATIONS) == null ?
								R.drawable.vaccinations : R.drawable.vaccinations_inactive);
		menuIconIds.add(User.getAccessError(user, UserFeature.USE_DISEASES) == null ?
								R.drawable.health_care : R.drawable.health_care_inactive);
    	menuIconIds.add(User.getAccessError(user, UserFeature.USE_MEDICATIONS) == null ?
								R.drawable.medications : R.drawable.medications_inactive);
    	menuIconIds.add(User.getAccessError(user, UserFeature.USE_NOTES) == null ?
								R.drawable.activity_edit : R.drawable.activity_edit_inactive);
    	menuIconIds.add(User.getAccessError(user, UserFeature.USE_SEARCH) == null ?
								R.drawable.search_activity : R.drawable.search_activity_inactive);
    	menuIconIds.add(User.getAccessError(user, UserFeature.USE_LAB_TESTS) == null ?
								R.drawable.graphs : R.drawable.graphs_inactive);
    	
    	// toArray copies the shared lists into new arrays, so the adapter keeps its own data even
    	// if another instance clears the lists later. Position i of both arrays is one tile.
    	final GridAdapter gridAdapter = new GridAdapter(this, menuLabels.toArray(new String[0]),
    												AppUtils.toIntArray(menuIconIds.toArray(new Integer[0])));
        gridView.setAdapter(gridAdapter);
        
        // The hint text is visible only while no user is current.
        if (User.getCurrentUser() == null)  {
			findViewById(R.id.grid_view_text).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.grid_view_text).setVisibility(View.GONE);
		}

        gridView.setSelection(firstVisiblePos);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The superclass result is ignored and true is returned, so every menu item also causes a
    	// rebuild, and the icons follow the user who is current once the superclass has handled
    	// the item.
    	super.onOptionsItemSelected(item);
    	
    	rebuildGrid();
        return true;
    }

    // A password dialog ends after the rebuild above or in onResume; Cancel leaves no user.
    @Override
    void passwordDialogEnded() {
        rebuildGrid();
    }

    @Override
    protected void onResume() {
    	super.onResume();

        rebuildGrid();

        // refresh the grid once more after a short delay
        new Handler().postDelayed(new Runnable() {
			public void run() {
                HomeGridActivity.this.rebuildGrid();
		}}, 2000);
    }


    /**
     * Adapter over two parallel arrays; getCount uses labels only, so iconIds must be at least as
     * long as labels.
     */
    private class GridAdapter extends BaseAdapter {
    	
    	private LayoutInflater inflater = null;
    	final String[] labels;
    	final int[] iconIds;
    	
    	GridAdapter(final Context context, final String[] labels, final int[] iconIds) {
    		this.labels = labels;
    		this.iconIds = iconIds;
    		
    		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}
    	
		public int getCount() {
			return labels.length;
		}

		/**
		 * Returns the boxed position itself, not a data object; nothing in this class reads it.
		 */
		public Object getItem(int position) { 
			return position; 
		}
		
		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View vi=convertView;
			
			class ViewHolder 
			{
				TextView title;
				ImageView icon;
			}
			// The holder is filled fresh on each call and not stored on the view, so both child
			// views are looked up every time, also for a recycled convertView.
			final ViewHolder holder = new ViewHolder();
			
			if (vi == null) {
				vi = inflater.inflate(R.layout.home_grid_elem, null);
			}
				
			holder.title = vi.findViewById(R.id.grid_elem_text);
			holder.icon = vi.findViewById(R.id.grid_elem_image);
			
			holder.title.setText(labels[position]);
			holder.icon.setImageResource(iconIds[position]);

		    // A new listener replaces any listener left on a recycled view, so the captured
		    // position always matches the tile now shown.
		    vi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Access is checked again at tap time with the user current now, because the
					// icons only show access as it was at the last rebuild.
					final User user = User.getCurrentUser();
					// Dispatch compares label text, not position, so reordering the lists does not
					// break it. The ifs are independent, and at most one matches as long as the
					// label strings differ. The checklist tile has no access check.
					if (labels[position].equals(getString(R.string.personal_checklist))) {
						openActivityInBackground(ChecklistActivity.class);
					}
					if (labels[position].equals(getString(R.string.medications))) {
						String errorMsg = User.getAccessError(user, UserFeature.USE_MEDICATIONS);
						if (errorMsg != null) {
							AppUtils.showMessage(errorMsg, HomeGridActivity.this);
							return;
						}
						openActivityInBackground(MedicationTTListActivity.class);
					}
					if (labels[position].equals(getString(R.string.off_list_examinations))) {
						String errorMsg = User.getAccessError(user, UserFeature.USE_RECURRING_EXAMINATIONS);
						if (errorMsg != null) {
							AppUtils.showMessage(errorMsg, HomeGridActivity.this);
							return;
						}
						openActivityInBackground(RecExamListActivity.class);
					}
					if (labels[position].equals(getString(R.string.title_activity_search))) {
						String errorMsg = User.getAccessError(user, UserFeature.USE_SEARCH);
						if (errorMsg != null) {
							AppUtils.showMessage(errorMsg, HomeGridActivity.this);
							return;
						}
						openActivityInBackground(SearchWizardActivity.class);
					}
					if (labels[position].equals(getString(R.string.vaccinations))) {
						String errorMsg = User.getAccessError(user, UserFeature.LIST_VACCINATIONS);
						if (errorMsg != null) {
							AppUtils.showMessage(errorMsg, HomeGridActivity.this);
							return;
						}
						openActivityInBackground(VaccListActivity.class);
					}
					if (labels[position].equals(getString(R.string.notes))) {
						String errorMsg = User.getAccessError(user, UserFeature.USE_NOTES);
						if (errorMsg != null) {
							AppUtils.showMessage(errorMsg, HomeGridActivity.this);
							return;
						}
						openActivityInBackground(NoteListActivity.class);
		    		}
					if (labels[position].equals(getString(R.string.diseases))) {
						String errorMsg = User.getAccessError(user, UserFeature.USE_DISEASES);
						if (errorMsg != null) {
							AppUtils.showMessage(errorMsg, HomeGridActivity.this);
							return;
						}
						openActivityInBackground(DiseaseListActivity.class);
					}
					if (labels[position].equals(getString(R.string.to_do_list))) {
						String errorMsg = User.getAccessError(user, UserFeature.USE_TO_DO_LIST);
						if (errorMsg != null) {
							AppUtils.showMessage(errorMsg, HomeGridActivity.this);
							return;
						}
						openActivityInBackground(ToDoListActivity.class);
					}
					if (labels[position].equals(getString(R.string.lab_tests))) {
						String errorMsg = User.getAccessError(user, UserFeature.USE_LAB_TESTS);
						if (errorMsg != null) {
							AppUtils.showMessage(errorMsg, HomeGridActivity.this);
							return;
						}
						// Unlike the other tiles, this one starts its activity directly and passes
						// the current user's id under the extra key initialUserID.
						startActivity(new Intent(HomeGridActivity.this, GraphWizardActivity.class).putExtra("initialUserID", user.getId()));
		    		}
				}
		    });
			
			return vi;
		}
    	
    }
}
