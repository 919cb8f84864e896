/*
 * Provides the form for recording a weaning event: weight, procedures, tag, location, group and
 * subgroup for one animal or a group. onCreate loads location, group and subgroup choices, each
 * led by a no-change entry, and onCreateView attaches them to the inflated widgets. bind fills the
 * widgets from an Event. unbind stores them back, defaults the protocol name, changes the Animal
 * and returns the History of those changes. Held weight, target location and target group can be
 * handed to the next event through the feature getters and are restored from the fragment
 * arguments.
 */
package com.telvabex.vahs.calfbook.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.AnimalSubgroup;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.History;
import com.telvabex.vahs.calfbook.db.Location;
import com.telvabex.vahs.calfbook.db.Management;
import com.telvabex.vahs.calfbook.widget.CciaPickerDialog;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Besides weight hold and location move, the group choice is shared through getChangeGroupId.
 */
public class EventWeanFragment extends EventProductDetailFragment implements EventDetailFragment.MoveLocationFeature, EventDetailFragment.WeightHoldFeature, EventDetailFragment.ChangeGroupFeature {
	private View mCciaRow;
	private EditText mCciaField;

	private ToggleButton mCastrateToggleButton;
	private ToggleButton mDehornToggleButton;
	
	private ToggleButton mHoldWeightButton;
	private ImageView mPickCciaButton;
	private Spinner mLocationSpinner;
	/**
	 * Holds a single group replacement, unlike the subgroup spinner, which only adds.
	 */
	private Spinner mGroupSpinner;
	private Spinner mSubroupAdd1Spinner;

	private ArrayAdapter<Location> mLocationAdapter;
	private ArrayAdapter<Management> mGroupAdapter;
	private ArrayAdapter<Management> mSubgroupAdapter;

	private View mProceduresRow;

