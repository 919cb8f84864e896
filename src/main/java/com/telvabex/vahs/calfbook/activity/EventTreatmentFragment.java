/*
 * Runs the treatment-event form, built on the product-detail form it extends. It adds weight,
 * temperature and CCIA tag fields. A tag can be typed, picked in a dialog from inventory tags no
 * animal holds, or filled in by an RFID read. bind and unbind call the superclass first and then
 * handle their own fields: the temperature is saved in the event comment with a "Temperature: "
 * prefix and read back from there, and a tag change is recorded as history. Validation requires a
 * diagnosis and a weight, and a tag of 9 characters that no other animal holds. Group mode hides
 * the tag and temperature fields.
 */
package com.telvabex.vahs.calfbook.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.History;
import com.telvabex.vahs.calfbook.db.Protocol;
import com.telvabex.vahs.calfbook.widget.CciaPickerDialog;
import com.telvabex.vahs.calfbook.widget.EventProductView;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EventTreatmentFragment extends EventProductDetailFragment implements EventProductView.EventProductViewListenter {

    private EditText mTemperatureField;
    private View mCciaRow;
    private EditText mCciaField;
    private ImageView mPickCciaButton;
    private TextView mTemperatureLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_event_treatment, container, false);

        // mWeightField is declared in the superclass; this subclass binds it to this layout's
        // view.
        mWeightField = (EditText) rootView.findViewById(R.id.weightField);
        mTemperatureField = (EditText) rootView.findViewById(R.id.temperatureField);
        mTemperatureLabel = (TextView) rootView.findViewById(R.id.temperatureLabel);
        mCciaRow = rootView.findViewById(R.id.cciaRow);
        mCciaField = (EditText) rootView.findViewById(R.id.cciaField);
        mPickCciaButton = (ImageView) rootView.findViewById(R.id.pickCcia);

        if (mIsGroupMode) {
            // hide the CCIA and temperature fields in group mode
            mCciaRow.setVisibility(View.GONE);
            mTemperatureField.setVisibility(View.GONE);
            mTemperatureLabel.setVisibility(View.GONE);
        }

        mPickCciaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCciaPicker();
            }
        });

        return rootView;
    }

    private void showCciaPicker() {
        // The current text is handed to the dialog as its starting tag.
        String tag = mCciaField.getText().toString();

        // load inventory tags not yet assigned to an animal
        Cursor cursor = mActivityListener.getDbHelper().getReadableDatabase().rawQuery("SELECT t.cciaTag AS _id FROM tagInventory t LEFT JOIN animal a ON t.cciaTag=a.cciaTag AND a.deleted=0 WHERE t.deleted=0 AND a.cciaTag IS NULL ORDER BY t.cciaTag", null);
        List<String> cciaTags = new ArrayList<>();
        while (cursor.moveToNext()) {
            cciaTags.add(cursor.getString(0));
        }
        // The rows are copied into a list first, so the cursor can be closed before the dialog
        // opens.
        cursor.close();

        new CciaPickerDialog(getActivity(), new CciaPickerDialog.OnCciaSetListener() {
            @Override
            public void onCciaSet(String tag) {
                // A chosen tag only fills the field; it reaches the animal when unbind runs.
                setRfid(tag);
            }
        }, tag, cciaTags.toArray(new String[cciaTags.size()])).show();
    }

    public void setRfid(String ccia) {
        mCciaField.setText(ccia);
    }

    @Override
    public void onRfidRead(String tag) {
        // An RFID read replaces the field text in the same way as a pick from the dialog.
        setRfid(tag);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Group mode adds no menu.
        if (!mIsGroupMode) {
            inflater.inflate(R.menu.event_treatment, menu);
        }
    }

    @Override
    public void bind(Event event) {
        super.bind(event);
        mWeightField.setText(event.getWeight() == null ? null : event.getWeight().toString());
        mTemperatureField.setText(event.getTemperature() != null ? event.getTemperature().toString() : null);
        // take the temperature from the comment if it holds one
        String comment = event.getComment();
        if (comment != null && comment.startsWith("Temperature: ")) {
            // unbind saves the temperature only in the comment, so a comment such as "Temperature:
            // 39.5" overrides the temperature field and shows "39.5".
            mTemperatureField.setText(comment.replace("Temperature: ", ""));
        }
    }

    @Override
    public List<History> unbind(Event event, Animal animal) {
        List<History> historyList = super.unbind(event, animal);

        event.setType("treat");
        String weight = mWeightField.getText().toString();
        // Unlike the sale form, the weight is stored as entered, with no division across a group.
        event.setWeight(weight.isEmpty() ? null : Integer.valueOf(weight));
        String temp = mTemperatureField.getText().toString();
        // An empty temperature sets the comment to null; otherwise 39.5 is saved as "Temperature:
        // 39.5", the form bind reads back.
        event.setComment(temp.isEmpty() ? null : "Temperature: " + temp);

        String rfid = mCciaField.getText().toString().trim();
        // A blank field never clears an existing tag, and re-entering the animal's current tag
        // records no history.
        if (rfid.length() > 0 && !rfid.equals(animal.getCciaTag())) {
            historyList.add(new History("ccia", animal.getCciaTag(), rfid));
            animal.setCciaTag(rfid);
        }

        return historyList;
    }

    @Override
    public List<String> getValidationErrors() {
        List<String> errors = super.getValidationErrors();

        Object value = mProtocolSpinner.getSelectedItem();
        // The blank Protocol entry is the unselected placeholder; the test relies on
        // Protocol.equals.
        if (value.equals(new Protocol(""))) {
            errors.add("Diagnosis is required");
        }

        if (mWeightField.getText().toString().trim().isEmpty()) {
            errors.add("Weight is required");
        }

        String rfidString = mCciaField.getText().toString().trim();
        if (!rfidString.isEmpty()) {
            // A non-empty tag must be 9 characters long. It must also not be held by any other
            // animal that isn't deleted.
            if (rfidString.length() != 9) {
                errors.add("CCIA tag must be 9 digits");
            } else {
                List<Animal> animals;
                RuntimeExceptionDao dao = mActivityListener.getDbHelper().getCachedDao(Animal.class);
                try {
                    // Only animals that are not deleted count as holding the tag, the same rule
                    // the picker query uses.
                    animals = dao.queryBuilder().where().eq("cciaTag", rfidString).and().eq("deleted", false).query();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
                // The selected animal's own tag is no change, as unbind treats it.
                animals.remove(mAnimal);
                if (!animals.isEmpty()) {
                    // When several animals hold the tag, only the first returned animal's dangle
                    // tag is named.
                    errors.add("CCIA tag already taken, dangle tag " + animals.get(0).getDangleTag());
                }
            }
        }

        return errors;
    }

    @Override
    protected String getProtocolType() {
        // The same "treat" string that unbind sets as the event type.
        return "treat";
    }
}
