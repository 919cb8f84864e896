/*
 * Provides the shared base for screens that edit one event, either for a single animal or for a
 * group. The host activity must implement OnFragmentInteractionListener, which supplies the event
 * and database helper and handles animal selection clicks. onCreate reads the group flag and
 * builds the spinner adapters, then onViewCreated wires the views and either binds the listener's
 * event on first creation or restores the saved date. The date button's text is the only store of
 * the event date: setEventDate formats into it and getEventDate parses it back. Subclasses fill
 * and read their own fields through bind and unbind(Event, Animal), while unbind(Note) handles the
 * shared note section.
 */
package com.telvabex.vahs.calfbook.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.EventHelper;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.History;
import com.telvabex.vahs.calfbook.db.Note;
import com.telvabex.vahs.calfbook.widget.AnimalSelector;
import com.telvabex.vahs.calfbook.widget.DatePickerWithCancelDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class EventDetailFragment extends Fragment {
    /**
     * Argument key; when true, the animal selector shows a group count instead of a single animal.
     */
    public static final String ARG_GROUP_MODE = "group_mode";
    protected OnFragmentInteractionListener mActivityListener;

    /**
     * Locale date format of the device, used both to write and to parse the date button text, so
     * only the calendar date survives the round trip.
     */
    private DateFormat mDateFormat;
    private Button mEventDateButton;
    protected AnimalSelector mAnimalSelector;
    private View mNoteSection;
    private View mCullRow;
    private Button mAddNoteButton;
    private Button mRemoveNoteButton;
    private Spinner mNoteTypeSpinner;
    private Spinner mCullAlertSpinner;
    private ArrayAdapter<String> mNoteTypeAdapter;
    private ArrayAdapter<String> mCullAdapter;
    private TextView mNoteMessageField;

    /**
     * Set only from the fragment arguments in onCreate; with no arguments the fragment stays in
     * single-animal mode.
     */
    protected boolean mIsGroupMode = false;
    protected int mGroupAnimalCount = 0;
    /** The animal last passed to setAnimal, or null. */
    protected Animal mAnimal;

    public EventDetailFragment() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the listener, because the views, getEvent and the database
            // helper are all reached through it.
            mActivityListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity once detached.
        mActivityListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context so the format does not hold on to the activity.
        mDateFormat = android.text.format.DateFormat.getDateFormat(getActivity().getApplicationContext());

        Bundle args = getArguments();

        if (args != null) {
            mIsGroupMode = args.getBoolean(ARG_GROUP_MODE);
        }

        // Spinner adapters are built once per fragment instance and attached to the spinners each
        // time the view is created.
        mNoteTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_simple_spinner,
                getResources().getStringArray(R.array.note_types));
        mNoteTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mCullAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_simple_spinner,
                getResources().getStringArray(R.array.culls));
        mCullAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAnimalSelector = (AnimalSelector) view.findViewById(R.id.animalSelector);
        mEventDateButton = (Button) view.findViewById(R.id.dateField);
        mNoteSection = view.findViewById(R.id.noteSection);
        mCullRow = view.findViewById(R.id.cullRow);
        mAddNoteButton = (Button) view.findViewById(R.id.addNoteButton);
        mRemoveNoteButton = (Button) view.findViewById(R.id.removeNoteButton);
        mNoteTypeSpinner = (Spinner) view.findViewById(R.id.noteTypeField);
        mCullAlertSpinner = (Spinner) view.findViewById(R.id.cullField);
        mNoteMessageField = (EditText) view.findViewById(R.id.noteMessageField);

        mEventDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        mAnimalSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivityListener.onSelectAnimalClicked();
            }
        });

        mNoteTypeSpinner.setAdapter(mNoteTypeAdapter);
        mCullAlertSpinner.setAdapter(mCullAdapter);

        mAddNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add and remove buttons toggle the note section's visibility, and
                // unbind(Note) writes a note only while that section is visible.
                mAddNoteButton.setVisibility(View.GONE);
                mNoteSection.setVisibility(View.VISIBLE);
            }
        });
        mRemoveNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAddNoteButton.setVisibility(View.VISIBLE);
                mNoteSection.setVisibility(View.GONE);
            }
        });

        mNoteTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedNoteType = (String) parent.getItemAtPosition(position);
                // The cull row is shown only when the selected type is exactly "Cull";
                // unbind(Note) then puts the cull reason in front of the message.
                mCullRow.setVisibility(selectedNoteType.equals("Cull") ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mCullRow.setVisibility(View.GONE);
            }
        });

        // Group mode starts the count at zero until setGroupAnimalCount supplies the real number.
        if (mIsGroupMode) {
            mAnimalSelector.setGroupAnimalCount(0);
        } else {
            mAnimalSelector.setEmptyText("scan RFID or click to find animal");

            if (mActivityListener.getEvent().getAnimal() != null) {
                mAnimalSelector.updateAnimal(mActivityListener.getEvent().getAnimal());
            }
        }

        // A null saved state means first creation, so the event is bound from the listener. On
        // recreation only the event date is restored here, and bind is not called again.
        if (savedInstanceState == null) {
            Event event = mActivityListener.getEvent();
            bind(event);

            if (event.getAnimal() != null) {
                setAnimal(event.getAnimal());
            }
        } else {
            onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The date is saved as epoch milliseconds. When the button is empty no key is written, and
        // restoring then leaves the date unset.
        Date date = getEventDate();
        if (date != null) {
            outState.putLong("event_date", date.getTime());
        }
    }

    private void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("event_date")) {
            setEventDate(new Date(savedInstanceState.getLong("event_date")));
        }
    }

    public interface OnFragmentInteractionListener {
        public void onSelectAnimalClicked();
        public Event getEvent();
        public CalfBookSQLiteHelper getDbHelper();
    }

    /**
     * A null date clears the text, which getEventDate reads back as null.
     */
    protected void setEventDate(Date date) {
        mEventDateButton.setText(date == null ? "" : mDateFormat.format(date));
    }

    /**
     * Parses the button text and then replaces the time of day with the current one. For example,
     * a button showing a date with the clock at 14:05:30 yields that date at 14:05:30. Empty or
     * unparseable text returns null.
     */
    protected Date getEventDate() {
        try {
            String dateStr = (String) mEventDateButton.getText();

            if (dateStr.isEmpty()) {
                return null;
            }

            Calendar nowCal = Calendar.getInstance();
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(mDateFormat.parse(dateStr));
            calendar.set(Calendar.HOUR_OF_DAY, nowCal.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, nowCal.get(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, nowCal.get(Calendar.SECOND));
            return calendar.getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    private void showDatePicker() {
        DatePickerWithCancelDialog dialog = new DatePickerWithCancelDialog() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // The dialog fragment is retained across configuration changes, so the anonymous
                // subclass and its callbacks survive rotation.
                setRetainInstance(true);
                // The picker opens on the current event date, or on today when none is set.
                Calendar now = Calendar.getInstance();
                Date date = getEventDate();

                if (date != null) {
                    now.setTime(date);
                }
                return super.onCreateDialog(now);
            }

            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // A cancelled picker still reports through onDateSet on older platforms; the date
                // already shown is then kept.
                if (!cancelled) {
                    Calendar selected = Calendar.getInstance();
                    // Only year, month and day are set on a fresh Calendar, so the time part is
                    // now. The month is zero-based, as the picker reports it.
                    selected.set(year, month, day);

                    setEventDate(selected.getTime());
                }
            }
        };

        dialog.show(getActivity().getSupportFragmentManager(),
                "eventDatePicker");
    }

    /**
     * Subclasses should implement this to show their event details.
     */
    public abstract void bind(Event event);

    /**
     * Stores the animal even before the view exists. The selector is updated only once it has been
     * found in onViewCreated.
     */
    public void setAnimal(Animal animal) {
        mAnimal = animal;
        if (mAnimalSelector != null) {
            mAnimalSelector.updateAnimal(animal);
        }

        // A light red background flags an animal with an antibiotic warning in the database. A
        // null animal or no warning resets the background to transparent.
        if (animal != null && EventHelper.checkAntibioticWarning(animal.getId(), mActivityListener.getDbHelper())) {
            getView().setBackgroundColor(Color.parseColor("#EF9A9A"));
        } else {
            getView().setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Override this in subclasses to process RFID tags specific to the fragment.
     */
    public void onRfidRead(String rfid) {

    }

    /**
     * Records the count for subclasses and shows it in the selector, so it must be called only
     * after the view has been created.
     */
    public void setGroupAnimalCount(int count) {
        mGroupAnimalCount = count;
        mAnimalSelector.setGroupAnimalCount(count);
    }

    /**
     * Fragments are immediately shown with valid defaults at the time they are loaded. But they may be shown with some or all fields
     * incorrect or missing. Subclasses should override this method so that invalid fields are indicated each time the user
     * clicks save.
     * @return either an empty list for no errors, or the error strings
     */
    public List<String> getValidationErrors() {
        // The base class has no fields to check, so it reports no errors.
        return new ArrayList<String>();
    }

    /**
     * Unbinds the note portion of the UI for the all unbinds.
     */
    public void unbind(Note note) {
        // When the section is hidden the note is left untouched. Otherwise it is stamped with the
        // current time and marked dirty. For example, type "Cull" with reason R and text "lame"
        // gives the message "R\nlame" with auto notify on.
        if (mNoteSection.getVisibility() == View.VISIBLE) {
            String message = mNoteMessageField.getText().toString();

            if (mCullRow.getVisibility() == View.VISIBLE) {
                String reason = CalfBookHelper.getSpinnerValue(mCullAlertSpinner);
                message = reason + "\n" + message;
            }

            String type = CalfBookHelper.getSpinnerValue(mNoteTypeSpinner);
            note.setDate(new Date());
            note.setDirty(true);
            note.setMessage(message);
            // Only the "Alert" and "Cull" types turn on automatic notification.
            note.setAutoNotify(type.equals("Alert") || type.equals("Cull"));
            note.setType(type);
        }
    }

    /**
     * Subclasses copy their fields into the event and animal and return the history entries this
     * produces.
     */
    public abstract List<History> unbind(Event event, Animal animal);

    /**
     * Optional capabilities a subclass can implement. Each pairs an argument key with a getter for
     * the value the user chose.
     */
    public interface WeightHoldFeature {
        String ARG_HELD_WEIGHT = "held_weight";
        Integer getHeldWeight();
    }

    public interface ChangeGroupFeature {
        String ARG_CHANGE_GROUP = "change_group";
        Long getChangeGroupId();
    }

    public interface MoveLocationFeature {
        String ARG_MOVE_TO = "move_to";
        Long getMoveToLocationId();
    }
}
