/*
 * Lets the user pick a nine-digit CCIA either as three three-digit groups or, in inventory mode,
 * from a list of tag strings, and reports it through OnCciaSetListener. The constructor seeds the
 * pickers from the given CCIA or from the next value saved in shared preferences. The checkbox
 * switches modes through setCustomMode, which rereads the current value with buildCcia before
 * reshaping the pickers and writes it back with updateCcia. Pressing Done and stopping the dialog
 * both call tryNotifyCciaSet, which passes the built CCIA to the listener and saves the following
 * number and the mode for the next dialog.
 */
package com.telvabex.vahs.calfbook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.telvabex.vahs.calfbook.R;

import java.text.DecimalFormat;

public class CciaPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * ARG_NEXT_CCIA and ARG_CUSTOM_MODE name the stored preferences; ARG_CUSTOM_MODE and the three
     * GROUP keys are also used in the saved instance state bundle.
     */
    private static final String ARG_NEXT_CCIA = "nextCcia";
    private static final String ARG_CUSTOM_MODE = "customMode";
    private static final String GROUP1 = "group1";
    private static final String GROUP2 = "group2";
    private static final String GROUP3 = "group3";

    public interface OnCciaSetListener {

        /**
         * @param ccia The CCIA the user selected.
         */
        void onCciaSet(String ccia);
    }

    private final OnCciaSetListener mCallBack;

    /**
     * Pads to nine and three digits, e.g. 5 becomes "000000005" and "005".
     */
    private final DecimalFormat cciaFormat = new DecimalFormat("000000000");
    private final DecimalFormat cciaGroupFormat = new DecimalFormat("000");
    private final NumberPicker.Formatter cciaFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            return cciaFormat.format(value);
        }
    };
    private final NumberPicker.Formatter cciaGroupFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            return cciaGroupFormat.format(value);
        }
    };

    private final NumberPicker mNumberPicker1;
    private final NumberPicker mNumberPicker2;
    private final NumberPicker mNumberPicker3;
    private final CheckBox mModeToggle;

    private final SharedPreferences preferences;

    /**
     * Starts true, so the first setCustomMode call in the constructor reads the three group
     * pickers rather than the inventory; the real value is applied afterwards by updateCcia.
     */
    private boolean mCustomMode = true;
    /**
     * In inventory mode the first picker's value is an index into this array.
     */
    private final String[] tagInventory;

    public CciaPickerDialog(Context context, int theme, OnCciaSetListener callBack, String ccia, String[] tagInventory) {
        super(context, theme);
        preferences = context.getSharedPreferences("CciaPickerDialog", Context.MODE_PRIVATE);

        // Falls back to the CCIA saved after the last pick, or "240000000" when none has been
        // saved.
        if(ccia == null || ccia.isEmpty())
            ccia = preferences.getString(ARG_NEXT_CCIA, "240000000");

        boolean customMode = preferences.getBoolean(ARG_CUSTOM_MODE, false);

        this.tagInventory = tagInventory;
        mCallBack = callBack;
        context = getContext();

        setButton(BUTTON_POSITIVE, "Done", this);
        setIcon(0);
        setTitle("Pick CCIA");

        LayoutInflater inflater = (LayoutInflater)context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_ccia_picker, null);

        setView(view);

        mNumberPicker1 = (NumberPicker) view.findViewById(R.id.numberPicker1);
        mNumberPicker2 = (NumberPicker) view.findViewById(R.id.numberPicker2);
        mNumberPicker3 = (NumberPicker) view.findViewById(R.id.numberPicker3);
        mModeToggle = (CheckBox) view.findViewById(R.id.modeToggle);

        // The checkbox is checked for inventory mode; it is set before the listener is attached,
        // so this initial state does not trigger setCustomMode.
        mModeToggle.setChecked(!customMode);
        mModeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setCustomMode(!isChecked);
            }
        });

        initPicker(mNumberPicker1);
        initPicker(mNumberPicker2);
        initPicker(mNumberPicker3);

        setCustomMode(customMode);
        updateCcia(ccia);
    }

    public CciaPickerDialog(Context context, OnCciaSetListener callBack, String ccia, String[] tagInventory) {
        this(context, 0, callBack, ccia, tagInventory);
    }


    private void setCustomMode(boolean customMode) {

        if(!customMode) {


            // Switching to inventory mode with an empty inventory is refused: a toast is shown and
            // the checkbox is unchecked, which through its listener puts the dialog in custom mode
            // when the box was checked.
            if(tagInventory.length == 0) {
                Toast toast = Toast.makeText(getContext(), "No tags in inventory", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                mModeToggle.setChecked(false);
                return;
            }

        }

        // Built under the old mode, so the same CCIA is written back into the reshaped pickers by
        // updateCcia at the end.
        String ccia = buildCcia();
        mCustomMode = customMode;

        if(customMode) {
            mNumberPicker1.setFormatter(cciaGroupFormatter);
            mNumberPicker1.setDisplayedValues(null);
            mNumberPicker1.setMaxValue(999);

            mNumberPicker2.setVisibility(View.VISIBLE);
            mNumberPicker3.setVisibility(View.VISIBLE);
        } else {
            mNumberPicker1.setFormatter(cciaGroupFormatter);
            // Values 0 to length - 1 map onto the inventory strings, which the picker shows
            // instead of numbers.
            mNumberPicker1.setMaxValue(tagInventory.length - 1);
            mNumberPicker1.setDisplayedValues(tagInventory);

            mNumberPicker2.setVisibility(View.GONE);
            mNumberPicker3.setVisibility(View.GONE);
        }

        updateCcia(ccia);
    }


    private void initPicker(NumberPicker picker) {
        picker.setMaxValue(999);
        picker.setFormatter(cciaGroupFormatter);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        tryNotifyCciaSet();
    }

    /**
     * Keeps the last nine characters, parses them and pads them to nine digits; text that is not a
     * number becomes 0. For example "982000123456789" gives groups 123, 456 and 789, and "12345"
     * gives 0, 12 and 345. In inventory mode the padded string is looked up in the inventory, and
     * the first picker goes to its index, or to 0 when it is absent.
     */
    public void updateCcia(String ccia) {
        if(ccia.length() > 9)
            ccia = ccia.substring(ccia.length() - 9);

        int cciaInt = 0;
        try {
            cciaInt = Integer.parseInt(ccia);
        } catch(NumberFormatException e) {

        }
        ccia = cciaFormat.format(cciaInt);

        if(mCustomMode) {
            mNumberPicker1.setValue(Integer.parseInt(ccia.substring(0, 3)));
            mNumberPicker2.setValue(Integer.parseInt(ccia.substring(3, 6)));
            mNumberPicker3.setValue(Integer.parseInt(ccia.substring(6)));
        } else {
            for(int i = 0; i < tagInventory.length; i++) {
                if(tagInventory[i].equals(ccia)) {
                    mNumberPicker1.setValue(i);
                    return;
                }
            }
            mNumberPicker1.setValue(0);
        }
    }

    /**
     * Does nothing without a listener, so nothing is saved then either. The saved next CCIA is the
     * picked number plus one, padded, e.g. "240000999" saves "240001000"; commit writes the
     * preferences synchronously.
     */
    private void tryNotifyCciaSet() {
        if (null != mCallBack) {
            String ccia = buildCcia();
            mCallBack.onCciaSet(ccia);

            int cciaNum = Integer.parseInt(ccia);
            cciaNum += 1;
            String nextCcia = new DecimalFormat("000000000").format(cciaNum);

            Editor e = preferences.edit();
            e.putString(ARG_NEXT_CCIA, nextCcia);
            e.putBoolean(ARG_CUSTOM_MODE, mCustomMode);
            e.commit();
        }
    }

    /**
     * Custom mode concatenates the padded groups, e.g. 24, 0 and 5 give "024000005"; inventory
     * mode returns the selected inventory string unchanged.
     */
    private String buildCcia() {
        StringBuilder strB = new StringBuilder();
        if(mCustomMode) {
            strB.append(cciaGroupFormat.format(mNumberPicker1.getValue()))
                    .append(cciaGroupFormat.format(mNumberPicker2.getValue()))
                    .append(cciaGroupFormat.format(mNumberPicker3.getValue()));
        } else {
            return tagInventory[mNumberPicker1.getValue()];
        }

        return strB.toString();
    }

    @Override
    protected void onStop() {
        tryNotifyCciaSet();
        super.onStop();
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();

        state.putInt(GROUP1, mNumberPicker1.getValue());
        state.putInt(GROUP2, mNumberPicker2.getValue());
        state.putInt(GROUP3, mNumberPicker3.getValue());
        state.putBoolean(ARG_CUSTOM_MODE, mCustomMode);

        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int group1 = savedInstanceState.getInt(GROUP1);
        int group2 = savedInstanceState.getInt(GROUP2);
        int group3 = savedInstanceState.getInt(GROUP3);
        boolean customMode = savedInstanceState.getBoolean(ARG_CUSTOM_MODE);

        // Values are set before setCustomMode because it reads them through buildCcia and writes
        // them back after reshaping the pickers.
        mNumberPicker1.setValue(group1);
        mNumberPicker2.setValue(group2);
        mNumberPicker3.setValue(group3);
        setCustomMode(customMode);

    }
}
