/*
 * Shows a date picker dialog starting at today, or at a given calendar's date, with a Cancel
 * button that sets the cancelled flag. onDateSet does nothing here, so subclasses override it and
 * can check cancelled to tell a cancel from a chosen date.
 */
package com.telvabex.vahs.calfbook.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerWithCancelDialog extends DialogFragment implements
        DatePickerDialog.OnDateSetListener {

    protected boolean cancelled = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return onCreateDialog(Calendar.getInstance());
    }

    public Dialog onCreateDialog(Calendar calendar) {

        // Calendar's zero-based month is passed unchanged, which is the form DatePickerDialog
        // takes.
        DatePickerDialog dpd = new DatePickerDialog(getActivity(), this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        dpd.setCancelable(true);

        dpd.setButton(DatePickerDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelled = true;
            }
        });

        return dpd;
    }
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
    }
}
