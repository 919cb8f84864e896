/*
 * Runs the form for recording a sale, either for one animal or for a group of animals. onCreate
 * fills two adapters, one with destination locations and one with subgroups, and puts a
 * placeholder entry at the top of each. onCreateView attaches those adapters to spinners, so
 * onCreate must run first. bind copies a stored Event into the fields. unbind writes the fields
 * back, marks the animal sold, may add a subgroup, and returns the History entries for those
 * changes. getValidationErrors checks the same fields before a save, and onManagementAdded adds a
 * newly created destination to the list and selects it.
 */
package com.telvabex.vahs.calfbook.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.DropDownMapping;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.AnimalSubgroup;
import com.telvabex.vahs.calfbook.db.Config;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.History;
import com.telvabex.vahs.calfbook.db.Location;
import com.telvabex.vahs.calfbook.db.Management;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EventSaleFragment extends EventDetailFragment {
    private EditText mWeight;
    private EditText mPrice;
    private EditText mComment;
    private Spinner mDestination;
    /**
     * Its first entry is a blank Location, so the spinner starts with no destination chosen and
     * getValidationErrors reports its empty text as missing.
     */
    private ArrayAdapter<Location> mLocationAdapter;
    /**
     * Its first entry is a "- no change -" placeholder ahead of every stored subgroup, so by
     * default unbind adds no subgroup.
     */
    private ArrayAdapter<Management> mSubgroupAdapter;
    private Spinner mSubroupAdd1Spinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        RuntimeExceptionDao dao = mActivityListener.getDbHelper().getCachedDao(Location.class);
        RuntimeExceptionDao subgroupDao = mActivityListener.getDbHelper().getCachedDao(Management.class);

        mLocationAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_simple_spinner);
        mLocationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Added before the query results, so the blank entry stays at position 0 ahead of the
        // name-sorted destinations.
        mLocationAdapter.add(new Location(""));
        try {
            // Only locations of type "destination" that are not deleted are listed, sorted by name
            // ascending; a SQLException is rethrown unchecked, so onCreate fails instead of
            // showing a partial list.
            mLocationAdapter.addAll(dao.queryBuilder().orderBy("name", true).where().eq("type", "destination").and().eq("deleted", false).query());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        mSubgroupAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_simple_spinner);
        mSubgroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSubgroupAdapter.add(new Management("- no change -", "subgroup"));
        try {
            mSubgroupAdapter.addAll(subgroupDao.queryBuilder().orderBy("name", true).where().eq("type", "subgroup").and().eq("deleted", false).query());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_event_sale, container, false);
        mDestination = (Spinner) rootView.findViewById(R.id.destinationField);
        mWeight = (EditText) rootView.findViewById(R.id.weightField);
        mPrice = (EditText) rootView.findViewById(R.id.priceField);
        mComment = (EditText) rootView.findViewById(R.id.commentField);
        mSubroupAdd1Spinner = (Spinner) rootView.findViewById(R.id.subgroupAdd1Field);

        // The adapters already hold their entries from onCreate, which the fragment lifecycle runs
        // before onCreateView.
        mDestination.setAdapter(mLocationAdapter);
        mSubroupAdd1Spinner.setAdapter(mSubgroupAdapter);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // The event_sale menu is added only for a single animal, while event_sale_all is added in
        // both modes.
        if (!mIsGroupMode) {
            inflater.inflate(R.menu.event_sale, menu);
        }
        inflater.inflate(R.menu.event_sale_all, menu);

        // filter out add drop down item if system is locked
        Config config = mActivityListener.getDbHelper().getCachedDao(Config.class).queryForId(1L);
        // The lock flag is read from the Config row with id 1 each time the menu is built.
        menu.findItem(R.id.action_add_drop_down_item).setVisible(!config.isLocked());
    }

    @Override
    public void bind(Event event) {
        setEventDate(event.getDate());
        // A null weight clears the field rather than showing "null".
        mWeight.setText(event.getWeight() == null ? null : event.getWeight().toString());
        mPrice.setText(event.getPrice() != null ? event.getPrice().toString() : null);
        mComment.setText(event.getComment());
        CalfBookHelper.setSpinnerValue(mDestination, event.getDestination());
    }

    @Override
    public List<History> unbind(Event event, Animal animal) {
        List<History> historyList = new ArrayList<>();

        event.setDate(getEventDate());
        event.setType("sale");
        event.setProtocolName("Group Sale Entry");
        event.setComment(mComment.getText().toString());
        // An empty field stores a null weight, and bind shows a null weight as an empty field.
        Integer weight = mWeight.getText().length() == 0 ? null : Integer.parseInt(mWeight.getText().toString().trim());
        if (weight != null) {
            if (mIsGroupMode) {
                // In group mode the entered weight is a total that is split per animal by integer
                // division, e.g. 1000 over 3 animals stores 333.
                event.setWeight(weight / mGroupAnimalCount);
            } else {
                event.setWeight(weight);
            }
            event.setWeightActual(false);
        } else {
            event.setWeight(null);
        }
        String priceString = mPrice.getText().toString().trim();
        // The price is parsed as a BigDecimal so its decimal places are kept exactly;
        // getValidationErrors has already checked its scale and size.
        event.setPrice(priceString.isEmpty() ? null : new BigDecimal(priceString));
        event.setDestination(CalfBookHelper.getSpinnerValue(mDestination));

        // The old status is read into history before it is overwritten, and only on an actual
        // change, so re-saving an existing sale records nothing new.
        if (!animal.getStatus().equals("Sold")) {
            historyList.add(new History("status", animal.getStatus(), "Sold"));
            animal.setStatus("Sold");
        }

        Management subgroup = CalfBookHelper.getSpinnerValue(mSubroupAdd1Spinner);
        // A null subgroup means none was picked, so only the status history is returned.
        if (subgroup == null) {
            return historyList;
        }
        boolean found = false;
        // Relies on Management.equals, so a subgroup the animal already has is not added or
        // recorded twice.
        for (AnimalSubgroup animalSubgroup : animal.getSubgroups()) {
            if (animalSubgroup.getSubgroup().equals(subgroup)) {
                found = true;
                break;
            }
        }
        if (!found) {
            // The History entry records only the added subgroup, with no old value.
            historyList.add(new History(null, subgroup));
            animal.getSubgroups().add(new AnimalSubgroup(animal, subgroup));
        }
        return historyList;
    }

    @Override
    public List<String> getValidationErrors() {
        List<String> errors = super.getValidationErrors();

        if (mDestination.getSelectedItem().toString().isEmpty()) {
            errors.add("Destination is required");
        }

        String priceString = mPrice.getText().toString().trim();
        if (!priceString.isEmpty()) {
            BigDecimal price = new BigDecimal(priceString);
            // Scale counts the digits after the decimal point: "12.345" has scale 3 and passes,
            // "12.3456" has scale 4 and fails.
            if (price.scale() > 3) {
                errors.add("Price must have 3 or less decimal places");
            }
            // compareTo ignores scale, so "1000" and "1000.00" both fail while "999.999" passes.
            if (price.compareTo(new BigDecimal("1000")) >= 0) {
                errors.add("Price must be less than 1000");
            }
        }

        if (!mIsGroupMode) {
            Event event = mActivityListener.getEvent();
            // Only a new event (null id) is blocked. Editing an existing sale of a sold animal is
            // allowed, and in that case unbind records no status change.
            if (event.getId() == null && event.getAnimal() != null && event.getAnimal().getStatus().equals("Sold")) {
                errors.add("Selected animal is already sold");
            }
        }

        return errors;
    }

    public void onManagementAdded(Bundle params) {
        // Only a Bundle that carries a "location" is handled, and other keys are ignored.
        if (params.containsKey("location")) {
            Location location = (Location) params.get("location");
            // The type is compared with the lowercased enum name; Locale.CANADA keeps the case
            // mapping the same on any device locale, so it matches the stored "destination" type.
            if (location.getType().equals(DropDownMapping.DROP_DOWN_TYPE.Destination.name().toLowerCase(Locale.CANADA))) {
                mLocationAdapter.add(location);
                // The new destination is selected at once, so the user does not have to pick it
                // after creating it.
                CalfBookHelper.setSpinnerValue(mDestination, location);
            }
        }
    }
}
