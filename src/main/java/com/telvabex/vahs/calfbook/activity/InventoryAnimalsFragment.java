/*
 * Shows non-deleted animals as a cursor-backed list and lets the user narrow it by tag search, by
 * group or status filters passed in from the activity, and by a chosen sort order. Every query
 * goes through runQuery, which appends ORDER BY, swaps the adapter's cursor and remembers the
 * query, parameters and order; onResume re-runs that remembered state and onSaveInstanceState
 * keeps it across recreation. A filter also stores its display name, which the search box shows as
 * a hint until it is focused, at which point the full list returns. The database helper comes from
 * the host activity, so queries need the fragment attached.
 */
package com.telvabex.vahs.calfbook.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;

public class InventoryAnimalsFragment extends ListFragment implements SearchView.OnQueryTextListener {


	public interface OnFragmentInteractionListener {
		CalfBookSQLiteHelper getDbHelper();
	}

	private SimpleCursorAdapter mAdapter;
	private OnFragmentInteractionListener mActivityListener;
	/**
	 * Label of the active filter set by the trigger methods, or null; when non-null,
	 * onCreateOptionsMenu opens the search box with this label as its hint.
	 */
	private String mQueryTextOverride = null;
	private MenuItem mSearchMenu;
	private SearchView mSearchView;
	/**
	 * Last query, its parameters and its ORDER BY text as run by runQuery; reused by onResume, by
	 * setOrderBy and by the runQuery overload that keeps the current order.
	 */
	private String mPrevQuery;
	private String[] mPrevParams;
	private String mPrevOrderBy;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails at attach time with a clear message if the host can't supply the
			// database helper.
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
		setHasOptionsMenu(true);

