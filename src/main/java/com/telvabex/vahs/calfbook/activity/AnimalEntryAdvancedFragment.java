/*
 * Shows and edits the extra fields of an animal entry screen and hides the rows that do not apply
 * to the entry mode: 0 for calf, 1 for breeding animal, 2 for feeder animal. The host activity
 * must implement OnFragmentInteractionListener, which supplies the database helper, the animal and
 * its entry event. onCreate builds the spinner adapters and onCreateView binds them and fills the
 * views from that model. The host later calls unbind to copy the inputs back into the animal,
 * event and note, and saveDefaults to carry values over to the next entry. applyDefaults restores
 * those values through a bundle and the activity's private preferences.
 */
package com.telvabex.vahs.calfbook.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.DropDownMapping;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.Breed;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.Note;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AnimalEntryAdvancedFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AnimalEntryAdvancedFragment extends Fragment {
    /**
     * Argument key that carries the entry mode from newInstance to onCreate.
     */
    private static final String ARG_ENTRY_MODE = "param1";

    /**
     * Stays -1 when the fragment was created without arguments. In that case onCreateView hides
     * every mode-specific row as well as the event header and weight row.
     */
    private int mEntryMode = -1;

    private OnFragmentInteractionListener mActivityListener;
    private EditText mBirthWeightEditText;
    private Spinner mEventWeightMethod;
    private Spinner mCalvingEaseSpinner;
    private Spinner mCowAlertSpinner;
    private Spinner mBreedsSpinner;
    private ToggleButton mHoldBreedButton;
    private Spinner mBcsSpinner;
    private EditText mPriceEditText;
    private Spinner mColoursSpinner;
    private ToggleButton mHoldColourButton;
    private EditText mOther1EditText;
    private EditText mOther2EditText;
    private EditText mOther3EditText;
    private View mEventHeader;
    private View mWeightRow;
    private View mCalvingEaseRow;
    private View mCowAlertRow;
    private View mBcsRow;
    private View mPriceRow;
    private ArrayAdapter<String> mBirthWeightMethodAdapter;
    private ArrayAdapter<DropDownMapping.CALVING_EASE> mCalvingEaseAdapter;
    private ArrayAdapter<String> mCowAlertAdapter;
    private ArrayAdapter<DropDownMapping.BCS> mBcsAdapter;
    private ArrayAdapter<Breed> mBreedAdapter;
    private ArrayAdapter<String> mColourAdapter;

    public AnimalEntryAdvancedFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @param entryMode 0 for calf, 1 for breeding animal or 2 for feeder animal entry.
     * @return A new instance of fragment AnimalEntryAdvancedFragment.
     */
    public static AnimalEntryAdvancedFragment newInstance(int entryMode) {
        AnimalEntryAdvancedFragment fragment = new AnimalEntryAdvancedFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ENTRY_MODE, entryMode);
        fragment.setArguments(args);
        return fragment;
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
        if (getArguments() != null) {
            mEntryMode = getArguments().getInt(ARG_ENTRY_MODE);
        }

        mBirthWeightMethodAdapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.item_simple_spinner,
                getResources().getStringArray(R.array.birth_weight_methods));
        mBirthWeightMethodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mCalvingEaseAdapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.item_simple_spinner,
                DropDownMapping.CALVING_EASE.values());
        mCalvingEaseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mCowAlertAdapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.item_simple_spinner,
                getResources().getStringArray(R.array.cow_alerts));
        mCowAlertAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mBcsAdapter = new ArrayAdapter<DropDownMapping.BCS>(
                getActivity(),
                R.layout.item_simple_spinner,
                DropDownMapping.BCS.values()) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                // Highlight the ideal body condition scores
                if (position >= 5 && position <= 6) {
                    v.setBackgroundColor(getResources().getColor(android.R.color.holo_green_light));
                } else {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
                return v;
            }
        };
        mBcsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        RuntimeExceptionDao<Breed, Long> breedDao = mActivityListener.getDbHelper().getCachedDao(Breed.class);
        mBreedAdapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.item_simple_spinner);
        mBreedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A blank breed goes first, so the spinner can show no breed. The breeds that follow are
        // the rows not flagged deleted, sorted by name ascending.
        mBreedAdapter.add(new Breed(""));
        try {
            mBreedAdapter.addAll(breedDao
                    .queryBuilder()
                    .orderBy("name", true)
                    .where().eq("deleted", false)
                    .query());
        } catch (SQLException e) {
            // The checked SQLException is wrapped so that a failed query aborts fragment creation
            // instead of leaving an empty list.
            throw new RuntimeException(e);
        }

        mColourAdapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.item_simple_spinner,
                getResources().getStringArray(R.array.colours));
        mColourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_animal_entry_advanced, container, false);

        mBirthWeightEditText = (EditText) v.findViewById(R.id.birthWeightField);
        mEventWeightMethod = (Spinner) v.findViewById(R.id.birthWeightMethod);
        mCalvingEaseSpinner = (Spinner) v.findViewById(R.id.calvingEaseField);
        mCowAlertSpinner = (Spinner) v.findViewById(R.id.cowAlertField);
        mBreedsSpinner = (Spinner) v.findViewById(R.id.breedsField);
        mHoldBreedButton = (ToggleButton) v.findViewById(R.id.holdBreedButton);
        mBcsSpinner = (Spinner) v.findViewById(R.id.bcsField);
        mPriceEditText = (EditText) v.findViewById(R.id.priceField);
        mColoursSpinner = (Spinner) v.findViewById(R.id.coloursField);
        mHoldColourButton = (ToggleButton) v.findViewById(R.id.holdColourButton);
        mOther1EditText = (EditText) v.findViewById(R.id.other1Field);
        mOther2EditText = (EditText) v.findViewById(R.id.other2Field);
        mOther3EditText = (EditText) v.findViewById(R.id.other3Field);

        mEventHeader = v.findViewById(R.id.eventHeader);
        mWeightRow = v.findViewById(R.id.weightRow);
        mCalvingEaseRow = v.findViewById(R.id.calvingAssitanceRow);
        mCowAlertRow = v.findViewById(R.id.cowAlertRow);
        mBcsRow = v.findViewById(R.id.bcsRow);
        mPriceRow = v.findViewById(R.id.priceRow);

        mEventWeightMethod.setAdapter(mBirthWeightMethodAdapter);
        mCalvingEaseSpinner.setAdapter(mCalvingEaseAdapter);
        mCowAlertSpinner.setAdapter(mCowAlertAdapter);
        mBcsSpinner.setAdapter(mBcsAdapter);
        mBreedsSpinner.setAdapter(mBreedAdapter);
        mColoursSpinner.setAdapter(mColourAdapter);

        // Breeding animal entry
        if (mEntryMode != 1) {
            mBcsRow.setVisibility(View.GONE);
        }

        // Feeder animal entry
        if (mEntryMode != 2) {
            mPriceRow.setVisibility(View.GONE);
        }

        // Calf entry
        if (mEntryMode != 0) {
            mCalvingEaseRow.setVisibility(View.GONE);
            mCowAlertRow.setVisibility(View.GONE);
        }

        if (mEntryMode == -1) {
            mEventHeader.setVisibility(View.GONE);
            mWeightRow.setVisibility(View.GONE);
        }

        Animal animal = mActivityListener.getAnimal();
        // The model is only copied into the views on first creation. After a restore, the views
        // bring back their own saved state and the user's edits are kept. Defaults from the
        // launching intent's "defaults" extra apply only to an animal with no id, that is, one not
        // yet saved.
        if (savedInstanceState == null) {
            bind(animal, mActivityListener.getEntryEvent());
            if (animal.getId() == null) {
                Bundle defaults = getActivity().getIntent().getBundleExtra("defaults");
                applyDefaults(defaults);
            }
        }
        return v;
    }

    public void bind(Animal animal, Event event) {
        // A null birth weight clears the field, because setText(null) shows empty text.
        mBirthWeightEditText.setText(animal.getBirthWeight() == null ? null : animal.getBirthWeight().toString());
        CalfBookHelper.setSpinnerValue(mCalvingEaseSpinner, DropDownMapping.CALVING_EASE.valueOf(animal.getCalvingEase()));
        CalfBookHelper.setSpinnerValue(mBreedsSpinner, animal.getBreed());
        CalfBookHelper.setSpinnerValue(mColoursSpinner, animal.getColour());
        mOther1EditText.setText(animal.getOther1());
        mOther2EditText.setText(animal.getOther2());
        mOther3EditText.setText(animal.getOther3());

        // The event may be null, and then the body condition and price views keep their current
        // state.
        if (event != null) {
            CalfBookHelper.setSpinnerValue(mBcsSpinner, DropDownMapping.BCS.valueOf(event.getBodyScore()));
            mPriceEditText.setText(event.getPrice() != null ? event.getPrice().toString() : null);
        }
    }

    /**
     * Writes the form back into the given objects according to the entry mode. Only the calf
     * branch touches the note and the animal's birth weight and calving ease. The breed, colour
     * and three other fields at the end are written in every mode, including -1. The event and
     * note must be non-null for the modes that use them.
     */
    public void unbind(Animal animal, Event event, Note note) {
        String weightCondensed = mBirthWeightEditText.getText().toString().trim();
        if (mEntryMode == 2) {
            event.setProtocolName("Feeder Animal Entry");

            // The same weight text goes into an Integer for the event. A value such as "35.5"
            // makes Integer.parseInt throw NumberFormatException, and an empty field stores null.
            event.setWeight(weightCondensed.isEmpty() ? null : Integer.parseInt(weightCondensed));
            event.setWeightActual(CalfBookHelper.getSpinnerValue(mEventWeightMethod).equals("Actual"));

            String priceCondensed = mPriceEditText.getText().toString().trim();
            // An empty price is stored as null, while non-numeric text makes the BigDecimal
            // constructor throw NumberFormatException.
            BigDecimal price = priceCondensed.isEmpty() ? null : new BigDecimal(priceCondensed);
            event.setPrice(price);
        } else if (mEntryMode == 1) {
            event.setProtocolName("Breeding Animal Entry");

            event.setWeight(weightCondensed.isEmpty() ? null : Integer.parseInt(weightCondensed));
            event.setWeightActual(CalfBookHelper.getSpinnerValue(mEventWeightMethod).equals("Actual"));

            DropDownMapping.BCS bcs = (DropDownMapping.BCS) mBcsSpinner.getSelectedItem();
            event.setBodyScore(bcs.getId());
        } else if (mEntryMode == 0) {
            // In calf mode the weight is stored twice: as a BigDecimal birth weight on the animal,
            // which keeps decimals, and as an Integer weight on the event further down.
            animal.setBirthWeight(weightCondensed.isEmpty() ? null : new BigDecimal(weightCondensed));
            animal.setCalvingEase(((DropDownMapping.CALVING_EASE) mCalvingEaseSpinner.getSelectedItem()).getId());

            String cowAlert = CalfBookHelper.getSpinnerValue(mCowAlertSpinner);
            // The note is filled in only when the cow alert spinner yields a value: it is dated
            // now, marked dirty and auto-notify, and typed "Cull". Otherwise the note is left
            // untouched.
            if (cowAlert != null) {
                note.setDate(new Date());
                note.setDirty(true);
                note.setMessage(cowAlert);
                note.setAutoNotify(true);
                note.setType("Cull");
            }

            event.setProtocolName("Calf Entry");

            event.setWeight(weightCondensed.isEmpty() ? null : Integer.parseInt(weightCondensed));
            event.setWeightActual(CalfBookHelper.getSpinnerValue(mEventWeightMethod).equals("Actual"));
        }

        animal.setBreed(CalfBookHelper.getSpinnerValue(mBreedsSpinner));
        animal.setColour(CalfBookHelper.getSpinnerValue(mColoursSpinner));
        animal.setOther1(mOther1EditText.getText().toString());
        animal.setOther2(mOther2EditText.getText().toString());
        animal.setOther3(mOther3EditText.getText().toString());
    }

    /**
     * Stores the typed birth weight in the bundle only when the method is "Estimated" and the
     * field is not empty. For example, "38" with "Estimated" becomes "estimatedBirthWeight" =
     * "38", while the same value with "Actual" is not carried over. The method only stages edits
     * on the editor and never commits them.
     */
    public void saveDefaults(Bundle defaults, SharedPreferences.Editor preferencesEditor) {
        String birthWeight = mBirthWeightEditText.getText().toString();
        if (CalfBookHelper.getSpinnerValue(mEventWeightMethod).equals("Estimated") && !birthWeight.isEmpty()) {
            defaults.putString("estimatedBirthWeight", birthWeight);
        }
        // With no editor, only the bundle default is saved and the breed and colour holds are
        // skipped.
        if (preferencesEditor == null) {
            return;
        }
        Breed breed = (Breed) mBreedsSpinner.getSelectedItem();
        // A held breed is kept only when it has a database id. Otherwise the key is removed, so
        // the next entry does not pick up a stale breed.
        if (mHoldBreedButton.isChecked() && breed.getId() != null) {
            preferencesEditor.putLong("breedId", breed.getId());
        } else {
            preferencesEditor.remove("breedId");
        }

        String colour = CalfBookHelper.getSpinnerValue(mColoursSpinner);
        // The colour is kept only while its hold toggle is on and the spinner gives a value.
        // Otherwise the stored colour is cleared.
        if (mHoldColourButton.isChecked() && colour != null) {
            preferencesEditor.putString("colour", colour);
        } else {
            preferencesEditor.remove("colour");
        }
    }

    /**
     * Restores the carried-over estimated weight from the bundle, which may be null, and then the
     * held breed and colour from this activity's private preferences.
     */
    public void applyDefaults(Bundle defaults) {
        if (defaults != null) {
            if (defaults.containsKey("estimatedBirthWeight")) {
                mBirthWeightEditText.setText(defaults.getString("estimatedBirthWeight"));
                CalfBookHelper.setSpinnerValue(mEventWeightMethod, "Estimated");
            }
        }

        SharedPreferences defaultPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        if (defaultPreferences.contains("breedId")) {
            // The stored key is checked first, so the 0 fallback of getLong is never used. A Breed
            // built from the stored id is passed to the helper to select the matching entry.
            CalfBookHelper.setSpinnerValue(mBreedsSpinner, new Breed(defaultPreferences.getLong("breedId", 0)));
            // The toggle is switched back on so that the next saveDefaults keeps the held value
            // instead of removing it.
            mHoldBreedButton.setChecked(true);
        }
        if (defaultPreferences.contains("colour")) {
            CalfBookHelper.setSpinnerValue(mColoursSpinner, defaultPreferences.getString("colour", ""));
            // As with the breed, turning the hold back on keeps the colour stored for later
            // entries.
            mHoldColourButton.setChecked(true);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment, to provide the animal, its entry event and the database helper.
     */
    public interface OnFragmentInteractionListener {
        CalfBookSQLiteHelper getDbHelper();

        Animal getAnimal();

        Event getEntryEvent();
    }

}
