/*
 * Builds and runs the basic animal-entry form: onCreate loads the dropdown choices through the
 * host activity's database helper, and onCreateView wires the widgets, then either binds the
 * host's animal or restores saved state. The host reads the form back with unbind, checks it with
 * getValidationErrors, and carries values to the next entry with saveDefaults, which applyDefaults
 * reads back. The integer entry mode decides which rows, gender choices and preference keys are
 * used. The subgroup list, name array and checked-flag array share indexes and are also read and
 * written by the nested subgroup picker, which reaches this form through its target fragment.
 */
package com.telvabex.vahs.calfbook.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.DropDownMapping;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.AnimalSubgroup;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Config;
import com.telvabex.vahs.calfbook.db.Diagnosis;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.Location;
import com.telvabex.vahs.calfbook.db.Management;
import com.telvabex.vahs.calfbook.widget.AnimalFKField;
import com.telvabex.vahs.calfbook.widget.AnimalSearchDialog;
import com.telvabex.vahs.calfbook.widget.CciaPickerDialog;
import com.telvabex.vahs.calfbook.widget.DatePickerWithCancelDialog;
import com.telvabex.vahs.calfbook.widget.IdentifierField;
import com.telvabex.vahs.calfbook.widget.StringIdentifierField;
import com.telvabex.vahs.calfbook.widget.TagIdentifierField;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A fragment containing the basic fields for animal entry.
 */
public class AnimalEntryBasicFragment extends Fragment implements AnimalFKField.OnFindAnimalRequestedListener {

    /**
     * Used only as the log tag when a dangle number can't be incremented in saveDefaults.
     */
    private final String TAG = "AnimalEntryBasicFragment";

    /**
     * Argument keys written by newInstance and read by onCreate, so the two must use the same
     * constants.
     */
    private static final String ARG_ENTRY_MODE = "param1";
    private static final String ARG_DANGLE_TAG = "param2";
    private static final String ARG_CCIA_TAG = "param3";
    private static final String ARG_GENDER = "param4";
    private static final String ARG_GROUP_ID = "param5";
    /**
     * The host activity, cast in onAttach and cleared in onDetach; it supplies the animal, the
     * entry event and the database helper.
     */
    private OnFragmentInteractionListener mActivityListener;
    /**
     * Stays -1 until onCreate reads the arguments. Mode 0 shows the procedure and status rows,
     * hides the group row and offers "Undetermined" instead of "Cow"; modes 1 and 2 choose the
     * breeder or feeder preference keys.
     */
    private int mEntryMode = -1;
    private String mInitialDangleTag; // optional
    private String mInitialCciaTag; // optional
    private String mInitialGender; // optional
    /**
     * Null when no group was passed; onCreate turns the 0 that Bundle.getLong returns for a
     * missing key into null.
     */
    private Long mInitialGroupId; // optional
    /**
     * These three share indexes: entry i of the name array and of the checked-flag array belongs
     * to mSubgroupList.get(i), and onManagementAdded grows all three together.
     */
    private List<Management> mSubgroupList;
    private CharSequence[] mSubgroupNameArray;
    private boolean[] mSelectedSubgroupArray;
    private Spinner mHerdSpinner;
    private ArrayAdapter<Management> mHerdAdapter;
    private Spinner mLocationSpinner;
    private ArrayAdapter<Location> mLocationAdapter;
    private Spinner mGroupSpinner;
    private ArrayAdapter<Management> mGroupAdapter;
    private View mGroupRow;
    private Spinner mStatusSpinner;
    private ArrayAdapter<Diagnosis> mStatusAdapter;
    private View mStatusRow;
    private Spinner mBirthDateMethodSpinner;
    private ArrayAdapter<String> mBirthDateMethodAdapter;
    private Button mSubgroupsButton;
    private Spinner mGenderSpinner;
    private ArrayAdapter<String> mGenderAdapter;
    private Button mBirthDateButton;
    private Button mAddIdentifierButton;
    private ToggleButton mCastrateToggleButton;
    private ToggleButton mDehornToggleButton;
    private TextView mCciaField;
    private ImageView mPickCciaButton;
    /**
     * Each identifier field is null while it is not on screen; getOrAddIdentifierField sets it and
     * the field's remove listener clears it.
     */
    private TagIdentifierField mDangleField;
    private StringIdentifierField mDnaField;
    private StringIdentifierField mTattooField;
    private StringIdentifierField mOtherField;
    private StringIdentifierField mBrandField;
    private AnimalFKField mDamField;
    private AnimalFKField mSireField;
    private AnimalFKField mFosterDamField;
    private View mProcedureRow;
    /**
     * The config row with id 1; new animals have its calf group taken out of the group dropdown.
     */
    private Config mConfig;
    /**
     * The user's locale date format; the birth date lives only as button text, written and parsed
     * with this same format.
     */
    private DateFormat mDateFormat;
    /**
     * The layout that identifier fields are appended to, in the order they are added.
     */
    private ViewGroup mIdentificationFieldInsertPoint;

    public AnimalEntryBasicFragment() {
    }

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided initial values.
     *
     * @param param1 Entry mode
     * @param param2 Initial value for Dangle Tag
     * @param param3 Initial value for CCIA Tag
     * @param param4 Initial value for Gender
     * @param param5 Initial value for Group
     * @return A new instance of fragment AnimalEntryBasicFragment.
     */
    public static AnimalEntryBasicFragment newInstance(int param1, String param2, String param3, String param4, Long param5) {
        // Arguments go into a Bundle so the fragment manager can rebuild the fragment with them.
        // The group id is stored only when non-null; for newInstance(1, null, null, null, null) no
        // key is written, getLong later returns 0 and onCreate maps it to null.
        AnimalEntryBasicFragment fragment = new AnimalEntryBasicFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ENTRY_MODE, param1);
        args.putString(ARG_DANGLE_TAG, param2);
        args.putString(ARG_CCIA_TAG, param3);
        args.putString(ARG_GENDER, param4);
        if (param5 != null) {
            args.putLong(ARG_GROUP_ID, param5);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that doesn't implement the listener fails here, at attach time, with a
            // message naming the activity.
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
            // Bundle.getInt gives 0 when the key is absent.
            mEntryMode = getArguments().getInt(ARG_ENTRY_MODE);
            mInitialDangleTag = getArguments().getString(ARG_DANGLE_TAG);
            mInitialCciaTag = getArguments().getString(ARG_CCIA_TAG);
            mInitialGender = getArguments().getString(ARG_GENDER);
            mInitialGroupId = getArguments().getLong(ARG_GROUP_ID);
            if (mInitialGroupId == 0L) mInitialGroupId = null;
        }