	/**
	 * Requires mActivityListener to be set before creation; one Management DAO serves both the
	 * group list and the subgroup list, split by their type column.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		CalfBookSQLiteHelper dbHelper = mActivityListener.getDbHelper();
		RuntimeExceptionDao<Location, Long> locations = dbHelper.getCachedDao(Location.class);
		RuntimeExceptionDao<Management, Long> groups = dbHelper.getCachedDao(Management.class);
		mLocationAdapter = new ArrayAdapter<Location>(getActivity(), R.layout.item_simple_spinner);
		mLocationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Leading entry for keeping the current location; unbind acts only on a selection whose id
		// is non-null.
		mLocationAdapter.add(new Location("- no change -"));
		try {
			mLocationAdapter.addAll(locations.queryBuilder().orderBy("name", true).where().eq("type", "location")
					.and().eq("deleted", false).query());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		
		mGroupAdapter = new ArrayAdapter<Management>(getActivity(), R.layout.item_simple_spinner);
		mGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Leading entry for keeping the current group; unbind acts only when
		// CalfBookHelper.getSpinnerValue returns non-null.
		mGroupAdapter.add(new Management("- no change -", "group"));
		try {
			// Lists non-deleted group rows in name order; a SQLException aborts creation as an
			// unchecked exception.
			mGroupAdapter.addAll(groups.queryBuilder().orderBy("name", true).where().eq("type", "group").and()
					.eq("deleted", false).query());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		
		mSubgroupAdapter = new ArrayAdapter<Management>(getActivity(), R.layout.item_simple_spinner);
		mSubgroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSubgroupAdapter.add(new Management("- no change -", "subgroup"));
		try {
			mSubgroupAdapter.addAll(groups
					.queryBuilder()
					.orderBy("name", true)
					.where()
					.eq("type", "subgroup")
					.and().eq("deleted", false)
					.query());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_event_wean, container, false);
		mHoldWeightButton = (ToggleButton) view.findViewById(R.id.holdWeightButton);
		mCciaRow = view.findViewById(R.id.cciaRow);
		mCciaField = (EditText) view.findViewById(R.id.cciaField);
		mPickCciaButton = (ImageView) view.findViewById(R.id.pickCcia);
		mLocationSpinner = (Spinner) view.findViewById(R.id.locationField);
		mProceduresRow = view.findViewById(R.id.procedureRow);
		mCastrateToggleButton = (ToggleButton) view.findViewById(R.id.castrateButton);
		mDehornToggleButton = (ToggleButton) view.findViewById(R.id.dehornButton);
		mGroupSpinner = (Spinner) view.findViewById(R.id.groupField);
		mSubroupAdd1Spinner = (Spinner) view.findViewById(R.id.subgroupAdd1Field);

		// Group mode hides the tag row and the hold button but keeps the location and group
		// spinners.
		if (mIsGroupMode) {
			mCciaRow.setVisibility(View.GONE);
			mHoldWeightButton.setVisibility(View.GONE);
		}

		mPickCciaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCciaPicker();
			}
		});

		mLocationSpinner.setAdapter(mLocationAdapter);
		
		mGroupSpinner.setAdapter(mGroupAdapter);
		
		mSubroupAdd1Spinner.setAdapter(mSubgroupAdapter);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Arguments seed the form only on first creation, not after a restore. For example,
		// change_group 7 selects the entry matching a Management with id 7 and type group.
		if (null == savedInstanceState && getArguments() != null) {
			if (getArguments().containsKey("held_weight")) {
				int weight = getArguments().getInt("held_weight");
				mWeightField.setText(Integer.toString(weight));
				mHoldWeightButton.setChecked(true);
			}
			if (getArguments().containsKey("move_to")) {
				long location = getArguments().getLong("move_to");
				CalfBookHelper.setSpinnerValue(mLocationSpinner, new Location(location));
			}
			if (getArguments().containsKey("change_group")) {
				long group = getArguments().getLong("change_group");
				CalfBookHelper.setSpinnerValue(mGroupSpinner, new Management(group, "group"));
			}
		}
	}

	/**
	 * The options menu is only offered outside group mode.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (!mIsGroupMode)
			inflater.inflate(R.menu.event_weaning, menu);
	}

	/**
	 * Builds the list of free inventory tags: rows not deleted whose tag no non-deleted animal
	 * uses, in tag order. The cursor is closed before the dialog opens, and the picked tag reaches
	 * the field through setRfid.
	 */
	private void showCciaPicker() {
		String prevTag = mCciaField.getText().toString();
		SQLiteDatabase db = mActivityListener.getDbHelper().getReadableDatabase();
		String query = "SELECT t.cciaTag AS _id FROM tagInventory t LEFT JOIN animal a ON t.cciaTag=a.cciaTag AND a.deleted=0 WHERE t.deleted=0 AND a.cciaTag IS NULL ORDER BY t.cciaTag";
		Cursor cursor = db.rawQuery(query, null);
		List<String> list = new ArrayList<String>();
		while (cursor.moveToNext()) {
			list.add(cursor.getString(0));
		}
		cursor.close();
		new CciaPickerDialog(getActivity(), new CciaPickerDialog.OnCciaSetListener() {
			@Override
			public void onCciaSet(String tag) {
				setRfid(tag);
			}
		}, prevTag, list.toArray(new String[list.size()])).show();
	}

	@Override
	public void bind(final Event event) {
		super.bind(event);
		// Keeps a held weight in place when the bound event has no weight of its own.
		if (null == event.getWeight() && mHoldWeightButton.isChecked()) {
			// don't set the field
		} else {
			mWeightField.setText(null == event.getWeight() ? null : event.getWeight().toString());
		}
		// A null Boolean from the event leaves the toggle unchecked.
		mCastrateToggleButton.setChecked(null != event.getCastrate() && event.getCastrate());
		mDehornToggleButton.setChecked(null != event.getDehorn() && event.getDehorn());
	}

