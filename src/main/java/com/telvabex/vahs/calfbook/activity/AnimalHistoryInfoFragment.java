/*
 * Shows one animal's details and the list of its calves. The host activity supplies the Animal and
 * the database helper through OnFragmentInteractionListener. Each onResume reads both again,
 * refills the text views and re-queries the calves. onCreate builds the calf adapter, with its
 * death highlighting and locale dates, before onCreateView attaches it to the list, so the adapter
 * exists before any cursor arrives. Tapping a calf opens AnimalHistoryActivity for that calf, and
 * onDestroy closes the last cursor.
 */
package com.telvabex.vahs.calfbook.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.AnimalSubgroup;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;

public class AnimalHistoryInfoFragment extends Fragment {
	private TextView mIdentificationText;
	private TextView mDamLabel;
	private TextView mDamText;
	private TextView mSireLabel;
	private TextView mSireText;
	private TextView mBirthDateText;
	private TextView mGenderText;
	private TextView mHerdText;
	private TextView mLocationText;
	private TextView mGroupText;
	private TextView mSubgroupText;
	private TextView mEmptyText;
	private ListView mCalfListView;
	private SimpleCursorAdapter mCalfAdapter;
	/**
	 * Set in onAttach and cleared in onDetach; onResume dereferences it, so the fragment must be
	 * attached when it resumes.
	 */
	private OnFragmentInteractionListener mActivityListener;
	
	public AnimalHistoryInfoFragment() {
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails at attach time with a message naming the activity, instead of failing
			// later in onResume.
			mActivityListener = (OnFragmentInteractionListener) activity;
		}
		catch(ClassCastException ex) {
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
		// Without this flag onCreateOptionsMenu is never called and the menu is not added.
		setHasOptionsMenu(true);
		
		// columns and viewIds pair by position, so dangleTag goes to R.id.dangleTag and so on;
		// each name must match a column alias in getBaseQuery.
		String[] columns = { "dangleTag", "cciaTag", "gender", "birthDate", "deathReason" };
		
		int[] viewIds = { R.id.dangleTag, R.id.cciaTag, R.id.gender, R.id.birthDate, R.id.deathReason };
		
		// Create the cursor adapter with a custom view to display the calf list.
		mCalfAdapter = new SimpleCursorAdapter(getActivity(), R.layout.item_calf_list, null, columns, viewIds, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView moves the cursor to this position before binding, so getCursor()
				// below reads the same row.
				View view = super.getView(position, convertView, parent);
	
				final Cursor c = getCursor();
				final String deathReason = c.getString(c.getColumnIndex("deathReason"));
				
				View deathRow = view.findViewById(R.id.deathRow);
				// deathReason is null when the LEFT JOIN finds no death event. Both branches set
				// visibility and background because a recycled convertView still carries the
				// previous row's state.
				if (deathReason != null) {
					deathRow.setVisibility(View.VISIBLE);
					view.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
				} else {
					deathRow.setVisibility(View.GONE);
					view.setBackgroundColor(Color.TRANSPARENT);
				}
				
				return view;
			}
		};
		
		// Custom view binder to display the date formatted to locale.
		mCalfAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Only birthDate is handled here; returning false lets the adapter set every other
				// column as plain text.
				if (columnIndex == cursor.getColumnIndex("birthDate")) {
					String birthDate = cursor.getString(columnIndex);
					String localeDate = CalfBookHelper.formatDate(birthDate, AnimalHistoryInfoFragment.this.getActivity());
					((TextView) view).setText(localeDate);
					return true;
				}
				
