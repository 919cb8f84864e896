package com.telvabex.vahs.calfbook;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.telvabex.vahs.calfbook.db.SyncableEntity;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Utility functions for the application
 * 
 */
public final class CalfBookHelper {
    
    private static final String TAG = "CalfBookHelper";
    
    /** Needed to map the date string in the sqlite db so we can format it for display */
    public static final DateFormat defaultSqliteDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	/**
	 * Sets the selected value of a spinner.
	 * 
	 * @param spinner the Spinner to update
	 * @param value the new value for the spinner
	 * @param <T> the type of the value
	 */
	@SuppressWarnings("unchecked")    	
	public static <T> void setSpinnerValue(Spinner spinner, T value) {
		@SuppressWarnings("rawtypes")
		ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
		// The lookup uses the adapter's getPosition, so value must be equal to one of the
		// adapter's items.
		spinner.setSelection(adapter.getPosition(value));
	}
	
	/**
	 * Gets the selected object from a spinner.
	 * 
	 * @param spinner the spinner to get the object from
	 * @return the object selected in the spinner, null if no selection
	 * 
	 * @param <T> the type of the object returned
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getSpinnerValue (Spinner spinner) {
		int pos = spinner.getSelectedItemPosition();
		
		if (pos == Spinner.INVALID_POSITION)	// nothing selected
			return null;
		
		@SuppressWarnings("rawtypes")
		ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
		// The raw item is cast to T without a check, so a wrong T only fails where the caller uses
		// the result.
		Object selection = adapter.getItem(pos);		
		
		// Filter out the "null" entry
		if (selection.toString().isEmpty() || (selection instanceof SyncableEntity && ((SyncableEntity) selection).getId() == null))
			selection = null;

		// An item whose toString is empty, or a SyncableEntity with no id yet, stands for "no
		// value" and comes back as null.
		return (T) selection;
	}	
	
	/**
	 * Formats a date passed in to a string based on the default date format
	 * of the device.
	 * 
	 * @param date Date object
	 * @param context to get the date format
	 * @return the formatted date
	 */
	public static String formatDate(Date date, Context context) {        
		// Follows the device's locale and user date setting, so the same Date can print
		// differently on other devices.
		return android.text.format.DateFormat.getDateFormat(context).format(date);
	}
	
	/**
	 * Formats a time passed in to a string based on the default time format
	 * of the device.
	 * 
	 * @param date Date object
	 * @param context to get the time format
	 * @return the formatted time
	 */
	public static String formatTime(Date date, Context context) {
		return android.text.format.DateFormat.getTimeFormat(context).format(date);
	}
	
	/**
	 * Formats a date passed in to a string based on the default date and time
	 * format of the device.
	 * 
	 * @param date Date object
	 * @param context to get the date and time format
	 * @return the formatted date and time
	 */
	public static String formatDateTime(Date date, Context context) {
		// Date and time are joined with a single space.
		return formatDate(date, context) + " " + formatTime(date, context);
	}
	
	  
    /**
     * Formats a date passed in to a string based on the default date format
     * of the device.
     * 
     * @param date String, can be null
     * @param context to get the date format
     * @return the formatted date, null if the data is null
     */
	public static String formatDate(String date, Context context) {
        if (date == null) 
            return null;
        
        try {
            // The string must match "yyyy-MM-dd HH:mm:ss.SSS" exactly; anything else ends in a
            // RuntimeException.
            return formatDate(defaultSqliteDateFormat.parse(date), context);
        }
        catch (ParseException e) {
            throw new RuntimeException("Failed to parse date, should not happen");
        }
    }

    /**
     * Formats a date passed in to a string based on the default time format
     * of the device.
     * 
     * @param date String, can be null
     * @param context to get the time format
     * @return the formatted time, null if the Date is null
     */
	public static String formatTime(String date, Context context) {
        if (date == null) 
            return null;
        
        try {
            return formatTime(defaultSqliteDateFormat.parse(date), context);
        }
        catch (ParseException e) {
            throw new RuntimeException("Failed to parse date, should not happen");
        }
    }    
    
    /**
     * Formats a date passed in to a string based on the default date and time
     * format of the device.
     * 
     * @param date String, can be null
     * @param context to get the date and time format
     * @return the formatted date and time, null if the Date is null
     */
	public static String formatDateTime(String date, Context context) {
        if (date == null) 
            return null;
        
        try {
            return formatDateTime(defaultSqliteDateFormat.parse(date), context);
        }
        catch (ParseException e) {
            throw new RuntimeException("Failed to parse date, should not happen");
        }
    }     
    
    /**
     * Computes the age of an animal in months given the date of birth.
     * 
     * @param dateOfBirth the date of birth
     * @return the number of months the animal is old
     */
    public static double computeAgeInMonths(Date dateOfBirth) {
        // If we know the date of birth, calculate the age in months
        if (dateOfBirth != null) {
            // Whole days are taken first by integer division, and a month counts as 30 days. For
            // example, 45 days 23 hours becomes 45 days, then 1.5 months. A birth date in the
            // future gives a negative age.
            Date now = new Date();  
            // Only one decimal place
            return Math.round((now.getTime() - dateOfBirth.getTime()) / (1000 * 60 * 60 * 24) / 30.0 * 10.0) / 10.0;
        }
        // An unknown date of birth gives an age of 0.0.
        return 0.0;
    }

    /**
     * Displays an error toast.
     * 
     * @param context the context of the activitiy to display the toast
     * @param errors the array containing the list of errors
     * @return true if there are no errors
     */
	public static boolean displayValidationErrors(Context context, List<String> errors) {		
		if (!errors.isEmpty()) {
			StringBuilder msg = new StringBuilder("Please fix the following errors:\n\n");
			for (String error : errors)
				msg.append("   ").append(error).append("\n");	// each on it's own line
			// The list is not empty here, so at least one trailing newline exists to remove.
			msg.deleteCharAt(msg.length() - 1);	// remove the last newline			
			Toast toast = Toast.makeText(context, msg.toString(), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		
		// True only for an empty list; a null list throws at isEmpty.
		return errors.isEmpty();
	}
	
	/**
	 * Queries for a raw value, similar to {@link Dao#queryRawValue(String, String...)}
	 * 
	 * <p>
	 * If no matching results are found, it will return null instead of throwing an exception.
	 * </p>
	 * 
	 * @param dao generic dao object
	 * @param query the query to execute
	 * @param arguments any required arguments
	 * @return literal value returned or null if no matching results
	 */
	public static Long queryRawValueOrNull (Dao<?, Long> dao, String query, String... arguments) {		
		try {
			return dao.queryRawValue(query, arguments);
		} catch (SQLException e) {
			// Every SQLException is logged and turned into null, not only the no-row case.
			Log.w(TAG, "No result found for query: [" + query + "] Args: [" + Arrays.toString(arguments) + "]");
		}
		return null;
	}
	
	/**
	 * Returns the letter associated with a year.
	 * 
	 * @param year the year to get the letter for
	 * @return the letter
	 */
	public static String getYearLetter(int year) {
		// 22 letters; I, O, Q and V are left out.
		char[] letters = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P', 'R', 'S', 'T', 'U', 'W', 'X', 'Y', 'Z'};
		int offset = year - 1969;
		// Offset 0 gives 'A', offset 22 wraps back to 'A', and offset 47 gives 47 % 22 = 3, which
		// is 'D'. Years before 1969 give a negative index and throw.
		return Character.toString(letters[offset % letters.length]);
	}
}