	@Override
	public List<History> unbind(Event event, Animal animal) {
		List<History> changes = super.unbind(event, animal);

		// A wean without a chosen protocol is recorded with the protocol name No Vaccination; this
		// runs after super.unbind, which may already have set a name.
		if (event.getProtocolName() == null)
			event.setProtocolName("No Vaccination");
		
		event.setType("wean");
		String weight = mWeightField.getText().toString();
		// Text that is not a whole number makes Integer.valueOf throw; only emptiness is checked
		// in validation.
		event.setWeight(weight.isEmpty() ? null : Integer.valueOf(weight));
		event.setCastrate(mCastrateToggleButton.isChecked());
		event.setDehorn(mDehornToggleButton.isChecked());

		// collect changes first, so we can save a history if required
		String ccia = mCciaField.getText().toString().trim();
		// An unchanged or blank tag adds no History, so an existing tag is kept.
		if (ccia.length() > 0 && !ccia.equals(animal.getCciaTag())) {
			changes.add(new History("ccia", animal.getCciaTag(), ccia));
			animal.setCciaTag(ccia);
		}
		Location location = (Location) mLocationSpinner.getSelectedItem();
		if (location.getId() != null && !location.equals(animal.getLocation())) {
			changes.add(new History(animal.getLocation(), location));
			animal.setLocation(location);
		}
		Management group = CalfBookHelper.getSpinnerValue(mGroupSpinner);
		// The group History records the old and new groups before the animal is moved into the new
		// group.
		if (group != null && !group.equals(animal.getGroup())) {
			changes.add(new History(animal.getGroup(), group));
			animal.setGroup(group);
		}
		// Castration turns a Bull into a Steer, and the animal is flagged dirty because no History
		// entry covers this.
		if (animal.getGender().equals("Bull") && mCastrateToggleButton.isChecked()) {
			animal.setGender("Steer");
			animal.setDirty(true);
		}
		
		// The chosen subgroup is added only if no existing AnimalSubgroup already points at it,
		// and existing links stay in place.
		Management sub1 = CalfBookHelper.getSpinnerValue(mSubroupAdd1Spinner);
		if (sub1 != null) {
			boolean foundGroup = false;
			
			for (AnimalSubgroup sg : animal.getSubgroups()) {
				if (sg.getSubgroup().equals(sub1)) {
					foundGroup = true;
					break;
				}
			}
			
			if (!foundGroup) {
				changes.add(new History(null, sub1));
				animal.getSubgroups().add(new AnimalSubgroup(animal, sub1));
			}
		}
		
		return changes;
	}

	@Override
	public List<String> getValidationErrors() {
		List<String> errors = super.getValidationErrors();

		// A weight is required, but unlike the vaccination form, no protocol is required.
		if (mWeightField.getText().toString().trim().isEmpty())
			errors.add("Weight is required");

		String ccia = mCciaField.getText().toString().trim();
		if (!ccia.isEmpty()) {
			// Only the length of the trimmed text is checked here (exactly 9 characters); a tag of
			// that length is then checked against non-deleted animals.
			if (ccia.length() != 9)
				errors.add("CCIA tag must be 9 digits");
			else {
				RuntimeExceptionDao<Animal, Long> animals = mActivityListener.getDbHelper().getCachedDao(Animal.class);
				List<Animal> list;
				try {
					list = animals.queryBuilder().where().eq("cciaTag", ccia).and().eq("deleted", false).query();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
				// The selected animal's own tag is no change, as unbind treats it.
				list.remove(mAnimal);
				// When several animals conflict, only the first one's dangle tag appears in the
				// message.
				if (!list.isEmpty())
					errors.add("CCIA tag already taken, dangle tag " + list.get(0).getDangleTag());
			}
		}

		return errors;
	}

	@Override
	protected String getProtocolType() {
		return "vacc";
	}

	@Override
	public void setAnimal(Animal animal) {
		super.setAnimal(animal);
		// A null animal is treated like a bull, so the castrate toggle stays visible.
		boolean isBull = animal == null || animal.getGender().equals("Bull");
		mCastrateToggleButton.setVisibility(isBull ? View.VISIBLE : View.GONE);
		mDehornToggleButton.setVisibility(View.VISIBLE);
		mProceduresRow.setVisibility(View.VISIBLE);
	}

	public void setRfid(String rfid) {
		mCciaField.setText(rfid);
	}

	@Override
	public void onRfidRead(String rfid) {
		setRfid(rfid);
	}

	@Override
	public Integer getHeldWeight() {
		// A weight is returned only while the hold is on; an empty field gives null.
		if (mHoldWeightButton.isChecked()) {
			String rawHeldWeight = mWeightField.getText().toString();
			return rawHeldWeight.isEmpty() ? null : Integer.valueOf(rawHeldWeight);
		}
		return null;
	}

	@Override
	public Long getMoveToLocationId() {
		return ((Location) mLocationSpinner.getSelectedItem()).getId();
	}
	
	@Override
	public Long getChangeGroupId() {
		// Null when the leading no-change entry carries no id.
		return ((Management) mGroupSpinner.getSelectedItem()).getId();
	}
}