		// Map cursor columns to the list item views
		String[] columns = {
				"dangleTag",
				"cciaTag",
				"gender",
				"birthDate",
				"groupName",
				"deathReason"
		};
		int[] to = {
				R.id.dangleTag,
				R.id.cciaTag,
				R.id.gender,
				R.id.birthDate,
				R.id.group,
                R.id.statusMessage
		};
		// The cursor starts as null and comes from runQuery; flag 0 registers no content observer,
		// so the list changes only when a new cursor is swapped in.
		mAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.item_animal_list,
				null,
				columns,
				to,
				0){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // Hide the status row for current animals
                // Show and colour the status row for others
                View statusRow = v.findViewById(R.id.statusRow);
                // super.getView has already moved the cursor to this row, so the status belongs to
                // the same animal. Rows are recycled, so Current rows hide the status row and
                // clear the background, while Dead rows turn red and Sold rows grey.
                String status = getCursor().getString(getCursor().getColumnIndex("status"));
                if(!status.equals("Current")){
                    statusRow.setVisibility(View.VISIBLE);
                    if(status.equals("Dead")){
                        // Dead (red)
                        v.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
                    }else if (status.equals("Sold")) {
                        // Sold (grey)
                        v.setBackgroundColor(Color.GRAY);
                    }
                }else{
                    statusRow.setVisibility(View.GONE);
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
                return v;
            }
        };
		// Formatting of non-string columns
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Returning true marks the column as bound here; returning false lets the adapter
				// set plain text for the other columns.
				if(columnIndex == cursor.getColumnIndex("birthDate")) {
					String birthDate = cursor.getString(columnIndex);
					String formattedBirthDate = CalfBookHelper.formatDate(birthDate, getActivity());
					((TextView) view).setText(formattedBirthDate);
					return true;
                }else if(columnIndex == cursor.getColumnIndex("deathReason")){
					// If status is dead or sold, show death/sale details
                    // Dead - Died of {cause} on {date}
                    // Sold - Sold to {name} on {date}
                    String status = cursor.getString(cursor.getColumnIndex("status"));
                    // Stays empty for any status other than Dead or Sold; for example, Dead with
                    // reason Scours gives "Died of Scours on" followed by the formatted death
                    // date.
                    String statusMessage = "";
                    if(status.equals("Dead")){
                        String deathReason = cursor.getString(columnIndex);
                        String deathDate = CalfBookHelper.formatDate(cursor.getString(cursor.getColumnIndex("deathDate")), getActivity());
                        statusMessage = "Died of " + deathReason + " on " + deathDate;
                    }else if(status.equals("Sold")){
                        String soldTo = cursor.getString(cursor.getColumnIndex("saleDestination"));
                        String saleDate = CalfBookHelper.formatDate(cursor.getString(cursor.getColumnIndex("saleDate")), getActivity());
                        statusMessage = "Sold to " + soldTo + " on " + saleDate;
                    }

                    ((TextView) view).setText(statusMessage);
                    return true;
				}
                return false;
            }
        });
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Set padding
		Resources r = getActivity().getResources();
		int padding_h = r.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
		int padding_v = r.getDimensionPixelSize(R.dimen.activity_vertical_margin);
		getListView().setPadding(padding_h, padding_v, padding_h, padding_v);
		getListView().setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);

		// Assign adapter
		setListAdapter(mAdapter);

		// Restore search stuff
		if (savedInstanceState != null) {
			mQueryTextOverride = savedInstanceState.getString("mQueryOverride");
			mPrevQuery = savedInstanceState.getString("mPrevQuery");
			mPrevParams = savedInstanceState.getStringArray("mPrevParams");
			mPrevOrderBy = savedInstanceState.getString("mPrevOrderBy");
		}else{
			// Set up default query
			String query = getBaseQuery() + " WHERE a.deleted=0";
			mPrevQuery = query;
			SharedPreferences sp = getActivity().getPreferences(Context.MODE_PRIVATE);
			mPrevOrderBy = sp.getString("inventoryOrderBy", "danglePrefix, dangleNumber, dangleSuffix, dangleTag");
			// A stored value of a.dangleTag is replaced by the four-column dangle order, the same
			// default the sort dialog uses.
			if(mPrevOrderBy.equals("a.dangleTag")){
				// Replace old sort preference
				mPrevOrderBy = "danglePrefix, dangleNumber, dangleSuffix, dangleTag";
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-runs whatever query was last active, so the list is refreshed when the user comes
		// back from another screen.
		runQuery(mPrevQuery, mPrevOrderBy, mPrevParams);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// changeCursor closes the cursor it replaces, so passing null releases the last one.
		mAdapter.changeCursor(null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mQueryOverride", mQueryTextOverride);
		outState.putString("mPrevQuery", mPrevQuery);
		outState.putStringArray("mPrevParams", mPrevParams);
		outState.putString("mPrevOrderBy", mPrevOrderBy);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Handle search view
		inflater.inflate(R.menu.inventory_animals, menu);
		mSearchMenu = menu.findItem(R.id.action_search);
		mSearchView = (SearchView) mSearchMenu.getActionView();
		mSearchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

		// With a pending filter label, the search box opens showing the label as its hint, without
		// focus. The focus listener runs once: it clears the label, removes itself and resets to
		// the unfiltered list through onQueryTextChange with empty text.
		if (mQueryTextOverride != null){
			mSearchMenu.expandActionView();
			mSearchView.setQueryHint(mQueryTextOverride);
			mSearchView.clearFocus();
			mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Remove flag, remove initial query, and clear text
					mQueryTextOverride = null;
					mSearchView.setOnQueryTextFocusChangeListener(null);
					mSearchView.setQueryHint(null);
					onQueryTextChange("");
				}
			});
		}
		mSearchView.setOnQueryTextListener(this);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Close keyboard
		mSearchView.clearFocus();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// Empty text shows all non-deleted animals; otherwise the text becomes a prefix pattern on
		// three tag columns, so "12" becomes "12%" and matches 123 or 12A. Both paths keep the
		// current sort.
		if (query.isEmpty()) {
			// Run default query for no search term
			String q = getBaseQuery() + " WHERE a.deleted=0";
			runQuery(q, null);
		} else {
			query += "%";
			String q = getBaseQuery() + " WHERE a.deleted=0 AND (a.dangleTag LIKE ? OR a.cciaTag LIKE ? OR a.otherTag LIKE ?)";
			runQuery(q, new String[]{query, query, query});
		}
		return true;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = (Cursor) l.getItemAtPosition(position);
		// The item is the adapter's cursor positioned at the clicked row; its _id goes to the
		// history screen as animal_id.
		long animalId = c.getLong(c.getColumnIndex("_id"));

		// Open animal profile
		Intent intent = new Intent(getActivity(), AnimalHistoryActivity.class);
		intent.putExtra("animal_id", animalId);
		startActivity(intent);
	}


	/**
	 * Maps the group type text to a column condition, binds the id as text and records name as the
	 * filter label. "By Subgroup" joins the animal-to-subgroup table so only animals linked to
	 * that subgroup remain; any other type text throws.
	 */
	public void triggerAnimalGroupFilter(String type, long id, String name) {
		String query;
		// Build specific filter query
		if (type.equals("By Herd")) {
			query = getBaseQuery() + " WHERE a.deleted=0 AND a.herd_id=?";
		} else if (type.equals("By Location")) {
			query = getBaseQuery() + " WHERE a.deleted=0 AND a.location_id=?";
		} else if (type.equals("By Animal Type")) {
			query = getBaseQuery() + " WHERE a.deleted=0 AND a.group_id=?";
		} else if (type.equals("By Subgroup")) {
			query = getBaseQuery() + "\tLEFT JOIN animalSubgroup al ON a._id=al.animal_id WHERE a.deleted=0 AND al.subgroup_id=?";
		} else {
			throw new UnsupportedOperationException("Invalid group type");
		}
		// Run query
		String[] params = {Long.toString(id)};
		runQuery(query, params);
		mQueryTextOverride = name;
	}

	public void triggerAnimalStatusFilter(String status){
		String query = getBaseQuery() + " WHERE a.deleted=0 AND a.status=?";
		String[] params = {status};
		runQuery(query, params);
		mQueryTextOverride = status;
	}

	/**
	 * Re-runs the current filter with the new order, then stores it under inventoryOrderBy in the
	 * activity's preferences, which onViewCreated reads on a fresh start.
	 */
	public void setOrderBy(String orderBy){
		runQuery(mPrevQuery, orderBy, mPrevParams);
		SharedPreferences sp = getActivity().getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("inventoryOrderBy", orderBy);
		editor.commit();
	}

    private void runQuery(String query, String[] params){
        runQuery(query, mPrevOrderBy, params);
    }

	private void runQuery(String query, String orderBy, String[] params){

		SQLiteDatabase db = mActivityListener.getDbHelper().getReadableDatabase();
		// orderBy is joined into the SQL text rather than bound, so it must be a valid column list
		// like those the sort dialog sends; changeCursor closes the cursor it replaces.
		Cursor c = db.rawQuery(query + " ORDER BY " + orderBy, params);
		mAdapter.changeCursor(c);

		// Recorded only after the query succeeds, so a rawQuery exception leaves the previous
		// state in place.
		mPrevQuery = query;
		mPrevOrderBy = orderBy;
		mPrevParams = params;
	}

	private String getBaseQuery() {
		// Every list query starts here: each animal with its group name and, through left joins,
		// its death event's date and protocol and its sale event's date and destination, so
		// animals without these events still appear. There is no WHERE clause, so callers append
		// one; _id is selected because the cursor adapter requires that column.
		return "SELECT a._id, a.dangleTag, a.cciaTag, a.gender, a.birthDate, g.name groupName, a.status, d.date deathDate, d.protocolName deathReason, s.date saleDate, l.name saleDestination " +
				"FROM animal a" +
				" LEFT JOIN management g ON a.group_id=g._id" +
                " LEFT JOIN event d ON d.animal_id=a._id AND d.type='death'" +
                " LEFT JOIN event s ON s.animal_id=a._id AND s.type='sale'" +
                " LEFT JOIN location l ON s.destination_id=l._id";
	}
}
