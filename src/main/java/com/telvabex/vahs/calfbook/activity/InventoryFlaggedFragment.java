/*
 * Lists the auto-notify notes of non-deleted animals, one row per note, showing the animal's
 * dangle tag and the note message, with a tag search box. Queries run through runQuery, which
 * swaps the adapter's cursor and remembers the query and parameters for onResume and for saved
 * state; the results have no ORDER BY. Tapping a row opens the history of that note's animal.
 */
package com.telvabex.vahs.calfbook.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;

public class InventoryFlaggedFragment extends ListFragment implements SearchView.OnQueryTextListener {

	public interface OnFragmentInteractionListener{
		CalfBookSQLiteHelper getDbHelper();
	}

	private OnFragmentInteractionListener mActivityListener;
	private SimpleCursorAdapter mAdapter;
	private MenuItem mSearchMenu;
	private SearchView mSearchView;
	private String mPrevQuery;
	/**
	 * Filter label restored from saved state; when non-null, the search box opens with it as its
	 * hint.
	 */
	private String mQueryTextOverride = null;
	private String[] mPrevParams;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			mActivityListener = (OnFragmentInteractionListener) activity;
		}catch (ClassCastException e){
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
				"message"
		};
		int[] to = {
				android.R.id.text1,
				android.R.id.text2
		};
		// Two-line built-in rows, with the dangle tag on top and the note message below; the
		// cursor arrives later from runQuery.
		mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null, columns, to, 0);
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
		}else{
			// A fresh start shows every flagged note; after recreation the saved query and
			// parameters are used instead.
			mPrevQuery = getBaseQuery();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		runQuery(mPrevQuery, mPrevParams);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mAdapter.changeCursor(null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mQueryOverride", mQueryTextOverride);
		outState.putString("mPrevQuery", mPrevQuery);
		outState.putStringArray("mPrevParams", mPrevParams);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Handle search view
		inflater.inflate(R.menu.inventory_notes, menu);
		mSearchMenu = menu.findItem(R.id.action_search);
		mSearchView = (SearchView) mSearchMenu.getActionView();
		mSearchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

		// Shows a stored label as the search hint until the box gains focus, then removes the
		// listener and returns to the full list.
		if (mQueryTextOverride != null){
			mSearchMenu.expandActionView();
			mSearchView.setQueryHint(mQueryTextOverride);
			mSearchView.clearFocus();
			mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Remove flag, remove initial query, and clear text
					mSearchView.setOnQueryTextFocusChangeListener(null);
					mSearchView.setQueryHint(null);
					onQueryTextChange("");
				}
			});
		}
		mSearchView.setOnQueryTextListener(this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = (Cursor) l.getItemAtPosition(position);
		long animal_id = c.getLong(c.getColumnIndex("_id"));

		// Open animal profile
		Intent intent = new Intent(getActivity(), AnimalHistoryActivity.class);
		intent.putExtra("animal_id", animal_id);
		startActivity(intent);
	}

	@Override
	public boolean onQueryTextChange(String query) {
		if(query.isEmpty()){
			runQuery(getBaseQuery(), null);
		}else{
			query += "%";
			// The base query already ends in a WHERE clause, so the tag condition is joined with
			// AND; "7" becomes "7%" and matches tags beginning with 7.
			String q = getBaseQuery() + " AND (a.dangleTag LIKE ? OR a.cciaTag LIKE ? OR a.otherTag LIKE ?)";
			runQuery(q, new String[]{query, query, query});
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		mSearchView.clearFocus();
		return true;
	}

	private void runQuery(String query, String[] params){
		SQLiteDatabase db = mActivityListener.getDbHelper().getReadableDatabase();
		// changeCursor closes the cursor it replaces; the query and parameters are recorded only
		// after rawQuery succeeds.
		Cursor c = db.rawQuery(query, params);
		mAdapter.changeCursor(c);

		mPrevQuery = query;
		mPrevParams = params;
	}

	private String getBaseQuery(){
		// The inner join leaves out animals without a qualifying note and repeats an animal once
		// per matching note; a._id is selected because the cursor adapter requires an _id column,
		// and the click handler reads it as the animal id.
		return "SELECT a._id, n.message, a.dangleTag " +
				"FROM animal a" +
				" INNER JOIN note n ON a._id=n.animal_id" +
				" WHERE a.deleted=0 AND n.deleted=0 AND n.autoNotify=1";
	}
}
