/*
 * Form for a movement event that changes an animal's herd, location and group, and adds or removes
 * up to two subgroups each. onCreate loads the choice lists from the database, each headed by a "-
 * no change -" entry. onCreateView attaches those lists to seven spinners. unbind applies the
 * chosen changes to the Event and Animal it is passed and returns one History record for each
 * change actually made. getValidationErrors rejects a form where every spinner gives no value,
 * which is treated as no change.
 */
package com.telvabex.vahs.calfbook.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.AnimalSubgroup;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.History;
import com.telvabex.vahs.calfbook.db.Location;
import com.telvabex.vahs.calfbook.db.Management;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EventMovementFragment extends EventDetailFragment {

	private Spinner mHerdSpinner;
	private Spinner mGroupSpinner;
	private Spinner mLocationSpinner;
	private Spinner mSubroupAdd1Spinner;
	private Spinner mSubroupAdd2Spinner;
	private Spinner mSubroupRemove1Spinner;
	private Spinner mSubroupRemove2Spinner;
	/**
	 * Each adapter holds a "- no change -" entry first, followed by the matching non-deleted
	 * records ordered by name.
	 */
	private ArrayAdapter<Location> mLocationAdapter;
	private ArrayAdapter<Management> mHerdAdapter;
	private ArrayAdapter<Management> mGroupAdapter;
	/**
	 * One subgroup adapter is shared by all four subgroup spinners, so they list the same choices.
	 */
	private ArrayAdapter<Management> mSubgroupAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The helper comes from the hosting listener, so that listener must be available by
		// onCreate.
		CalfBookSQLiteHelper dbHelper = mActivityListener.getDbHelper();
		RuntimeExceptionDao<Location, Long> locationDao = dbHelper.getCachedDao(Location.class);
		RuntimeExceptionDao<Management, Long> managementDao = dbHelper.getCachedDao(Management.class);
		mLocationAdapter = new ArrayAdapter<Location>(getActivity(), R.layout.item_simple_spinner);
		mLocationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mLocationAdapter.add(new Location("- no change -"));

		try {
			// Only records with type "location" that are not marked deleted are loaded.
			mLocationAdapter.addAll(locationDao.queryBuilder().orderBy("name", true).where().eq("type", "location").and().eq(
					"deleted", false).query());
		} catch (SQLException exception) {
			// A checked SQLException from the query builder is wrapped in an unchecked exception,
			// so a failed load aborts creation of the fragment.
			throw new RuntimeException(exception);
		}

		mGroupAdapter = new ArrayAdapter<Management>(getActivity(), R.layout.item_simple_spinner);
		mGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mGroupAdapter.add(new Management("- no change -", "group"));

		try {
			mGroupAdapter.addAll(managementDao.queryBuilder().orderBy("name", true).where().eq("type", "group").and().eq(
					"deleted", false).query());
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}

		mHerdAdapter = new ArrayAdapter<Management>(getActivity(), R.layout.item_simple_spinner);
		mHerdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mHerdAdapter.add(new Management("- no change -", "herd"));

		try {
			mHerdAdapter.addAll(managementDao.queryBuilder().orderBy("name", true).where().eq("type", "herd").and().eq(
					"deleted", false).query());
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}

		mSubgroupAdapter = new ArrayAdapter<Management>(getActivity(), R.layout.item_simple_spinner);
		mSubgroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSubgroupAdapter.add(new Management("- no change -", "subgroup"));

		try {
			mSubgroupAdapter.addAll(managementDao.queryBuilder().orderBy("name", true).where().eq("type", "subgroup").and()
					.eq("deleted", false).query());
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_event_movement, container, false);
		mHerdSpinner = (Spinner) rootView.findViewById(R.id.herdField);
		mLocationSpinner = (Spinner) rootView.findViewById(R.id.locationField);
		mGroupSpinner = (Spinner) rootView.findViewById(R.id.groupField);
		mSubroupAdd1Spinner = (Spinner) rootView.findViewById(R.id.subgroupAdd1Field);
		mSubroupAdd2Spinner = (Spinner) rootView.findViewById(R.id.subgroupAdd2Field);
		mSubroupRemove1Spinner = (Spinner) rootView.findViewById(R.id.subgroupRemove1Field);
		mSubroupRemove2Spinner = (Spinner) rootView.findViewById(R.id.subgroupRemove2Field);
		mLocationSpinner.setAdapter(mLocationAdapter);
		mGroupSpinner.setAdapter(mGroupAdapter);
		mHerdSpinner.setAdapter(mHerdAdapter);
		mSubroupAdd1Spinner.setAdapter(mSubgroupAdapter);
		mSubroupAdd2Spinner.setAdapter(mSubgroupAdapter);
		mSubroupRemove1Spinner.setAdapter(mSubgroupAdapter);
		mSubroupRemove2Spinner.setAdapter(mSubgroupAdapter);
		return rootView;
	}

	// The event menu is only shown outside group mode.
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		if (!mIsGroupMode) {
			inflater.inflate(R.menu.event_move, menu);
		}
	}

	@Override
	public void bind(Event event) {
		// Only the date is copied into the form; the spinners are not set from the event.
		setEventDate(event.getDate());
	}

	@Override
	public List<History> unbind(Event event, Animal animal) {
		List<History> historyRecords = new ArrayList<History>();
		event.setDate(getEventDate());
		// The type and protocol name are fixed for every movement, whatever was stored before.
		event.setType("move");
		event.setProtocolName("Group Movement Entry");
		// A null value is treated as no change; a value equal to the current herd is also skipped,
		// so no History record is made for a no-op.
		Management selectedHerd = CalfBookHelper.getSpinnerValue(mHerdSpinner);

		if (selectedHerd != null && !selectedHerd.equals(animal.getHerd())) {
			historyRecords.add(new History(animal.getHerd(), selectedHerd));
			animal.setHerd(selectedHerd);
		}
		Location selectedLocation = CalfBookHelper.getSpinnerValue(mLocationSpinner);

		if (selectedLocation != null && !selectedLocation.equals(animal.getLocation())) {
			historyRecords.add(new History(animal.getLocation(), selectedLocation));
			animal.setLocation(selectedLocation);
		}
		Management selectedGroup = CalfBookHelper.getSpinnerValue(mGroupSpinner);

		if (selectedGroup != null && !selectedGroup.equals(animal.getGroup())) {
			historyRecords.add(new History(animal.getGroup(), selectedGroup));
			animal.setGroup(selectedGroup);
		}
		// Additions run before removals. If one subgroup is picked in an add and in a remove
		// spinner, it is added and then removed again, giving two History records.
		Management selectedSubgroup = CalfBookHelper.getSpinnerValue(mSubroupAdd1Spinner);

		if (selectedSubgroup != null) {
			boolean alreadySubgrouped = false;

			// Only add the subgroup if the animal is not already in it, to
			// avoid duplicates.
			for (AnimalSubgroup animalSubgroup: animal.getSubgroups()) {

				if (animalSubgroup.getSubgroup().equals(selectedSubgroup)) {
					alreadySubgrouped = true;
					break;
				}
			}

			if (!alreadySubgrouped) {
				// An added subgroup has no previous value, so its History record has a null old
				// side.
				historyRecords.add(new History(null, selectedSubgroup));
				animal.getSubgroups().add(new AnimalSubgroup(animal, selectedSubgroup));
			}
		}
		// The scan sees any subgroup added just above, so picking the same subgroup in both add
		// spinners adds it only once.
		selectedSubgroup = CalfBookHelper.getSpinnerValue(mSubroupAdd2Spinner);

		if (selectedSubgroup != null) {
			boolean alreadySubgrouped = false;

			// Only add the subgroup if the animal is not already in it, to
			// avoid duplicates.
			for (AnimalSubgroup animalSubgroup: animal.getSubgroups()) {

				if (animalSubgroup.getSubgroup().equals(selectedSubgroup)) {
					alreadySubgrouped = true;
					break;
				}
			}

			if (!alreadySubgrouped) {
				historyRecords.add(new History(null, selectedSubgroup));
				animal.getSubgroups().add(new AnimalSubgroup(animal, selectedSubgroup));
			}
		}
		// A removal is recorded with a null new side, and only when the animal is actually a
		// member.
		selectedSubgroup = CalfBookHelper.getSpinnerValue(mSubroupRemove1Spinner);

		if (selectedSubgroup != null) {
			AnimalSubgroup matchedAnimalSubgroup = null;

			// Only remove the subgroup if the animal is in it.
			for (AnimalSubgroup animalSubgroup: animal.getSubgroups()) {

				if (animalSubgroup.getSubgroup().equals(selectedSubgroup)) {
					matchedAnimalSubgroup = animalSubgroup;
					break;
				}
			}

			if (matchedAnimalSubgroup != null) {
				historyRecords.add(new History(selectedSubgroup, null));
				animal.getSubgroups().remove(matchedAnimalSubgroup);
			}
		}
		selectedSubgroup = CalfBookHelper.getSpinnerValue(mSubroupRemove2Spinner);

		if (selectedSubgroup != null) {
			AnimalSubgroup matchedAnimalSubgroup = null;

			// Only remove the subgroup if the animal is in it.
			for (AnimalSubgroup animalSubgroup: animal.getSubgroups()) {

				if (animalSubgroup.getSubgroup().equals(selectedSubgroup)) {
					matchedAnimalSubgroup = animalSubgroup;
					break;
				}
			}

			if (matchedAnimalSubgroup != null) {
				historyRecords.add(new History(selectedSubgroup, null));
				animal.getSubgroups().remove(matchedAnimalSubgroup);
			}
		}
		// The list is empty when no selection differed from the animal's current state.
		return historyRecords;
	}

	@Override
	public List<String> getValidationErrors() {
		List<String> errors = super.getValidationErrors();

		// A null from every one of the seven spinners means the form requests no change at all.
		if (CalfBookHelper.getSpinnerValue(mHerdSpinner) == null && CalfBookHelper.getSpinnerValue(mLocationSpinner) == null
				&& CalfBookHelper.getSpinnerValue(mGroupSpinner) == null
				&& CalfBookHelper.getSpinnerValue(mSubroupAdd1Spinner) == null
				&& CalfBookHelper.getSpinnerValue(mSubroupAdd2Spinner) == null
				&& CalfBookHelper.getSpinnerValue(mSubroupRemove1Spinner) == null
				&& CalfBookHelper.getSpinnerValue(mSubroupRemove2Spinner) == null) {
			errors.add("At least one change is required");
		}
		return errors;
	}
}
