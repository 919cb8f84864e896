/*
 * Edits a pregnancy-test event on top of the shared protocol-and-products editor. onCreate loads
 * location and subgroup choices, and the body condition score (BCS) values. onCreateView wires the
 * widgets. onViewCreated applies a held weight or move-to location from the arguments. bind copies
 * an Event into the widgets, and unbind writes them back. unbind also records a location move and
 * a subgroup addition as History entries. The stage field and the status toggle keep each other
 * consistent. In group mode the weight-hold toggle, the BCS field and the options menu are left
 * out.
 */
package com.telvabex.vahs.calfbook.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import com.telvabex.vahs.calfbook.widget.EventProductView;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;

public class EventPregTestFragment extends EventProductDetailFragment implements
        EventProductView.EventProductViewListenter,
        EventDetailFragment.MoveLocationFeature,
        EventDetailFragment.WeightHoldFeature
{
    public static final String ARG_HELD_WEIGHT = "held_weight";
    public static final String ARG_MOVE_TO = "move_to";

    private Spinner mLocationSpinner;
    private ArrayAdapter<Location> mLocationAdapter;
    private Spinner mBcsSpinner;
    private ArrayAdapter<DropDownMapping.BCS> mBcsAdapter;
    private View mBcsLabel;
    private ToggleButton mPregStatus;
    private EditText mPregStage;
    private Spinner mSubroupAdd1Spinner;
    private ArrayAdapter<Management> mSubgroupAdapter;
    private ToggleButton mHoldWeightButton;

    @Override
    protected String getProtocolType() {
        // The base class lists only protocols whose type column equals this value.
        return "vacc";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        RuntimeExceptionDao<Location, Long> locationDao = mActivityListener.getDbHelper().getCachedDao(Location.class);
        RuntimeExceptionDao<Management, Long> managementDao = mActivityListener.getDbHelper().getCachedDao(Management.class);

        mLocationAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.item_simple_spinner);
        mLocationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // This entry sits at position 0, ahead of the queried rows. unbind records a move only
        // when the selected location has a non-null id, and that check is what tells this entry
        // apart from a real location.
        mLocationAdapter.add(new Location("- no change -"));
        try {
            // Only non-deleted rows of type "location" are loaded, sorted by name ascending. A
            // SQLException is rethrown unchecked, so fragment creation fails rather than showing a
            // partial list.
            mLocationAdapter.addAll(locationDao.queryBuilder().orderBy("name", true).where()
                    .eq("type", "location").and().eq("deleted", false)
                    .query());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        mBcsAdapter = new ArrayAdapter<DropDownMapping.BCS>(getActivity(),
                R.layout.item_simple_spinner, DropDownMapping.BCS.values()) {
            @Override
            public View getDropDownView(final int position, final View convertView,
                                        final ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                // Dropdown rows at positions 5 and 6 of the BCS enum order are highlighted. The
                // other rows are reset to transparent because convertView can be a recycled row
                // that still carries the green background.
                if (position >= 5 && position <= 6) {
                    v.setBackgroundColor(getResources().getColor(android.R.color.holo_green_light));
                } else {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
                return v;
            }
        };
        mBcsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSubgroupAdapter = new  ArrayAdapter<>(getActivity(),
                R.layout.item_simple_spinner);
        mSubgroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // unbind adds a subgroup only when getSpinnerValue returns non-null for the selection.
        mSubgroupAdapter.add(new Management("- no change -", "subgroup"));
        try {
            mSubgroupAdapter.addAll(managementDao.queryBuilder().orderBy("name", true).where()
                    .eq("type", "subgroup").and().eq("deleted", false)
                    .query());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_event_pregtest, container, false);

        mProtocolSpinner = (Spinner)v.findViewById(R.id.protocolField);
        mWeightField = (EditText)v.findViewById(R.id.weightField);
        mHoldWeightButton = (ToggleButton)v.findViewById(R.id.holdWeightButton);
        mLocationSpinner = (Spinner)v.findViewById(R.id.locationField);
        mBcsSpinner = (Spinner)v.findViewById(R.id.bcsField);
        mBcsLabel = v.findViewById(R.id.bcsLabel);
        mPregStatus = (ToggleButton)v.findViewById(R.id.pregStatusButton);
        mPregStage = (EditText)v.findViewById(R.id.stageField);
        mSubroupAdd1Spinner = (Spinner)v.findViewById(R.id.subgroupAdd1Field);

        // Group mode hides the weight-hold toggle and the BCS field, and onCreateOptionsMenu also
        // skips the menu.
        if (mIsGroupMode) {
            mHoldWeightButton.setVisibility(View.GONE);
            mBcsSpinner.setVisibility(View.GONE);
            mBcsLabel.setVisibility(View.GONE);
        }
        mLocationSpinner.setAdapter(mLocationAdapter);
        mBcsSpinner.setAdapter(mBcsAdapter);
        mSubroupAdd1Spinner.setAdapter(mSubgroupAdapter);
        mPregStage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // if stage is entered set preg status
                if (s.length() > 0) {
                    // Any stage text forces the status to pregnant. Together with the toggle
                    // listener below, this keeps a non-empty stage from existing alongside an
                    // unchecked status.
                    mPregStatus.setChecked(true);
                }
            }
        });
        mPregStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Clearing the stage fires afterTextChanged with length 0, which changes nothing,
                // so the two listeners do not loop.
                if (!isChecked) {
                    mPregStage.setText("");
                }
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The base call runs first, so the weight watcher and product rows exist before the held
        // weight is written. Setting that text then recalculates product quantities.
        super.onViewCreated(view, savedInstanceState);
        // Arguments apply only on first creation; after a restore the widgets keep their saved
        // state.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                if (getArguments().containsKey(ARG_HELD_WEIGHT)) {
                    int heldWeight = getArguments().getInt(ARG_HELD_WEIGHT);
                    // A held weight of 350 puts "350" in the field. It also checks the toggle, so
                    // getHeldWeight passes 350 on again.
                    mWeightField.setText(Integer.toString(heldWeight));
                    mHoldWeightButton.setChecked(true);
                }
                if (getArguments().containsKey(ARG_MOVE_TO)) {
                    long moveTo = getArguments().getLong(ARG_MOVE_TO);
                    // A Location built from the id alone is the value the location spinner is set
                    // to.
                    CalfBookHelper.setSpinnerValue(mLocationSpinner, new Location(moveTo));
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        if (!mIsGroupMode) {
            inflater.inflate(R.menu.event_preg, menu);
        }
    }

    @Override
    public void bind(final Event event) {
        super.bind(event);

        // A null status counts as pregnant; only an explicit false unchecks the toggle.
        mPregStatus.setChecked(event.getPregStatus() == null || event.getPregStatus());
        mPregStage.setText(event.getPregStage() == null ? null : event.getPregStage().toString());
        // The base bind has already added the product rows, so the weight written below
        // recalculates their quantities through the base watcher.
        CalfBookHelper.setSpinnerValue(mBcsSpinner, DropDownMapping.BCS.valueOf(event.getBodyScore()));
        // The weight is overwritten unless hold is on and the event has no weight. For example,
        // with hold on at 350 and a null event weight, the field stays 350.
        if (event.getWeight() != null || !mHoldWeightButton.isChecked()) {
            mWeightField.setText(event.getWeight() != null ? event.getWeight().toString() : null);
        }
    }

    @Override
    public List<History> unbind(final Event event, final Animal animal) {
        List<History> historyList = super.unbind(event, animal);

        event.setType("preg");
        event.setPregStatus(mPregStatus.isChecked());
        String pregStage = mPregStage.getText().toString();
        // An empty stage is stored as null; otherwise the text is parsed as a BigDecimal, the same
        // parse the validation uses.
        event.setPregStage(pregStage.isEmpty() ? null : new BigDecimal(pregStage));
        String weight = mWeightField.getText().toString();
        event.setWeight(weight.isEmpty() ? null : Integer.valueOf(weight));
        event.setBodyScore(((DropDownMapping.BCS)mBcsSpinner.getSelectedItem()).getId());

        Location location = (Location)mLocationSpinner.getSelectedItem();
        // A move is recorded only for a real location that differs from the animal's current one.
        // The History takes the old location before setLocation replaces it.
        if (location.getId() != null && !location.equals(animal.getLocation())) {
            History history = new History(animal.getLocation(), location);
            historyList.add(history);
            animal.setLocation(location);
        }

        // add to subgroup if one selected
        Management selectedSubgroup = CalfBookHelper.getSpinnerValue(mSubroupAdd1Spinner);
        if (selectedSubgroup != null) {
            // is animal already in subgroup
            boolean alreadyInGroup = false;
            // Membership is checked by equals, so an animal already in the chosen subgroup gets no
            // second entry and no History.
            for (AnimalSubgroup animalSubgroup : animal.getSubgroups()) {
                if (animalSubgroup.getSubgroup().equals(selectedSubgroup)) {
                    alreadyInGroup = true;
                    break;
                }
            }
            if (!alreadyInGroup) {
                // add history to list
                History history = new History(null, selectedSubgroup);
                historyList.add(history);

                // add to animal
                animal.getSubgroups().add(new AnimalSubgroup(animal, selectedSubgroup));
            }
        }

        return historyList;
    }

    @Override
    public List<String> getValidationErrors() {
        List<String> errors = super.getValidationErrors();

        // The empty-named protocol at position 0 of the base adapter means nothing was chosen.
        if (mProtocolSpinner.getSelectedItem().equals(new Protocol(""))) {
            errors.add("Protocol is required");
        }

        // Whitespace-only text counts as missing.
        if (mWeightField.getText().toString().trim().isEmpty()) {
            errors.add("Weight is required");
        }

        String stageValue = mPregStage.getText().toString();
        // Stage must be below 10: "9.5" passes, while "10" and "12" fail.
        if (!stageValue.isEmpty() && new BigDecimal(stageValue).compareTo(new BigDecimal(10)) >= 0) {
            errors.add("Stage must be < 10 months");
        }

        return errors;
    }

    @Override
    public Integer getHeldWeight() {
        // A weight is reported for holding only while the toggle is checked; an empty field gives
        // null.
        if (mHoldWeightButton.isChecked()) {
            String heldWeight = mWeightField.getText().toString();
            return !heldWeight.isEmpty() ? Integer.valueOf(heldWeight) : null;
        } else {
            return null;
        }
    }

    @Override
    public Long getMoveToLocationId() {
        // For the "- no change -" entry this returns that entry's id, which unbind treats as no
        // move when it is null.
        return ((Location)mLocationSpinner.getSelectedItem()).getId();
    }
}