				return false;
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_animal_history_info, container, false);
		
		mIdentificationText = (TextView) view.findViewById(R.id.identificationText);
		mDamLabel = (TextView) view.findViewById(R.id.damLabel);
		mDamText = (TextView) view.findViewById(R.id.damText);
		mSireLabel = (TextView) view.findViewById(R.id.sireLabel);
		mSireText = (TextView) view.findViewById(R.id.sireText);
		mBirthDateText = (TextView) view.findViewById(R.id.birthDateText);
		mGenderText = (TextView) view.findViewById(R.id.genderText);
		mHerdText = (TextView) view.findViewById(R.id.herdText);
		mLocationText = (TextView) view.findViewById(R.id.locationText);
		mGroupText = (TextView) view.findViewById(R.id.groupText);
		mSubgroupText = (TextView) view.findViewById(R.id.subgroupText);
		// The ListView shows this view while the adapter has no rows, including before the first
		// query in onResume.
		mEmptyText = (TextView) view.findViewById(android.R.id.empty);
		mCalfListView = (ListView) view.findViewById(R.id.calfList);
		
		mCalfListView.setEmptyView(mEmptyText);
		mCalfListView.setAdapter(mCalfAdapter);
		mCalfListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
									int position, long id) {
				// Get the selected calf id.
				Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
				// _id is a._id from getBaseQuery; CursorAdapter needs that column in any case.
				long calfId = cursor.getLong(cursor.getColumnIndex("_id"));
				
				Intent intent = new Intent(AnimalHistoryInfoFragment.this.getActivity(), AnimalHistoryActivity.class);
				// The calf's id is passed under "animal_id" to the same history screen, which then
				// shows the calf's own details and calves.
				intent.putExtra("animal_id", calfId);
				startActivity(intent);
			}
		});
		
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.animal_history_info, menu);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Read again on every resume, so changes made on other screens appear when the user comes
		// back.
		final Animal animal = mActivityListener.getAnimal();
		mIdentificationText.setText(computeIdLine(animal));
		
		if (animal.getBirthDate() != null) {
			String date = CalfBookHelper.formatDate(animal.getBirthDate(), getActivity());
			double age = CalfBookHelper.computeAgeInMonths(animal.getBirthDate());
			
			// age is a double joined with Java's default number formatting, so a value of 14.5
			// shows as the date followed by ", 14.5 months".
			mBirthDateText.setText(date + ", " + age + " months");
		} else {
			mBirthDateText.setText("Unknown");
		}

		// computeIdLine returns "Unknown" for a missing parent, but the label and the text are
		// hidden in that case anyway.
		mDamText.setText(computeIdLine(animal.getDam()));
		mDamLabel.setVisibility((animal.getDam() == null) ? View.GONE : View.VISIBLE);
		mDamText.setVisibility((animal.getDam() == null) ? View.GONE : View.VISIBLE);
		mSireText.setText(computeIdLine(animal.getSire()));
		mSireLabel.setVisibility((animal.getSire() == null) ? View.GONE : View.VISIBLE);
		mSireText.setVisibility((animal.getSire() == null) ? View.GONE : View.VISIBLE);

		mGenderText.setText(animal.getGender());

		// Herd, location and group can each be null; they get an empty string so the view never
		// keeps a value from an earlier animal.
		if (animal.getHerd() != null) {
			mHerdText.setText(animal.getHerd().getName());
		} else {
			mHerdText.setText("");
		}

		if (animal.getLocation() != null) {
			mLocationText.setText(animal.getLocation().getName());
		} else {
			mLocationText.setText("");
		}

		if (animal.getGroup() != null) {
			mGroupText.setText(animal.getGroup().getName());
		} else {
			mGroupText.setText("");
		}

		mSubgroupText.setText(computeSubgroupText(animal));
		
		// Load the list of calves of this animal from the database.
		String[] queryParms = new String[2];
		// Both placeholders of getBaseQuery take the same id, so the query returns calves whose
		// dam or sire is this animal.
		queryParms[0] = Long.toString(animal.getId());
		queryParms[1] = Long.toString(animal.getId());
		
		SQLiteDatabase db = mActivityListener.getDbHelper().getReadableDatabase();
		Cursor c = db.rawQuery(getBaseQuery(), queryParms);

		// changeCursor closes the cursor from the previous resume, so only one stays open.
		mCalfAdapter.changeCursor(c);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the last cursor once the fragment is gone.
		mCalfAdapter.changeCursor(null);
	}
	
	private String computeSubgroupText(Animal animal) {
		StringBuilder sb = new StringBuilder();
		
		for (AnimalSubgroup as : animal.getSubgroups()) {
			// A separator goes only between names: subgroups "Pen A" and "Pen B" give "Pen A, Pen
			// B", and no subgroups give "".
			if (sb.length() > 0) {
				sb.append(", ");
			}
			
			sb.append(as.getSubgroup().getName());
		}
		
		return sb.toString();
	}
	
	private String computeIdLine(Animal animal) {
		if (animal == null) {
			return "Unknown";
		} else {
			// A dangle tag "A12" with no CCIA tag gives "A12, No CCIA".
			return animal.getDangleTag() + ", " + ((animal.getCciaTag() == null) ? "No CCIA" : animal.getCciaTag());
		}
	}
	
	private String getBaseQuery() {
		// The LEFT JOINs keep calves that have no group or no death event; their groupName,
		// deathDate and deathReason come back null.
		return "SELECT a._id, a.dangleTag, a.cciaTag, a.gender, a.birthDate, g.name groupName, a.status, death.date deathDate, death.protocolName deathReason " +
				"FROM animal a " +
				"LEFT JOIN management g ON a.group_id=g._id " +
				"LEFT JOIN event death ON death.animal_id=a._id AND death.type='death' " +
				"LEFT JOIN diagnosis d ON death.diagnosis_id=d._id AND d.entryFlag=1 " +
				"WHERE a.dam_id=? OR a.sire_id=?";
	}
	
	/**
	 * Contract the host activity must implement; it supplies the animal to show and the helper for
	 * its database.
	 */
	public interface OnFragmentInteractionListener {

		public Animal getAnimal();
		public CalfBookSQLiteHelper getDbHelper();
	}
}
