/*
 * Shows a checkable list of the animals whose ids are in mAnimalIds, which the host activity fills
 * and trims through the public methods. Each change to the id set calls runQuery, which loads a
 * fresh cursor of those animals and puts back the check marks by animal id. notifySelectionCount
 * then reports the checked count to the host and updates the count label. Long-pressing a row
 * opens that animal in AnimalEntryActivity. The id set is saved and restored across recreation,
 * while check marks are rebuilt from the list itself.
 */
package com.telvabex.vahs.calfbook.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class GroupSelectedFragment extends ListFragment {
	private Button mFindButton;
	private Button mSelectAllButton;
	private Button mDeselectAllButton;
	private SimpleCursorAdapter mAdapter;
	/**
	 * These are the ids listed, whether or not they are checked. The checked state lives in the
	 * ListView.
	 */
	private Set<Long> mAnimalIds = new HashSet<Long>();
	private TextView mResultText;
	private TextView mLastScanText;
	private OnFragmentInteractionListener mActivityListener;

	public interface OnFragmentInteractionListener {
		void onFindAnimalClicked();
		CalfBookSQLiteHelper getDbHelper();
		void selectedCountChanged(int count);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mActivityListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivityListener = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String[] fromColumns = new String[]{"identifier"};
		int[] toViews = new int[]{android.R.id.text1};

		mAdapter = new SimpleCursorAdapter(getActivity(),
				android.R.layout.simple_list_item_checked, null, fromColumns, toViews,
				0);
		// The query supplies an empty "identifier" column, and this binder fills it with the
		// dangle tag followed by the CCIA tag, or by "No CCIA" when that tag is null. For example,
		// tag 123 with no CCIA shows "123, No CCIA". Other columns fall through to the default
		// binding.
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				if (cursor.getColumnName(columnIndex).equals("identifier")) {
					String dangleTag = cursor.getString(cursor.getColumnIndex("dangleTag"));
					String cciaTag = cursor.getString(cursor.getColumnIndex("cciaTag"));
					String identifier = dangleTag + ", " + (cciaTag == null ? "No CCIA" : cciaTag);
					((TextView) view).setText(identifier);
					return true;
				} else {
					return false;
				}
			}
		});
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_group_selected, container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mFindButton = (Button) view.findViewById(R.id.findButton);
		mSelectAllButton = (Button) view.findViewById(R.id.selectAllButton);
		mDeselectAllButton = (Button) view.findViewById(R.id.deselectAllButton);
		mResultText = (TextView) view.findViewById(R.id.resultText);
		mLastScanText = (TextView) view.findViewById(R.id.lastScanText);

        mFindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	mActivityListener.onFindAnimalClicked();
            }
        });
        
        mSelectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Every row is checked and then one count update is sent. The deselect handler
				// below mirrors this.
				for (int i = 0; i < getListAdapter().getCount(); ++i) {
					getListView().setItemChecked(i, true);
				}
				notifySelectionCount();
			}
		});
        
        mDeselectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (int i = 0; i < getListAdapter().getCount(); ++i) {
					getListView().setItemChecked(i, false);
				}
				notifySelectionCount();
			}
		});

		setListAdapter(mAdapter);
		
		getListView().setLongClickable(true);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The item at a position is the adapter's cursor, moved to that row, which is why
				// _id can be read from it directly.
				Cursor animalData = (Cursor) adapterView.getItemAtPosition(position);
				long animalId = animalData.getLong(animalData.getColumnIndex("_id"));
				Intent animalView = new Intent(getActivity(), AnimalEntryActivity.class);
				animalView.putExtra("animal_id", animalId);
				startActivity(animalView);
				return true;
			}
		});
		
		// Saved int ids are widened back to long and the list is reloaded. Checks are not saved,
		// so runQuery keeps only what the list still holds.
		if (savedInstanceState != null) {
			for (int animalId : savedInstanceState.getIntegerArrayList("animalIds")) {
				mAnimalIds.add((long) animalId);
			}
			runQuery();
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		notifySelectionCount();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Requerying on every resume shows rows that were edited in the animal screen after
		// returning.
		runQuery();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passing null makes the adapter close its current cursor.
		mAdapter.changeCursor(null);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Ids are narrowed to int to fit putIntegerArrayList, and the restore in onViewCreated
		// widens them back.
		ArrayList<Integer> animalIdList = new ArrayList<Integer>();
		for (long animalId : mAnimalIds) {
			animalIdList.add((int) animalId);
		}
		outState.putIntegerArrayList("animalIds", animalIdList);
	}
	
	/**
	 * The returned set holds the row ids of checked items, which are the animal _id values from
	 * the cursor.
	 */
	public Collection<Long> getSelectedAnimalIds() {
		Collection<Long> animalIds = new HashSet<Long>();
		for (long animalId : getListView().getCheckedItemIds()) {
			animalIds.add(animalId);
		}
		return animalIds;
	}

	/**
	 * Animals that are checked stay listed even when absent from the new set; new set {1, 2} with
	 * {5} checked shows {1, 2, 5}. The caller's set itself is kept and extended in place, so a
	 * caller holding it sees the added ids.
	 */
	public void setAnimalIds(Set<Long> animalIds) {
		Collection<Long> selectedAnimalIds = getSelectedAnimalIds();
		mAnimalIds = animalIds;
		mAnimalIds.addAll(selectedAnimalIds);
		runQuery();
		notifySelectionCount();
	}
	
	public void addAnimalIds(Collection<Long> animalIds) {
		// The list is reloaded and the count reported only when the set actually changed.
		if (mAnimalIds.addAll(animalIds)) {
			runQuery();
			notifySelectionCount();
		}
	}
	
	public void showLastScan(String scanResult) {
		mLastScanText.setVisibility(View.VISIBLE);
		mLastScanText.setText("Last RFID scan: " + scanResult);
	}
	
	/**
	 * With select true, the matching row is checked after any requery, so the row already exists.
	 * The count is sent if the id was new or a row was checked.
	 */
	public void addAnimalId(long animalId, boolean select) {
		boolean needsNotification = false;
		if (mAnimalIds.add(animalId)) {
			runQuery();
			needsNotification = true;
		}
		
		if (select) {
			for (int i = 0; i < getListAdapter().getCount(); ++i) {
				if (getListView().getItemIdAtPosition(i) == animalId) {
					getListView().setItemChecked(i, true);
					needsNotification = true;
					break;
				}
			}
		}
		if (needsNotification) {
			notifySelectionCount();
		}
	}

	public void removeAnimalIds(Collection<Long> animalIds) {
		if (mAnimalIds.removeAll(animalIds)) {
			runQuery();
			notifySelectionCount();
		}
	}

	public void removeAnimalId(long animalId) {
		if (mAnimalIds.remove(animalId)) {
			runQuery();
			notifySelectionCount();
		}
	}
	
	/**
	 * For example, 3 checked out of 10 rows gives "3/10 animals selected", and the host receives
	 * 3.
	 */
	private void notifySelectionCount() {
		int selectedCount = getListView().getCheckedItemCount();
		mActivityListener.selectedCountChanged(selectedCount);
		mResultText.setText(selectedCount + "/" + getListView().getCount() + " animals selected");
	}
	
	private void runQuery() {
		// The list keeps its checks by row position until its next layout, so the checked ids are
		// put back on their new rows here; a check made before that layout would hit a stale row.
		Collection<Long> selectedAnimalIds = getSelectedAnimalIds();
		// Ids are numeric, so they are written straight into the IN list
		String animalIdList = "";
		// The ids are joined with commas and the trailing comma is trimmed below. An empty set
		// skips the query entirely.
		for (long animalId : mAnimalIds) {
			animalIdList += animalId + ",";
		}
		if (!animalIdList.isEmpty()) {
			String query = "SELECT a._id, '' identifier, dangleTag" +
					", cciaTag, gender, " +
					"birthDate, g.name groupName, status" +
					" FROM animal a LEFT JOIN management g ON a." +
					"group_id=g._id WHERE a._id IN (" +
					animalIdList.substring(0, animalIdList.length() - 1) + ")";
			// Rows are sorted by the dangle tag's prefix, number and suffix.
			query += " ORDER BY danglePrefix, dangleNumber" +
					", dangleSuffix";
			mAdapter.changeCursor(mActivityListener.getDbHelper().getReadableDatabase()
					.rawQuery(query, null));
		} else {
			mAdapter.changeCursor(null);
		}
		// Old checks are cleared and then each row is checked only if its id was checked before
		// the reload.
		getListView().clearChoices();
		for (int i = 0; i < mAdapter.getCount(); ++i) {
			getListView().setItemChecked(i, selectedAnimalIds.contains(mAdapter.getItemId(i)));
		}
	}
}
