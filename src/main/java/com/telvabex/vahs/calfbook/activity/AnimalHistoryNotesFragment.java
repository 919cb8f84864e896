/*
 * Lists an animal's notes by descending date and lets the user delete one after confirming. The
 * host supplies the animal and the database helper through OnFragmentInteractionListener.
 * refreshData queries the animal's notes that are not marked deleted and hands the cursor to the
 * adapter, both on each resume and after each deletion. A tap opens DeleteNoteDialog, which keeps
 * the note id in its arguments and calls back into this fragment as its target. Deleting marks the
 * note instead of removing its row, and the refreshed query then leaves it out.
 */
package com.telvabex.vahs.calfbook.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Note;
import com.j256.ormlite.dao.RuntimeExceptionDao;

public class AnimalHistoryNotesFragment extends ListFragment {
	private SimpleCursorAdapter mAdapter;
	private OnFragmentInteractionListener mActivityListener;
	
	public AnimalHistoryNotesFragment() {
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mActivityListener = (OnFragmentInteractionListener) activity;
		}
		catch(ClassCastException ex) {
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
		
		String[] from = { "date", "message" };
		int[] to = { android.R.id.text1, android.R.id.text2 };
		// Built with no cursor; refreshData supplies one on each resume.
		mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null, from, to, 0);
		
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Column 1 is the note date.
				if (columnIndex == 1) {
					String date = cursor.getString(columnIndex);
					String localeDate = CalfBookHelper.formatDateTime(date, AnimalHistoryNotesFragment.this.getActivity());
					((TextView) view).setText(localeDate);
					return true;
				}
				
				return false;
			}
		});
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Set section padding.
		Resources r = getActivity().getResources();
		int padH = r.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
		int padV = r.getDimensionPixelSize(R.dimen.activity_vertical_margin);
		getListView().setPadding(padH, padV, padH, padV);
		// The list gets the screen margins as padding, and this style draws the scrollbar over
		// that padding at the edge instead of inside the content.
		getListView().setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);

		// Set here because the ListFragment's list exists only once its view has been created.
		setListAdapter(mAdapter);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-querying on every resume picks up notes added on other screens.
		refreshData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the last cursor.
		mAdapter.changeCursor(null);
	}
	
	private void refreshData() {
		Animal animal = mActivityListener.getAnimal();
		
		// Load the list of notes from the database.
		String query = "SELECT _id, date, message FROM note WHERE deleted=? AND animal_id=? ORDER BY date DESC";
		// rawQuery binds all arguments as strings, so the deleted flag is passed as "0" and the id
		// as its decimal text.
		String[] parms = { "0", Long.toString(animal.getId()) };
		
		SQLiteDatabase db = mActivityListener.getDbHelper().getReadableDatabase();
		Cursor c = db.rawQuery(query, parms);
		
		// changeCursor closes the previous cursor, so only one stays open.
		mAdapter.changeCursor(c);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cursor = (Cursor) l.getItemAtPosition(position);
		// Handed to the dialog as an argument, so it survives the dialog being created again.
		final long noteId = cursor.getLong(cursor.getColumnIndex("_id"));
		
		DialogFragment dialog = new DeleteNoteDialog();
		Bundle args = new Bundle();
		args.putLong("noteId", noteId);
		dialog.setArguments(args);
		dialog.setTargetFragment(this, 0);
		
		dialog.show(getActivity().getSupportFragmentManager(), "deleteNote");
	}
	
	/**
	 * Asks before deleting the note given by the "noteId" argument. A public static class, so the
	 * fragment manager can create it again after a rotation; it reaches the list as its target.
	 */
	public static class DeleteNoteDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final long noteId = getArguments().getLong("noteId");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// "Yes" calls the target's deleteNote, which a nested class may reach even though it
			// is private; "No" has no listener and only dismisses the dialog.
			builder.setMessage("Do you want to delete this note?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					((AnimalHistoryNotesFragment) getTargetFragment()).deleteNote(noteId);
				}
			}).setNegativeButton("No", null);
			
			return builder.create();
		}
	}
	
	private void deleteNote(long id) {
		RuntimeExceptionDao noteDao = mActivityListener.getDbHelper().getCachedDao(Note.class);
		Note note = (Note) noteDao.queryForId(id);
		// The row stays in the table; the deleted flag makes the deleted=0 filter in refreshData
		// leave it out, and the dirty flag is also set.
		note.setDeleted(true);
		note.setDirty(true);
		noteDao.update(note);
		
		// Re-querying right away drops the note from the list.
		refreshData();
	}
	
	public interface OnFragmentInteractionListener {
		public Animal getAnimal();
		public CalfBookSQLiteHelper getDbHelper();
	}
}
