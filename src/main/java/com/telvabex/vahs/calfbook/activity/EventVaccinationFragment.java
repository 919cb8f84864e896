/*
 * Provides the form for recording a vaccination event, with optional procedures, tag, location and
 * subgroup changes, for one animal or a group. onCreate fills the location, body-score and
 * subgroup adapters, and onCreateView wires them to the inflated widgets. bind copies an Event
 * into the widgets. unbind writes them back into the Event, applies changes to the Animal and
 * returns History entries for each change. getValidationErrors must be run before unbind, and
 * getHeldWeight and getMoveToLocationId let the host carry the weight and the destination into the
 * next event.
 */
package com.telvabex.vahs.calfbook.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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
import com.telvabex.vahs.calfbook.DropDownMapping;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.AnimalSubgroup;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.History;
import com.telvabex.vahs.calfbook.db.Location;
import com.telvabex.vahs.calfbook.db.Management;
import com.telvabex.vahs.calfbook.db.Protocol;
import com.telvabex.vahs.calfbook.widget.CciaPickerDialog;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The two feature interfaces are served by getHeldWeight and getMoveToLocationId near the end of
 * the class.
 */
public class EventVaccinationFragment extends EventProductDetailFragment implements
		EventDetailFragment.MoveLocationFeature, EventDetailFragment.WeightHoldFeature {
	private ToggleButton mCastrateToggleButton;

	private ToggleButton mDehornToggleButton;

	private View mCciaRow;
	private ImageView mPickCciaButton;

	private EditText mCciaField;

	/**
	 * When checked, bind keeps the typed weight if the bound event has none, and getHeldWeight
	 * reports that weight.
	 */
	private ToggleButton mHoldWeightButton;

	private Spinner mLocationSpinner;

	private Spinner mBcsSpinner;

	private Spinner mSubroupAdd1Spinner;

	private ArrayAdapter<Location> mLocationAdapter;

	private ArrayAdapter<DropDownMapping.BCS> mBcsAdapter;

	private ArrayAdapter<Management> mSubgroupAdapter;

	private View mProceduresRow;

	private View mBcsLabel;

	/**
	 * The adapters are built here, before any view exists, so that onCreateView can attach them;
	 * mActivityListener must already be set because its database helper is used straight away.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		RuntimeExceptionDao<Location, Long> locations = mActivityListener.getDbHelper().getCachedDao(Location.class);
		RuntimeExceptionDao<Management, Long> subgroups = mActivityListener.getDbHelper().getCachedDao(Management.class);
		mLocationAdapter = new ArrayAdapter<Location>(getActivity(), R.layout.item_simple_spinner);
		mLocationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The first entry means no move; unbind only moves the animal when the selected location
		// has a non-null id.
		mLocationAdapter.add(new Location("- no change -"));
		try {
			// Only non-deleted rows of type location are loaded, sorted by name ascending; a query
			// failure is rethrown unchecked, so the fragment cannot be created.
			mLocationAdapter.addAll(locations.queryBuilder().orderBy("name", true).where().eq("type", "location")
					.and().eq("deleted", false).query());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		// The adapter holds every BCS constant in declaration order, so a spinner position equals
		// the constant's ordinal.
		mBcsAdapter = new ArrayAdapter<DropDownMapping.BCS>(getActivity(), R.layout.item_simple_spinner, DropDownMapping.BCS.values()) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v = super.getDropDownView(position, convertView, parent);

				// update the background color
				if (position >= 5 && position <= 6)
					v.setBackgroundColor(getResources().getColor(android.R.color.holo_green_light));
				else
					v.setBackgroundColor(Color.TRANSPARENT);

				return v;
			}
		};
		mBcsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		mSubgroupAdapter = new ArrayAdapter<Management>(getActivity(), R.layout.item_simple_spinner);
		mSubgroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// unbind adds a subgroup only when CalfBookHelper.getSpinnerValue returns a non-null value
		// for this spinner.
		mSubgroupAdapter.add(new Management("- no change -", "subgroup"));
		try {
			mSubgroupAdapter.addAll(subgroups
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
		View view = inflater.inflate(R.layout.fragment_event_vaccination, container, false);
		mHoldWeightButton = (ToggleButton) view.findViewById(R.id.holdWeightButton);
		mCciaRow = view.findViewById(R.id.cciaRow);
		mCciaField = (EditText) view.findViewById(R.id.cciaField);
		mPickCciaButton = (ImageView) view.findViewById(R.id.pickCcia);
		mLocationSpinner = (Spinner) view.findViewById(R.id.locationField);
		mProceduresRow = view.findViewById(R.id.procedureRow);
		mCastrateToggleButton = (ToggleButton) view.findViewById(R.id.castrateButton);
		mDehornToggleButton = (ToggleButton) view.findViewById(R.id.dehornButton);
		mBcsSpinner = (Spinner) view.findViewById(R.id.bcsField);
		mBcsLabel = view.findViewById(R.id.bcsLabel);
		mSubroupAdd1Spinner = (Spinner) view.findViewById(R.id.subgroupAdd1Field);

		// In group mode the tag row, the hold button and the body-score controls are hidden,
		// although unbind still reads the body-score spinner.
		if (mIsGroupMode) {
			mCciaRow.setVisibility(View.GONE);
			mHoldWeightButton.setVisibility(View.GONE);
			
			mBcsSpinner.setVisibility(View.GONE);
			mBcsLabel.setVisibility(View.GONE);
		}

		mPickCciaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCciaPicker();
			}
		});

		mLocationSpinner.setAdapter(mLocationAdapter);

		mBcsSpinner.setAdapter(mBcsAdapter);
		
		mSubroupAdd1Spinner.setAdapter(mSubgroupAdapter);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Arguments are applied only on a fresh start; after recreation the restored widget state
		// is kept. A held_weight of 250 fills "250" and checks the hold button.
		if (null == savedInstanceState && getArguments() != null) {
			if (getArguments().containsKey("held_weight")) {
				int weight = getArguments().getInt("held_weight");
				mWeightField.setText(Integer.toString(weight));
				mHoldWeightButton.setChecked(true);
			}
			if (getArguments().containsKey("move_to")) {
				long location = getArguments().getLong("move_to");
				// A Location built from the id alone is passed so that setSpinnerValue can select
				// the matching adapter entry.
				CalfBookHelper.setSpinnerValue(mLocationSpinner, new Location(location));
			}
		}
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (!mIsGroupMode)
			inflater.inflate(R.menu.event_vaccination, menu);
	}

	/**
	 * Offers inventory tags that are not deleted and are not used by any non-deleted animal; the
	 * LEFT JOIN with IS NULL keeps only inventory rows without such a match. The cursor is read
	 * fully and closed before the dialog opens, the current field text is passed as the previous
	 * tag, and a chosen tag goes through setRfid.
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
		CalfBookHelper.setSpinnerValue(mBcsSpinner, DropDownMapping.BCS.valueOf(event.getBodyScore()));
		// With no weight on the event and hold on, the held weight stays in the field instead of
		// being cleared.
		if (null == event.getWeight() && mHoldWeightButton.isChecked()) {
			// don't set the field
		} else {
			mWeightField.setText(null == event.getWeight() ? null : event.getWeight().toString());
		}
		// A null Boolean counts as unchecked.
		mCastrateToggleButton.setChecked(null != event.getCastrate() && event.getCastrate());
		mDehornToggleButton.setChecked(null != event.getDehorn() && event.getDehorn());
	}

	@Override
	public List<History> unbind(Event event, Animal animal) {
		List<History> changes = super.unbind(event, animal);

		event.setType("vacc");
		String weight = mWeightField.getText().toString();
		// An empty field stores null; any other text goes through Integer.valueOf, which throws
		// NumberFormatException for text that is not a whole number.
		event.setWeight(weight.isEmpty() ? null : Integer.valueOf(weight));
		event.setBodyScore(((DropDownMapping.BCS) mBcsSpinner.getSelectedItem()).getId());
		event.setCastrate(mCastrateToggleButton.isChecked());
		event.setDehorn(mDehornToggleButton.isChecked());

		// collect changes first, so we can save a history if required
		String ccia = mCciaField.getText().toString().trim();
		// A blank field never clears an existing tag. If the field holds a 9-character tag and the
		// animal has no tag, a History of ccia from null to that tag is recorded.
		if (ccia.length() > 0 && !ccia.equals(animal.getCciaTag())) {
			changes.add(new History("ccia", animal.getCciaTag(), ccia));
			animal.setCciaTag(ccia);
		}
		Location location = (Location) mLocationSpinner.getSelectedItem();
		if (location.getId() != null && !location.equals(animal.getLocation())) {
			changes.add(new History(animal.getLocation(), location));
			animal.setLocation(location);
		}
		// A castrated bull becomes a steer. The gender text is compared exactly, and the animal is
		// marked dirty because no History entry records this change.
		if (animal.getGender().equals("Bull") && mCastrateToggleButton.isChecked()) {
			animal.setGender("Steer");
			animal.setDirty(true);
		}
		
		// Subgroups are only added, never removed. The animal's current subgroups are scanned, and
		// a new link and a History with no old value are created only when the chosen subgroup is
		// absent.
		Management sub1 = CalfBookHelper.getSpinnerValue(mSubroupAdd1Spinner);
		if (sub1 != null){
			boolean hasGroup = false;
			
			for(AnimalSubgroup sg : animal.getSubgroups()){
				if(sg.getSubgroup().equals(sub1)){
					hasGroup = true;
					break;
				}
			}
			
			if(!hasGroup){
				changes.add(new History(null, sub1));
				animal.getSubgroups().add(new AnimalSubgroup(animal, sub1));
			}
		}
		
		return changes;
	}

	@Override
	public List<String> getValidationErrors() {
		List<String> errors = super.getValidationErrors();

		// A selection equal to a Protocol built from an empty name counts as no protocol chosen.
		if (mProtocolSpinner.getSelectedItem().equals(new Protocol("")))
			errors.add("Protocol is required");
		if (mWeightField.getText().toString().trim().isEmpty())
			errors.add("Weight is required");

		String ccia = mCciaField.getText().toString().trim();
		if (!ccia.isEmpty()) {
			// The trimmed text must be exactly 9 characters long before the uniqueness query runs
			// against non-deleted animals.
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
				// Only the first conflicting animal's dangle tag is named.
				if (!list.isEmpty())
					errors.add("CCIA tag already taken, dangle tag " + list.get(0).getDangleTag());
			}
		}

		return errors;
	}

	@Override
	public void setAnimal(Animal animal) {
		super.setAnimal(animal);
		// A null animal is treated like a bull, so the castrate button shows; dehorn and the
		// procedures row are always shown.
		boolean isBull = animal == null || animal.getGender().equals("Bull");
		mCastrateToggleButton.setVisibility(isBull ? View.VISIBLE : View.GONE);
		mDehornToggleButton.setVisibility(View.VISIBLE);
		mProceduresRow.setVisibility(View.VISIBLE);
	}

	/**
	 * Both the picker dialog and the RFID reader fill the tag field through this method.
	 */
	public void setRfid(String rfid) {
		mCciaField.setText(rfid);
	}

	@Override
	public void onRfidRead(String rfid) {
		setRfid(rfid);
	}

	@Override
	protected String getProtocolType() {
		return "vacc";
	}

	@Override
	public Integer getHeldWeight() {
		// The hold must be on and the field non-empty for a weight to be returned; otherwise the
		// result is null.
		if (mHoldWeightButton.isChecked()) {
			String rawHeldWeight = mWeightField.getText().toString();
			return rawHeldWeight.isEmpty() ? null : Integer.valueOf(rawHeldWeight);
		}
		return null;
	}

	@Override
	public Long getMoveToLocationId() {
		// The result is null when the selected entry carries no id, which the host can read as no
		// move.
		return ((Location) mLocationSpinner.getSelectedItem()).getId();
	}
}
