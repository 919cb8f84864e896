/*
 * Lets the user narrow the animal population by herd, location, group and any number of subgroups,
 * and passes the matching animal ids to the host activity. onCreate loads the spinner adapters and
 * the subgroup list from the database, and onCreateView attaches them to the views. From then on,
 * each spinner selection and each close of the subgroup picker calls runQuery, which rebuilds the
 * SQL and hands the id set to the host activity. Subgroup ticks live in arrays that are shared
 * with the nested picker dialog, which writes into them directly. The host activity must implement
 * OnFragmentInteractionListener, because onCreate already asks it for the database helper.
 */
package com.telvabex.vahs.calfbook.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Location;
import com.telvabex.vahs.calfbook.db.Management;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupPopulationFragment extends Fragment {
	private TextView mResultCountText;
	private Spinner mHerdSpinner;
	private Spinner mLocationSpinner;
	private Button mSelectedButton;
	private Spinner mGroupSpinner;
	private Button mSubgroupsButton;
	ArrayAdapter<Management> mHerdAdapter;
	ArrayAdapter<Location> mLocationAdapter;
	ArrayAdapter<Management> mGroupAdapter;
	/**
	 * The list and the two arrays below are indexed in step: position i in each refers to the same
	 * subgroup, and the picker dialog edits mSelectedSubgroupArray in place.
	 */
	private List<Management> mSubgroupList;
	private CharSequence[] mSubgroupNameArray;
	private boolean[] mSelectedSubgroupArray;
	private OnFragmentInteractionListener mActivityListener;

	/**
	 * setPopulationAnimalIds receives the set from each query and may add ids to it, which
	 * runQuery then reports as extra animals.
	 */
	public interface OnFragmentInteractionListener {
		void setPopulationAnimalIds(Set<Long> animalIds);
		void onSelectAnimalClicked();
		CalfBookSQLiteHelper getDbHelper();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here at attach time, with a
			// message naming the activity.
			mActivityListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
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

		// This relies on onAttach having set mActivityListener, which the fragment lifecycle runs
		// before onCreate.
		CalfBookSQLiteHelper dbHelper = mActivityListener.getDbHelper();
		final RuntimeExceptionDao<Location, ?> locationDao = dbHelper
				.getCachedDao(Location.class);
		final RuntimeExceptionDao<Management, ?> managementDao = dbHelper
				.getCachedDao(Management.class);

		mLocationAdapter = new ArrayAdapter<Location>(getActivity(),
				R.layout.item_simple_spinner);
		mLocationAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		// A placeholder entry takes position 0, ahead of the sorted rows loaded from the database.
		mLocationAdapter.add(new Location("- ALL -"));
		try {
			// This loads non-deleted rows of type "location", sorted by name ascending. A
			// SQLException is rethrown unchecked, as it is for each query below.
			mLocationAdapter.addAll(locationDao
					.queryBuilder()
					.orderBy("name", true)
					.where()
					.eq("type", "location")
					.and()
					.eq("deleted",
							false)
					.query());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		mGroupAdapter = new ArrayAdapter<Management>(getActivity(),
				R.layout.item_simple_spinner);
		mGroupAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		mGroupAdapter.add(new Management("- ALL -", "group"));
		try {
			mGroupAdapter.addAll(managementDao
					.queryBuilder()
					.orderBy("name", true)
					.where()
					.eq("type",
							"group")
					.and()
					.eq("deleted",
							false).query());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		mHerdAdapter = new ArrayAdapter<Management>(getActivity(),
				R.layout.item_simple_spinner);
		mHerdAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		mHerdAdapter.add(new Management("- ALL -", "herd"));
		try {
			mHerdAdapter.addAll(managementDao
					.queryBuilder()
					.orderBy("name", true)
					.where()
					.eq("type",
							"herd")
					.and()
					.eq("deleted",
							false).query());
			
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		
		try {
			// Subgroups get no spinner; they are kept as a list that backs the multi-choice
			// picker.
			mSubgroupList = managementDao
					.queryBuilder()
					.orderBy("name", true)
					.where()
					.eq("type",
							"subgroup")
					.and()
					.eq("deleted",
							false)
					.query();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		
		// Both arrays are sized to the list, so with no subgroups they are empty and the picker
		// shows no items.
		mSubgroupNameArray = new CharSequence[mSubgroupList.size()];
		mSelectedSubgroupArray = new boolean[mSubgroupList.size()];
		for (int i = 0; i < mSubgroupList.size(); ++i) {
			mSubgroupNameArray[i] = mSubgroupList.get(i).getName();
		}
		
		
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_group_population,
				container, false);

		mHerdSpinner = (Spinner) v.findViewById(R.id.herdField);
		mLocationSpinner = (Spinner) v.findViewById(R.id.locationField);
		mGroupSpinner = (Spinner) v.findViewById(R.id.groupField);
		mSubgroupsButton = (Button) v.findViewById(R.id.subgroupsField);
		mSelectedButton = (Button) v.findViewById(R.id.selectedButton);
		mResultCountText = (TextView) v.findViewById(R.id.resultText);

		mLocationSpinner.setAdapter(mLocationAdapter);
		mGroupSpinner.setAdapter(mGroupAdapter);
		mHerdSpinner.setAdapter(mHerdAdapter);

		mSubgroupsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showSubgroupPicker();
			}
		});

		mSelectedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mActivityListener.onSelectAnimalClicked();
			}
		});

		// One listener serves all three spinners, so changing any of them reruns the full query
		// with every current filter.
		AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				runQuery();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		mHerdSpinner.setOnItemSelectedListener(spinnerListener);
		mLocationSpinner.setOnItemSelectedListener(spinnerListener);
		mGroupSpinner.setOnItemSelectedListener(spinnerListener);

		// The label starts from the current ticks, and the count text holds until the first query
		// runs.
		updateGroupButtonText();
		mResultCountText.setText("No results");

		// Restoring comes after the defaults are set, so the saved button text overrides the text
		// just computed.
		if (savedInstanceState != null)
			onRestoreInstanceState(savedInstanceState);

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Ids are saved rather than positions, because onCreate reloads the list and positions may
		// shift. Each id is narrowed to int to fit an integer list.
		List<Integer> subgroupIdList = new ArrayList<Integer>();
		for (int i = 0; i < mSelectedSubgroupArray.length; ++i) {
			if (mSelectedSubgroupArray[i]) {
				subgroupIdList.add(mSubgroupList.get(i).getId().intValue());
			}
		}

		// The raw cast is needed because putIntegerArrayList takes an ArrayList, and the list
		// built above is one.
		outState.putIntegerArrayList("subgroupIdList", (ArrayList) subgroupIdList);
		outState.putString("subgroupsText", mSubgroupsButton.getText().toString());
	}

	private void onRestoreInstanceState(Bundle savedInstanceState) {
		// Each reloaded subgroup's id is matched against the saved ids, and saved ids that are no
		// longer present are ignored. For example, saved [4, 9] against list ids [2, 4, 7] ticks
		// only index 1.
		List<Integer> subgroupIdList = savedInstanceState.getIntegerArrayList("subgroupIdList");
		if (subgroupIdList != null) {
			for (int i = 0; i < mSubgroupList.size(); ++i) {
				if (subgroupIdList.contains(mSubgroupList.get(i).getId().intValue())) {
					mSelectedSubgroupArray[i] = true;
				}
			}
		}
		mSubgroupsButton.setText(savedInstanceState.getString("subgroupsText"));
	}

	private void showSubgroupPicker() {
		// The target fragment is how the dialog reaches this fragment's arrays and methods.
		DialogFragment df = new SubgroupPickerDialog();
		df.setTargetFragment(this, 0);

		df.show(getActivity().getSupportFragmentManager(), "groupPicker");
	}

	/**
	 * The subgroup picker: a public static class, so the fragment manager can create it again, that
	 * reaches the fragment shown at the time as its target.
	 */
	public static class SubgroupPickerDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The dialog fragment is retained across configuration changes, together with the form
			// reference it captures.
			setRetainInstance(true);
			final GroupPopulationFragment form = (GroupPopulationFragment) getTargetFragment();

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Pick subgroups")
					.setMultiChoiceItems(form.mSubgroupNameArray,
							form.mSelectedSubgroupArray,
							new DialogInterface.OnMultiChoiceClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int i, boolean isCheckedBool) {
									// Each tick is written straight into the shared array, so
									// ticks hold even when the dialog is left without pressing
									// Done.
									form.mSelectedSubgroupArray[i] = isCheckedBool;
								}
							}).setPositiveButton("Done", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The label is refreshed before the query, so both reflect the same
							// ticks.
							form.updateGroupButtonText();
							form.runQuery();
						}
					});
			return builder.create();
		}

		@Override
		public void onDestroyView() {
			// Without this the old dialog's dismissal, delivered after a rotation, would close the
			// picker that the new screen shows.
			if (getDialog() != null) getDialog().setDismissMessage(null);
			super.onDestroyView();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			// The ticks are already in the array, so back or a tap outside shows them as Done does.
			((GroupPopulationFragment) getTargetFragment()).updateGroupButtonText();
			((GroupPopulationFragment) getTargetFragment()).runQuery();
		}
	}

	/**
	 * Ticked names are joined with ", ". For example, ticks on A and C out of [A, B, C] give "A,
	 * C", and no ticks give "- ALL -".
	 */
	private void updateGroupButtonText() {
		StringBuilder groupText = new StringBuilder();
		for (int i = 0; i < mSubgroupList.size(); ++i) {
			if (mSelectedSubgroupArray[i]) {
				if (groupText.length() > 0) {
					groupText.append(", ");
				}
				groupText.append(mSubgroupNameArray[i]);
			}
		}
		if (groupText.length() == 0) {
			groupText.append("- ALL -");
		}
		mSubgroupsButton.setText(groupText.toString());
	}

	private void runQuery() {
		Management herd = CalfBookHelper.getSpinnerValue(mHerdSpinner);
		Location location = CalfBookHelper.getSpinnerValue(mLocationSpinner);
		Management group = CalfBookHelper.getSpinnerValue(mGroupSpinner);

		// The LEFT JOIN to animalSubgroup yields one row per animal and subgroup pair, so an
		// animal can come back more than once. The set below removes the duplicates.
		String query = "SELECT animal._id FROM animal LEFT JOIN " +
				"management g ON animal.group_id" +
				"=g._id LEFT JOIN animalSubgroup sg ON animal._id=sg.animal_id" +
				" WHERE animal.deleted=0 AND status='" +
				"Current'";
		List<String> queryArgs = new ArrayList<String>();

		// Each filter is appended only when its spinner value is non-null. Ids are bound as ?
		// arguments in the same order as their placeholders.
		if (herd != null) {
			query += " AND animal.herd_id" +
					"=?";
			queryArgs.add(Long.toString(herd.getId()));
		}
		if (location != null) {
			query += " AND animal.location_id"
					+ "=?";
			queryArgs.add(Long.toString(location.getId()));
		}
		if (group != null) {
			query += " AND animal.group_id=?";
			queryArgs.add(Long.toString(group.getId()));
		}

		// Ticked subgroup ids are joined with commas and the trailing comma is trimmed, so ids 3
		// and 8 give "IN (3,8)". An animal matches if it is in any ticked subgroup.
		String subgroupIdList = "";
		for (int i = 0; i < mSubgroupList.size(); ++i) {
			if (mSelectedSubgroupArray[i]) {
				subgroupIdList += mSubgroupList.get(i).getId() + ",";
			}
		}
		if (!subgroupIdList.isEmpty()) {
			query += " AND sg.subgroup_id" +
					" IN (" + subgroupIdList.substring(0, subgroupIdList.length() - 1) + ")";
		}

		CalfBookSQLiteHelper dbHelper = mActivityListener.getDbHelper();
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, queryArgs.toArray(
				new String[queryArgs.size()]));
		Set<Long> populationAnimalIds = new HashSet<Long>();
		while (cursor.moveToNext()) {
			populationAnimalIds.add(cursor.getLong(0));
		}
		cursor.close();
		
		// The count is taken before the listener call, so the difference afterwards measures only
		// the ids the listener added.
		int query_count = populationAnimalIds.size();
		String resultCountText = query_count + " in population";

		// The listener may add previously selected animals to this set
		mActivityListener.setPopulationAnimalIds(populationAnimalIds);
		
		// For example, if the query finds 5 animals and the listener adds 2, the text reads "5 in
		// population plus 2 previously selected".
		int extraAnimals = populationAnimalIds.size() - query_count;
		if (extraAnimals > 0) {
			resultCountText += " plus " + extraAnimals + 
					" previously selected";
		}

		mResultCountText.setText(resultCountText);
	}
	
	/**
	 * The label turns red at zero to flag that nothing is selected, and is black otherwise.
	 */
	public void setGroupAnimalCount(int count) {
		mSelectedButton.setText(count + " animals selected");
		if (count == 0) {
			mSelectedButton.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
		} else {
			mSelectedButton.setTextColor(Color.BLACK);
		}
	}
}