        // Uses the device's date format, taken from the application context.
        mDateFormat = android.text.format.DateFormat.getDateFormat(getActivity().getApplicationContext());

        // onAttach has already run, so the listener is set and the host's helper can be used here.
        CalfBookSQLiteHelper helper = mActivityListener.getDbHelper();
        RuntimeExceptionDao<Config, Long> configDao = helper.getCachedDao(Config.class);
        mConfig = configDao.queryForId(1L);

        RuntimeExceptionDao<Location, Long> locationDao = helper.getCachedDao(Location.class);
        RuntimeExceptionDao<Management, Long> managementDao = helper.getCachedDao(Management.class);
        RuntimeExceptionDao<Diagnosis, Long> diagnosisDao = mActivityListener.getDbHelper().getCachedDao(Diagnosis.class);

        // The status list starts with a "Born Alive" Diagnosis built in memory, then the
        // non-deleted diagnoses flagged for entry, sorted by name. unbind records the animal as
        // living when the spinner value comes back null.
        mStatusAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_simple_spinner);
        mStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mStatusAdapter.add(new Diagnosis("Born Alive"));
        try {
            mStatusAdapter.addAll(diagnosisDao.queryBuilder()
                    .orderBy("name", true)
                    .where()
                    .eq("entryFlag", true)
                    .and()
                    .eq("deleted", false)
                    .query());
        } catch (SQLException e) {
            // Query failures become unchecked exceptions, so fragment creation fails rather than
            // showing a partly filled list.
            throw new RuntimeException(e);
        }

        mLocationAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_simple_spinner);
        mLocationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // An empty-named Location goes first as the "nothing chosen" item; validation and state
        // saving treat a selected item with a null id as no location.
        mLocationAdapter.add(new Location(""));
        try {
            mLocationAdapter.addAll(locationDao.queryBuilder()
                    .orderBy("name", true)
                    .where()
                    .eq("type", "location")
                    .and()
                    .eq("deleted", false)
                    .query());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        mGroupAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_simple_spinner);
        mGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The same pattern as locations: an empty "group" entry first, then non-deleted management
        // rows of type "group" sorted by name.
        mGroupAdapter.add(new Management("", "group"));
        try {
            mGroupAdapter.addAll(managementDao.queryBuilder()
                    .orderBy("name", true)
                    .where()
                    .eq("type", "group")
                    .and()
                    .eq("deleted", false)
                    .query());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        mHerdAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_simple_spinner);
        mHerdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Herds follow the same pattern, with their own empty first entry of type "herd".
        mHerdAdapter.add(new Management("", "herd"));
        try {
            mHerdAdapter.addAll(managementDao.queryBuilder()
                    .orderBy("name", true)
                    .where()
                    .eq("type", "herd")
                    .and()
                    .eq("deleted", false)
                    .query());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        mGenderAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_simple_spinner);
        mGenderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The empty string means no gender; getValidationErrors checks for it. Mode 0 gives "",
        // Bull, Heifer, Undetermined; modes 1 and 2 give "", Bull, Cow, Heifer.
        mGenderAdapter.add("");
        mGenderAdapter.add("Bull");
        if (mEntryMode != 0) mGenderAdapter.add("Cow");
        mGenderAdapter.add("Heifer");
        if (mEntryMode == 0) mGenderAdapter.add("Undetermined");

        // Choices come from a string array resource; bind, applyDefaults and unbind pick them by
        // the values "Actual" and "Calving Start".
        mBirthDateMethodAdapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.item_simple_spinner,
                getResources().getStringArray(R.array.birth_date_methods));
        mBirthDateMethodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        try {
            // Subgroups are kept as a plain list, not an adapter, because they appear in a
            // multi-choice dialog rather than a spinner.
            mSubgroupList = managementDao.queryBuilder()
                    .orderBy("name", true)
                    .where()
                    .eq("type", "subgroup")
                    .and()
                    .eq("deleted", false)
                    .query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        // Both arrays are sized to the list, so every subgroup starts unchecked until bind,
        // restore or defaults set flags.
        mSubgroupNameArray = new CharSequence[mSubgroupList.size()];
        mSelectedSubgroupArray = new boolean[mSubgroupList.size()];
        for (int i = 0; i < mSubgroupList.size(); i++)
            mSubgroupNameArray[i] = mSubgroupList.get(i).getName();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_animal_entry_basic, container, false);

        mCciaField = (TextView) view.findViewById(R.id.cciaField);
        mPickCciaButton = (ImageView) view.findViewById(R.id.pickCcia);
        mAddIdentifierButton = (Button) view.findViewById(R.id.addIdentificationButton);
        mGenderSpinner = (Spinner) view.findViewById(R.id.genderField);
        mBirthDateButton = (Button) view.findViewById(R.id.birthDateField);
        mBirthDateMethodSpinner = (Spinner) view.findViewById(R.id.birthDateMethod);
        mStatusSpinner = (Spinner) view.findViewById(R.id.statusField);
        mHerdSpinner = (Spinner) view.findViewById(R.id.herdField);
        mLocationSpinner = (Spinner) view.findViewById(R.id.locationField);
        mGroupSpinner = (Spinner) view.findViewById(R.id.groupField);
        mSubgroupsButton = (Button) view.findViewById(R.id.subgroupsField);
        mCastrateToggleButton = (ToggleButton) view.findViewById(R.id.castrateButton);
        mDehornToggleButton = (ToggleButton) view.findViewById(R.id.dehornButton);
        mGroupRow = view.findViewById(R.id.groupRow);
        mStatusRow = view.findViewById(R.id.statusRow);
        mProcedureRow = view.findViewById(R.id.procedureRow);
        mIdentificationFieldInsertPoint = (ViewGroup) view.findViewById(R.id.insertionPoint);

        // The adapters are built once in onCreate; each new view gets the same adapters.
        mStatusSpinner.setAdapter(mStatusAdapter);
        mLocationSpinner.setAdapter(mLocationAdapter);
        mGroupSpinner.setAdapter(mGroupAdapter);
        mHerdSpinner.setAdapter(mHerdAdapter);
        mGenderSpinner.setAdapter(mGenderAdapter);
        mBirthDateMethodSpinner.setAdapter(mBirthDateMethodAdapter);

        mPickCciaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCciaPicker();
            }
        });

        mSubgroupsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubgroupPicker();
            }
        });

        mAddIdentifierButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen position is used as an index into ID_TYPE.values(), so labels() must
                // list types in the same order as values().
                new AlertDialog.Builder(getActivity())
                        .setTitle("Select id type")
                        .setItems(DropDownMapping.ID_TYPE.labels(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getOrAddIdentifierField(DropDownMapping.ID_TYPE.values()[which]);
                            }
                        })
                        .show();
            }
        });

        mBirthDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        // Mode 0 shows the castrate/dehorn row and the status row and hides the group row; every
        // other mode does the reverse.
        mProcedureRow.setVisibility(mEntryMode == 0 ? View.VISIBLE : View.GONE);
        mGroupRow.setVisibility(mEntryMode == 0 ? View.GONE : View.VISIBLE);
        mStatusRow.setVisibility(mEntryMode == 0 ? View.VISIBLE : View.GONE);
        Animal animal = mActivityListener.getAnimal();
        // An existing animal whose status isn't "Current" gets no status row; unbind then leaves
        // its status alone because it checks the row's visibility.
        if (animal.getId() != null && !"Current".equals(animal.getStatus()))
            mStatusRow.setVisibility(View.GONE);

        // Every form starts with a dangle tag field; mode 0 also starts with a dam field.
        getOrAddIdentifierField(DropDownMapping.ID_TYPE.Dangle);
        if (mEntryMode == 0)
            getOrAddIdentifierField(DropDownMapping.ID_TYPE.Dam);

        // add "Steer" gender option in entry mode 2
        // or when editing an existing animal outside entry mode 1
        if (mEntryMode == 2 || mActivityListener.getAnimal().getId() != null && mEntryMode != 1) {
            // Plain String ordering keeps "" first and sorts the rest. Mode 2 becomes "", Bull,
            // Cow, Heifer, Steer; editing in mode 0 becomes "", Bull, Heifer, Steer, Undetermined.
            mGenderAdapter.add("Steer");
            mGenderAdapter.sort(new Comparator<String>() {
                @Override
                public int compare(String s, String s2) {
                    return s.compareTo(s2);
                }
            });
        }

        // Restore saved instance state if there is any, otherwise bind the
        // animal and the event and set some defaults
        if (savedInstanceState == null) {
            // Fresh view: the widgets come from the host's animal and entry event, not from
            // earlier state.
            bind(animal, mActivityListener.getEntryEvent());
            mActivityListener.refreshForeignIdLabels();
            if (mActivityListener.getAnimal().getId() == null) {
                // Only new animals lose the calf group from the choices and get defaults; defaults
                // run after bind so they override the bound values.
                mGroupAdapter.remove(mConfig.getCalfGroup());
                applyDefaults(getActivity().getIntent().getBundleExtra("defaults"));
            }
        } else {
            // After recreation the saved widget values are used and bind is skipped.
            onRestoreInstanceState(savedInstanceState);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves only what the recreated view needs, under the keys onRestoreInstanceState reads;
        // an identifier field that is absent saves no key and so is not recreated.
        super.onSaveInstanceState(outState);
        if (mDangleField != null) {
            outState.putString("dangle_prefix", mDangleField.getIdentifierPrefix());
            outState.putString("dangle_number", mDangleField.getIdentifierNumber());
            outState.putString("dangle_suffix", mDangleField.getIdentifierSuffix());
        }
        if (mDnaField != null) outState.putString("dna_tag", mDnaField.getIdentifier());
        if (mOtherField != null) outState.putString("other_tag", mOtherField.getIdentifier());
        if (mTattooField != null) outState.putString("tattoo", mTattooField.getIdentifier());
        if (mBrandField != null) outState.putString("brand", mBrandField.getIdentifier());
        // The birth date is read back from the button text, so an empty or unparseable text saves
        // no date.
        Date birthDate = getBirthDate();
        if (birthDate != null) outState.putLong("birth_date", birthDate.getTime());
        Management herd = (Management) mHerdSpinner.getSelectedItem();
        // Herd, location and group ids are saved only when the selected item has one, so the empty
        // first entry saves nothing.
        if (herd.getId() != null) outState.putLong("herd_id", herd.getId());
        if (((Location)mLocationSpinner.getSelectedItem()).getId() != null) outState.putLong("location_id", ((Location)mLocationSpinner.getSelectedItem()).getId());
        Management group = (Management) mGroupSpinner.getSelectedItem();
        if (group != null && group.getId() != null) outState.putLong("group_id", ((Management) mGroupSpinner.getSelectedItem()).getId());
        // Subgroup ids are stored as ints; the restore and defaults code compare them the same way
        // through intValue.
        ArrayList<Integer> subgroups = new ArrayList<>();
        for (int i = 0; i < mSelectedSubgroupArray.length; i++)
            if (mSelectedSubgroupArray[i]) subgroups.add(mSubgroupList.get(i).getId().intValue());
        outState.putIntegerArrayList("subgroupIdList", subgroups);
        // The button text is saved as shown, so restoring needn't recompute it.
        outState.putString("subgroupsText", mSubgroupsButton.getText().toString());
    }

    private void onRestoreInstanceState(Bundle inState) {
        // The dangle field is always recreated; the others are added only when their key was
        // saved, which keeps removed fields off the screen.
        TagIdentifierField dangleField = (TagIdentifierField) getOrAddIdentifierField(DropDownMapping.ID_TYPE.Dangle);
        if (inState.containsKey("dangle_prefix")) dangleField.setIdentifierPrefix(inState.getString("dangle_prefix"));
        if (inState.containsKey("dangle_number")) dangleField.setIdentifierNumber(inState.getString("dangle_number"));
        if (inState.containsKey("dangle_suffix")) dangleField.setIdentifierSuffix(inState.getString("dangle_suffix"));
        if (inState.containsKey("dna_tag")) getOrAddIdentifierField(DropDownMapping.ID_TYPE.DNA).setIdentifier(inState.getString("dna_tag"));
        if (inState.containsKey("other_tag")) getOrAddIdentifierField(DropDownMapping.ID_TYPE.Other).setIdentifier(inState.getString("other_tag"));
        if (inState.containsKey("tattoo")) getOrAddIdentifierField(DropDownMapping.ID_TYPE.Tattoo).setIdentifier(inState.getString("tattoo"));
        if (inState.containsKey("brand")) getOrAddIdentifierField(DropDownMapping.ID_TYPE.Brand).setIdentifier(inState.getString("brand"));
        if (inState.containsKey("birth_date")) setBirthDate(new Date(inState.getLong("birth_date")));
        // A Management holding only the saved id and type is handed to
        // CalfBookHelper.setSpinnerValue to choose the matching dropdown item.
        if (inState.containsKey("herd_id")) CalfBookHelper.setSpinnerValue(mHerdSpinner, new Management(inState.getLong("herd_id"), "herd"));
        if (inState.containsKey("location_id")) CalfBookHelper.setSpinnerValue(mLocationSpinner, new Location(inState.getLong("location_id")));
        if (inState.containsKey("group_id")) CalfBookHelper.setSpinnerValue(mGroupSpinner, new Management(inState.getLong("group_id"), "group"));
        List<Integer> subgroups;
        subgroups = inState.getIntegerArrayList("subgroupIdList");
        // Only sets flags; it relies on the arrays starting all false from onCreate.
        if (subgroups != null)
            for (int i = 0; i < mSubgroupList.size(); i++) if (subgroups.contains(mSubgroupList.get(i).getId().intValue())) mSelectedSubgroupArray[i] = true;
        mSubgroupsButton.setText(inState.getString("subgroupsText"));
    }

    private void showCciaPicker() {
        String currentSelection = mCciaField.getText().toString();
        // Lists inventory tags that no non-deleted animal holds: the LEFT JOIN leaves a.cciaTag
        // null exactly when no such animal matches. The column is aliased _id and read by index 0.
        Cursor cursor = mActivityListener.getDbHelper().getReadableDatabase().rawQuery("SELECT t.cciaTag AS _id" +
                " FROM tagInventory t" +
                " LEFT JOIN animal a ON t.cciaTag=a.cciaTag AND a.deleted=0" +
                " WHERE t.deleted=0 AND a.cciaTag IS NULL" +
                " ORDER BY t.cciaTag", null);
        List<String> cciaList = new ArrayList<>();
        while (cursor.moveToNext()) {
            cciaList.add(cursor.getString(0));
        }
        // The cursor is closed once its rows are copied into the list.
        cursor.close();
        // The current field text is passed as the initial choice; the tag the user picks goes to
        // setRFID.
        CciaPickerDialog dialog = new CciaPickerDialog(getActivity(), new CciaPickerDialog.OnCciaSetListener() {
            @Override
            public void onCciaSet(String cciaTag) {
                setRFID(cciaTag);
            }
        }, currentSelection, cciaList.toArray(new String[cciaList.size()]));
        dialog.show();
    }

    private void showDatePicker() {
        // The target fragment lets the recreated dialog call back into this form after a rotation.
        DatePickerWithCancelDialog newFragment = new BirthDatePickerDialog();
        newFragment.setTargetFragment(this, 0);
        newFragment.show(getActivity().getSupportFragmentManager(), "birthDatePicker");
    }

    private void showSubgroupPicker() {
        // Shown through the activity's fragment manager with this form as target, like the date
        // picker.
        DialogFragment dialog = new SubgroupPickerDialog();
        dialog.setTargetFragment(this, 0);
        dialog.show(getActivity().getSupportFragmentManager(), "groupPicker");
    }

    /**
     * The birth date picker: a public static class, so the fragment manager can create it again,
     * that reaches the form through its target fragment.
     */
    public static class BirthDatePickerDialog extends DatePickerWithCancelDialog {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Starts at the form's birth date when it parses, otherwise at today's date.
            setRetainInstance(true);
            Calendar c = Calendar.getInstance();
            Date birthDate = ((AnimalEntryBasicFragment) getTargetFragment()).getBirthDate();
            if (birthDate != null) c.setTime(birthDate);
            return super.onCreateDialog(c);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The cancelled flag from DatePickerWithCancelDialog means the user chose to clear the
            // date, so the form gets null.
            if(cancelled) {
                ((AnimalEntryBasicFragment) getTargetFragment()).setBirthDate(null);
                return;
            }
            Calendar c = Calendar.getInstance();
            // Calendar.set changes only year, month and day and keeps the current time of day; the
            // month is zero-based as DatePicker gives it, and setBirthDate then shows only the
            // date.
            c.set(year, month, day);
            ((AnimalEntryBasicFragment) getTargetFragment()).setBirthDate(c.getTime());
        }
    }

    /**
     * The subgroup picker, a public static class for the same reason as BirthDatePickerDialog.
     */
    public static class SubgroupPickerDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setRetainInstance(true);
            // The form's own arrays are passed in, so the dialog opens with the current checks and
            // writes changes back into them.
            final AnimalEntryBasicFragment form = (AnimalEntryBasicFragment) getTargetFragment();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Pick subgroups")
                    .setMultiChoiceItems(form.mSubgroupNameArray, form.mSelectedSubgroupArray, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            // Checks write straight into the shared array, which also supplies
                            // the dialog's initial state. The button text is refreshed when
                            // Done is pressed or the picker is cancelled.
                            form.mSelectedSubgroupArray[which] = isChecked;
                        }
                    })
                    .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Done rebuilds the subgroup button text from the flags the checks
                            // already changed.
                            form.updateGroupButtonText();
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
            // Cancelling keeps the checks already made, so the button text is rebuilt here too.
            super.onCancel(dialog);
            ((AnimalEntryBasicFragment) getTargetFragment()).updateGroupButtonText();
        }
    }

    /**
     * Get the IdentifierField for the given type (or create one if there isn't already).
     */
    private IdentifierField getOrAddIdentifierField(final DropDownMapping.ID_TYPE type) {
        // Returns the field already shown for this type; otherwise builds the type's view, stores
        // it in its member, appends it to the insert point and registers a remove listener. Dangle
        // uses a tag field, the four string types use a string field, and Sire, Dam and FosterDam
        // use an animal-reference field.
        IdentifierField returnValue;

        IdentifierField existingField = getIdentifierField(type);
        if (existingField != null) return existingField;

        switch (type) {
            case Dangle:
                if (mDangleField != null) returnValue = mDangleField;
                else returnValue = new TagIdentifierField(type.getLabel(), getActivity());
                mDangleField = (TagIdentifierField) returnValue;
                break;
            case DNA:
                if (mDnaField != null) returnValue = mDnaField;
                else returnValue = new StringIdentifierField(type.getLabel(), getActivity());
                mDnaField = (StringIdentifierField) returnValue;
                break;
            case Tattoo:
                if (mTattooField != null) returnValue = mTattooField;
                else returnValue = new StringIdentifierField(type.getLabel(), getActivity());
                mTattooField = (StringIdentifierField) returnValue;
                break;
            case Other:
                if (mOtherField != null) returnValue = mOtherField;
                else returnValue = new StringIdentifierField(type.getLabel(), getActivity());
                mOtherField = (StringIdentifierField) returnValue;
                break;
            case Brand:
                if (mBrandField != null) returnValue = mBrandField;
                else returnValue = new StringIdentifierField(type.getLabel(), getActivity());
                mBrandField = (StringIdentifierField) returnValue;
                break;
            case Sire:
                if (mSireField != null) returnValue = mSireField;
                else returnValue = new AnimalFKField(type, getActivity());
                mSireField = (AnimalFKField) returnValue;
                break;
            case Dam:
                if (mDamField != null) returnValue = mDamField;
                else returnValue = new AnimalFKField(type, getActivity());
                mDamField = (AnimalFKField) returnValue;
                break;
            case FosterDam:
                if (mFosterDamField != null) returnValue = mFosterDamField;
                else returnValue = new AnimalFKField(type, getActivity());
                mFosterDamField = (AnimalFKField) returnValue;
                break;
            // Any ID_TYPE without a case here is rejected.
            default:
                throw new UnsupportedOperationException();
        }
        // Animal-reference fields send their search requests to onFindAnimalRequested.
        if (returnValue instanceof AnimalFKField) {
            ((AnimalFKField) returnValue).setOnFindAnimalRequestedListener(this);
        }
        // New fields go at the end of the insert point, filling its width and height.
        mIdentificationFieldInsertPoint.addView((View) returnValue, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Before a field is removed its member is set back to null, so getIdentifierField reports
        // it gone and unbind and saveDefaults skip it; the listener returns true each time.
        returnValue.setOnBeforeRemoveListener(new IdentifierField.OnBeforeRemoveListener() {
            @Override
            public boolean onBeforeRemove() {
                switch (type) {
                    case Dangle: mDangleField = null; break;
                    case Tattoo: mTattooField = null; break;
                    case DNA: mDnaField = null; break;
                    case Other: mOtherField = null; break;
                    case Brand: mBrandField = null; break;
                    case Sire: mSireField = null; break;
                    case Dam: mDamField = null; break;
                    case FosterDam: mFosterDamField = null; break;
                }
                return true;
            }
        });
        return returnValue;
    }

    /**
     * Joins the checked subgroup names in list order with ", ". With names Calves, Pen A, Sick and
     * flags true, false, true the text is "Calves, Sick"; with none checked it is empty.
     */
    private void updateGroupButtonText() {
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < mSubgroupList.size(); i++) {
            if (mSelectedSubgroupArray[i]) {
                if (name.length() > 0) name.append(", ");
                name.append(mSubgroupNameArray[i]);
            }
        }
        mSubgroupsButton.setText(name.toString());
    }

    public void setBirthDate(Date birthDate) {
        // Null clears the text, which getBirthDate then reads back as null.
        mBirthDateButton.setText(birthDate == null ? "" : mDateFormat.format(birthDate));
    }

    /**
     * Empty text or text the date format can't parse both give null.
     */
    private Date getBirthDate() {
        try {
            String birthDateText = (String) mBirthDateButton.getText();
            if (birthDateText.isEmpty()) return null;
            return mDateFormat.parse(birthDateText);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Sets the CCIA field text, used both by the tag picker and by applyDefaults.
     */
    public void setRFID(String rfid) {
        mCciaField.setText(rfid);
    }

    public void setTag(String tag, DropDownMapping.ID_TYPE type) {
        // Adds the field first when it isn't shown, so setting a tag makes its field appear.
        IdentifierField field = getOrAddIdentifierField(type);
        field.setIdentifier(tag);
    }

    /**
     * Returns null for a type whose field isn't on screen; a type not listed throws.
     */
    private IdentifierField getIdentifierField(DropDownMapping.ID_TYPE type) {
        switch (type) {
            case Dangle: return mDangleField;
            case DNA: return mDnaField;
            case Tattoo: return mTattooField;
            case Other: return mOtherField;
            case Brand: return mBrandField;
            case Sire: return mSireField;
            case Dam: return mDamField;
            case FosterDam: return mFosterDamField;
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Fills the widgets from the animal and, when given, the entry event.
     */
    public void bind(Animal animal, Event entryEvent) {
        mCciaField.setText(animal.getCciaTag());
        CalfBookHelper.setSpinnerValue(mGenderSpinner, animal.getGender());
        setBirthDate(animal.getBirthDate());
        CalfBookHelper.setSpinnerValue(mBirthDateMethodSpinner, animal.isBirthDateActual() ? "Actual" : "Calving Start");
        CalfBookHelper.setSpinnerValue(mHerdSpinner, animal.getHerd());
        CalfBookHelper.setSpinnerValue(mLocationSpinner, animal.getLocation());
        CalfBookHelper.setSpinnerValue(mGroupSpinner, animal.getGroup());
        if (animal.getSubgroups() != null) for (AnimalSubgroup ag : animal.getSubgroups()) {
            // Subgroups are matched by indexOf, so through Management equality; a subgroup missing
            // from the loaded list is ignored. Flags are only set, never cleared.
            int subgroupIndex = mSubgroupList.indexOf(ag.getSubgroup());
            if (subgroupIndex != -1) mSelectedSubgroupArray[subgroupIndex] = true;
        }
        updateGroupButtonText();

        // Animals with a dangle tag show its three parts; in mode 0 a new animal without one gets
        // only the suffix, the year letter for the current year.
        TagIdentifierField dangleField = (TagIdentifierField) getOrAddIdentifierField(DropDownMapping.ID_TYPE.Dangle);
        if (animal.getDangleTag() != null) {
            dangleField.setIdentifierPrefix(animal.getDanglePrefix());
            dangleField.setIdentifierNumber(animal.getDangleNumber());
            dangleField.setIdentifierSuffix(animal.getDangleSuffix());
        } else if (mEntryMode == 0) dangleField.setIdentifierSuffix(CalfBookHelper.getYearLetter(Calendar.getInstance().get(Calendar.YEAR)));
        // Other identifier fields appear only when the animal has a value for them.
        if (animal.getDnaTag() != null) setTag(animal.getDnaTag(), DropDownMapping.ID_TYPE.DNA);
        if (animal.getOtherTag() != null) setTag(animal.getOtherTag(), DropDownMapping.ID_TYPE.Other);
        if (animal.getTatoo() != null) setTag(animal.getTatoo(), DropDownMapping.ID_TYPE.Tattoo);
        if (animal.getBrand() != null) setTag(animal.getBrand(), DropDownMapping.ID_TYPE.Brand);

        // A null entry event leaves the toggles as they are; null Boolean values read as
        // unchecked.
        if (entryEvent != null) {
            mCastrateToggleButton.setChecked(entryEvent.getCastrate() == null ? false : entryEvent.getCastrate());
            mDehornToggleButton.setChecked(entryEvent.getDehorn() == null ? false : entryEvent.getDehorn());
        }
    }

    /**
     * Copies the form into the animal and events. The animal's subgroup list must be non-null; in
     * mode 0 entryEvent must be non-null, and so must deathEvent when the status row is visible
     * and a diagnosis is chosen.
     */
    public void unbind(Animal animal, Event entryEvent, Event deathEvent) {
        String cciaTagInput = mCciaField.getText().toString().trim();
        // A blank or spaces-only CCIA entry is stored as null.
        animal.setCciaTag(cciaTagInput.isEmpty() ? null : cciaTagInput);
        animal.setGender(CalfBookHelper.getSpinnerValue(mGenderSpinner));
        animal.setBirthDate(getBirthDate());
        // The birth date counts as actual only when "Actual" is chosen; any other method stores
        // false.
        animal.setBirthDateActual(CalfBookHelper.getSpinnerValue(mBirthDateMethodSpinner).equals("Actual"));
        animal.setHerd(CalfBookHelper.getSpinnerValue(mHerdSpinner));
        animal.setLocation(CalfBookHelper.getSpinnerValue(mLocationSpinner));
        // The group is written only outside mode 0, where its row is shown.
        if (mEntryMode != 0) animal.setGroup(CalfBookHelper.getSpinnerValue(mGroupSpinner));
        // Checked subgroups are added when the animal's list doesn't already contain an equal
        // entry and unchecked ones are removed; entries for subgroups not in mSubgroupList are
        // left untouched.
        for (int i = 0; i < mSubgroupList.size(); i++) {
            AnimalSubgroup ag = new AnimalSubgroup(animal, mSubgroupList.get(i));
            if (mSelectedSubgroupArray[i]) {
                if (!animal.getSubgroups().contains(ag)) animal.getSubgroups().add(ag);
            } else {
                animal.getSubgroups().remove(ag);
            }
        }
        // A removed dangle field clears all four dangle values on the animal.
        if (mDangleField != null) {
            animal.setDangleTag(mDangleField.getIdentifier());
            animal.setDanglePrefix(mDangleField.getIdentifierPrefix());
            animal.setDangleNumber(mDangleField.getIdentifierNumber());
            animal.setDangleSuffix(mDangleField.getIdentifierSuffix());
        } else {
            animal.setDangleTag(null);
            animal.setDanglePrefix(null);
            animal.setDangleNumber(null);
            animal.setDangleSuffix(null);
        }
        animal.setDnaTag(mDnaField == null ? null : mDnaField.getIdentifier());
        animal.setTatoo(mTattooField == null ? null : mTattooField.getIdentifier());
        animal.setOtherTag(mOtherField == null ? null : mOtherField.getIdentifier());
        animal.setBrand(mBrandField == null ? null : mBrandField.getIdentifier());
        // In mode 0 a checked castrate toggle marks the entry event and also sets the gender to
        // "Steer", overriding the spinner.
        if (mEntryMode == 0) {
            if (mCastrateToggleButton.isChecked()) {
                entryEvent.setCastrate(true);
                animal.setGender("Steer");
            } else {
                entryEvent.setCastrate(false);
            }
            entryEvent.setDehorn(mDehornToggleButton.isChecked());
            // Status is written only when its row is shown: no diagnosis keeps the animal
            // "Current"; a diagnosis makes it "Dead" and copies the diagnosis and its name onto
            // the death event.
            if (mStatusRow.getVisibility() == View.VISIBLE) {
                Diagnosis diagnosis = CalfBookHelper.getSpinnerValue(mStatusSpinner);
                if (diagnosis == null) animal.setStatus("Current");
                else {
                    animal.setStatus("Dead");
                    deathEvent.setDiagnosis(diagnosis);
                    deathEvent.setProtocolName(diagnosis.getName());
                }
            }
        }
    }

    public List<String> getValidationErrors() {
        // Collects every problem instead of stopping at the first; an empty list means the form
        // can be saved.
        List<String> errors = new ArrayList<>();
        // A dangle number is required, so removing the dangle field always fails validation.
        if (mDangleField == null || mDangleField.getIdentifierNumber() == null) errors.add("Dangle tag number is required");
        if (mGenderSpinner.getSelectedItem().equals("")) errors.add("Gender is required");
        else {
            // The castration check is skipped when the entry event already records castration.
            // Otherwise a checked toggle needs "Bull": a new calf entered as Heifer with castrate
            // on gives "Invalid gender for castration".
            boolean castrated = mActivityListener.getEntryEvent() != null && Boolean.TRUE.equals(mActivityListener.getEntryEvent().getCastrate());
            if (!castrated && mCastrateToggleButton.isChecked() && !mGenderSpinner.getSelectedItem().equals("Bull"))
                errors.add("Invalid gender for castration");
        }
        // The empty first herd and location entries have no id, which is how "not chosen" is
        // detected.
        if (((Management) mHerdSpinner.getSelectedItem()).getId() == null) {
            errors.add("Herd is required");
        }
        if (((Location)mLocationSpinner.getSelectedItem()).getId() == null) {
            errors.add("Location is required");
        }
        // The group is required only outside mode 0, and the message calls it the animal type.
        if (mEntryMode != 0 && ((Management) mGroupSpinner.getSelectedItem()).getId() == null) {
            errors.add("Animal Type is required");
        }
        // A CCIA tag may be blank; otherwise only its length is checked, at exactly 9 characters
        // after trimming. A tag equal to the animal's stored one skips the duplicate search, so
        // editing an animal doesn't match itself.
        String cciaTag = mCciaField.getText().toString().trim();
        if (!cciaTag.isEmpty()) {
            if (cciaTag.length() != 9) errors.add("CCIA tag must be 9 digits");
            else if (!cciaTag.equals(mActivityListener.getAnimal().getCciaTag())) {
                RuntimeExceptionDao<Animal, Long> animalDao = mActivityListener.getDbHelper().getCachedDao(Animal.class);
                List<Animal> duplicates;
                try {
                    duplicates = animalDao.queryBuilder()
                            .where()
                            .eq("cciaTag", cciaTag)
                            .and().eq("deleted", false)
                            .query();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
                if (!duplicates.isEmpty()) {
                    // The first duplicate's dangle tag is named so the user can find the animal
                    // holding the tag.
                    errors.add("CCIA tag already taken, dangle tag " + duplicates.get(0).getDangleTag());
                }
            }
        }
        return errors;
    }

    /**
     * Applies defaults from a previous animal entry and from the saved preferences.
     * Called after bind(), so the defaults override the bound values.
     */
    public void applyDefaults(Bundle defaults) {
        // The bundle part is skipped when there are no defaults, but the preferences are still
        // applied. mDangleField is set by onCreateView before this runs.
        if (defaults != null) {
            if (defaults.containsKey("danglePrefix")) mDangleField.setIdentifierPrefix(defaults.getString("danglePrefix"));
            if (defaults.containsKey("dangleNumber")) mDangleField.setIdentifierNumber(defaults.getString("dangleNumber"));
            if (defaults.containsKey("dangleSuffix")) mDangleField.setIdentifierSuffix(defaults.getString("dangleSuffix"));
            // The gender default is a list position, which assumes the next entry builds the same
            // gender list; the preference and initial gender below can still override it.
            if (defaults.containsKey("genderIndex")) mGenderSpinner.setSelection(defaults.getInt("genderIndex"));
            if (defaults.containsKey("subgroupIdList")) {
                List<Integer> subgroups;
                subgroups = defaults.getIntegerArrayList("subgroupIdList");
                if (subgroups != null) for (int i = 0; i < mSubgroupList.size(); i++) if (subgroups.contains(mSubgroupList.get(i).getId().intValue())) mSelectedSubgroupArray[i] = true;
                updateGroupButtonText();
            }
            if (defaults.containsKey("enabledIdTypes")) {
                ArrayList<Integer> idTypeIds = defaults.getIntegerArrayList("enabledIdTypes");
                // Each saved id goes back to ID_TYPE through valueOf with a short, matching the
                // getId values saveDefaults stored.
                for (int idTypeId : idTypeIds) {
                    getOrAddIdentifierField(DropDownMapping.ID_TYPE.valueOf((short) idTypeId));
                }
            }
        }
        // These are the activity's private preferences, which saveDefaults writes through its
        // editor; the dangle-increment switch is read from the default preferences instead.
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        if (prefs.contains("calvingStartDate")) {
            // A stored calving start date becomes the birth date with method "Calving Start";
            // otherwise the method is "Actual" and mode 0 also gets today's date.
            setBirthDate(new Date(prefs.getLong("calvingStartDate", new Date().getTime())));
            CalfBookHelper.setSpinnerValue(mBirthDateMethodSpinner, "Calving Start");
        } else {
            CalfBookHelper.setSpinnerValue(mBirthDateMethodSpinner, "Actual");
            if (mEntryMode == 0) setBirthDate(new Date());
        }
        if (prefs.contains("herdId")) CalfBookHelper.setSpinnerValue(mHerdSpinner, new Management(prefs.getLong("herdId", 0L), "herd"));
        if (prefs.contains("locationId")) CalfBookHelper.setSpinnerValue(mLocationSpinner, new Location(prefs.getLong("locationId", 0L)));

        // Modes 1 and 2 read separate breeder and feeder keys for group and gender; mode 0 reads
        // neither.
        if (mEntryMode == 1) {
            if (prefs.contains("breederGroupId")) CalfBookHelper.setSpinnerValue(mGroupSpinner, new Management(prefs.getLong("breederGroupId", 0L), "group"));
            if (prefs.contains("breederGender")) CalfBookHelper.setSpinnerValue(mGenderSpinner, prefs.getString("breederGender", null));
        } else if (mEntryMode == 2) {
            if (prefs.contains("feederGroupId")) CalfBookHelper.setSpinnerValue(mGroupSpinner, new Management(prefs.getLong("feederGroupId", 0L), "group"));
            if (prefs.contains("feederGender")) CalfBookHelper.setSpinnerValue(mGenderSpinner, prefs.getString("feederGender", null));
        }

        // The values passed through newInstance are applied last, so they override both the bundle
        // and the preferences.
        if (mInitialDangleTag != null) setTag(mInitialDangleTag, DropDownMapping.ID_TYPE.Dangle);
        if (mInitialCciaTag != null) setRFID(mInitialCciaTag);
        if (mInitialGender != null) CalfBookHelper.setSpinnerValue(mGenderSpinner, mInitialGender);
        if (mInitialGroupId != null) CalfBookHelper.setSpinnerValue(mGroupSpinner, new Management(mInitialGroupId, "group"));
    }

    /**
     * Populates the given Bundle with values to carry forward to the next entry.
     * The given editor, when not null, stores defaults between sessions.
     */
    public void saveDefaults(Bundle outState, SharedPreferences.Editor editor) {
        // increment dangle tag
        if (mDangleField != null && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("increment_dangle_tag", true)) {
            // With the default-preference switch on (true when unset), the dangle prefix and
            // suffix carry over and the number goes up by one, zero-padded back to its old width:
            // "0099" becomes "100", then "0100"; "999" becomes "1000". A non-numeric or null
            // number saves no next number and is logged.
            outState.putString("danglePrefix", mDangleField.getIdentifierPrefix());
            outState.putString("dangleSuffix", mDangleField.getIdentifierSuffix());
            try {
                String numberString = mDangleField.getIdentifierNumber();
                int numberInt = Integer.parseInt(numberString);
                String newNumberString = String.valueOf(numberInt + 1);
                while (newNumberString.length() < numberString.length()) newNumberString = "0" + newNumberString;
                outState.putString("dangleNumber", newNumberString);
            } catch (NumberFormatException e) {
                Log.i(TAG, "Dangle tag number not numeric");
            }
        }

        // copy gender
        if (mEntryMode == 1 || mEntryMode == 2) outState.putInt("genderIndex", mGenderSpinner.getSelectedItemPosition());

        // copy subgroups
        ArrayList<Integer> subgroups = new ArrayList<>();
        // Checked subgroups carry over by id, read back by applyDefaults through "subgroupIdList".
        for (int i = 0; i < mSelectedSubgroupArray.length; i++)
            if (mSelectedSubgroupArray[i]) subgroups.add(mSubgroupList.get(i).getId().intValue());
        outState.putIntegerArrayList("subgroupIdList", subgroups);

        // copy visible id fields
        ArrayList<Integer> ids = new ArrayList<>();
        // Records every identifier type whose field is shown, so the next entry shows the same
        // fields.
        for (DropDownMapping.ID_TYPE idType : DropDownMapping.ID_TYPE.values()) {
            if (getIdentifierField(idType) != null) ids.add(idType.getId().intValue());
        }
        outState.putIntegerArrayList("enabledIdTypes", ids);

        // With no editor only the bundle is filled. Otherwise each preference is either written or
        // removed: the calving start date is kept only when that method is chosen and the date
        // parses, and herd, location, group and gender ids are removed when nothing is chosen, so
        // applyDefaults sees no stale values.
        if (editor == null) {
            return;
        }

        // begin complete copy to SharedPreferences
        if (mBirthDateMethodSpinner.getSelectedItem().equals("Calving Start") && getBirthDate() != null) editor.putLong("calvingStartDate", getBirthDate().getTime());
        else editor.remove("calvingStartDate");

        Management herd = (Management) mHerdSpinner.getSelectedItem();
        if (herd.getId() != null) editor.putLong("herdId", herd.getId());
        else editor.remove("herdId");

        if (((Location)mLocationSpinner.getSelectedItem()).getId() != null) editor.putLong("locationId", ((Location)mLocationSpinner.getSelectedItem()).getId());
        else editor.remove("locationId");

        Management group = (Management) mGroupSpinner.getSelectedItem();
        String gender = (String) mGenderSpinner.getSelectedItem();
        // Mode 1 writes the breeder keys and mode 2 the feeder keys; mode 0 writes no group or
        // gender. The empty gender entry is non-null, so it is stored as "".
        if (mEntryMode == 1) {
            if (group.getId() != null) editor.putLong("breederGroupId", group.getId());
            else editor.remove("breederGroupId");
            if (gender != null) editor.putString("breederGender", gender);
            else editor.remove("breederGender");
        } else if (mEntryMode == 2) {
            if (group.getId() != null) editor.putLong("feederGroupId", group.getId());
            else editor.remove("feederGroupId");
            if (gender != null) editor.putString("feederGender", gender);
            else editor.remove("feederGender");
        }
    }

    @Override
    public void onFindAnimalRequested(DropDownMapping.ID_TYPE type) {
        // Opens the animal search for this field's type; the second argument is true only for Dam
        // and FosterDam.
        AnimalSearchDialog.newInstance(false, type == DropDownMapping.ID_TYPE.Dam || type == DropDownMapping.ID_TYPE.FosterDam, type).show(getFragmentManager(), "findAnimal");
    }

    /**
     * Called by the parent activity in order to pass the Bundle filled by the added
     * Location or Management.
     */
    public void onManagementAdded(Bundle bundle) {
        // A new location is added only when its type equals the lowercased Location enum name; it
        // is appended after the sorted entries and selected.
        if (bundle.containsKey("location")) {
            Location location = (Location)bundle.get("location");
            if (location.getType().equals(DropDownMapping.DROP_DOWN_TYPE.Location.name().toLowerCase(Locale.CANADA))) {
                mLocationAdapter.add(location);
                CalfBookHelper.setSpinnerValue(mLocationSpinner, location);
            }
        } else if (bundle.containsKey("management")) {
            Management management = (Management) bundle.get("management");
            // Herds are appended and selected; any other management type is handled as a subgroup.
            if (management.getType().equals(DropDownMapping.DROP_DOWN_TYPE.Herd.name().toLowerCase(Locale.CANADA))) {
                mHerdAdapter.add(management);
                CalfBookHelper.setSpinnerValue(mHerdSpinner, management);
            } else { // subgroup
                mSubgroupList.add(management);
                // Each parallel array grows by one so its indexes still match mSubgroupList, and
                // the new subgroup starts checked; the picker reads these fields each time it is
                // built, so it shows the new entry.
                mSubgroupNameArray = Arrays.copyOf(mSubgroupNameArray, mSubgroupNameArray.length + 1);
                mSubgroupNameArray[mSubgroupNameArray.length - 1] = management.getName();
                mSelectedSubgroupArray = Arrays.copyOf(mSelectedSubgroupArray, mSelectedSubgroupArray.length + 1);
                mSelectedSubgroupArray[mSelectedSubgroupArray.length - 1] = true;
                updateGroupButtonText();
            }
        }
    }

    /**
     * Implemented by the host activity. getEntryEvent may return null, which bind and
     * getValidationErrors allow; getAnimal must not.
     */
    public interface OnFragmentInteractionListener {
        public Animal getAnimal();
        public Event getEntryEvent();
        public CalfBookSQLiteHelper getDbHelper();
        public void refreshForeignIdLabels();
    }

}
