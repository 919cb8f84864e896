/*
 * Searches animals by dangle tag and returns the chosen animal's id to the activity that started
 * it. A search intent either carries a picked suggestion, which is returned at once, or a query
 * string, which is run as a substring match over animals not marked deleted. The result list is
 * bound straight to that cursor. getHelper takes the database helper from OpenHelperManager the
 * first time it is needed, and onDestroy releases it only if it was taken, after closing the list
 * cursor.
 */
package com.telvabex.vahs.calfbook.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class AnimalSearchActivity extends ListActivity {
	/**
	 * Null until getHelper first runs; onDestroy uses that to tell whether a release is owed.
	 */
	private volatile CalfBookSQLiteHelper mHelper;
	/**
	 * The APP_DATA bundle from the search intent, put back unchanged into every result.
	 */
	private Bundle mAppSearchData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent intent = getIntent();

		// Dispatch search intents for animals.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			mAppSearchData = intent.getBundleExtra(SearchManager.APP_DATA);
			// A picked suggestion carries the animal's id as its data, in the form a picked row
			// returns, so it is returned at once.
			if (intent.getData() != null) {
				setResult(Activity.RESULT_OK, new Intent().setData(intent.getData()).putExtra(SearchManager.APP_DATA, mAppSearchData));
				finish();
				return;
			}
			doAnimalSearch(query);
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = (Cursor) l.getItemAtPosition(position);
		// Column 0 is _id, by the column order of the query in doAnimalSearch.
		long aid = c.getLong(0);
		
		Intent result = new Intent();
		// The id becomes a bare Uri: id 42 gives the Uri "42".
		result.setData(Uri.parse(Long.toString(aid)));
		result.putExtra(SearchManager.APP_DATA, mAppSearchData);
		
		setResult(Activity.RESULT_OK, result);
		this.finish();
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onMenuItemSelected(featureId, item);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the cursor opened in doAnimalSearch.
		if (getListAdapter() != null) ((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
		
		if (mHelper != null) {
			// Each helper taken in getHelper is matched by exactly one release, and the field is
			// reset.
			OpenHelperManager.releaseHelper();
			mHelper = null;
		}
	}
	
	private void doAnimalSearch(String term) {
		getHelper().getCachedDao(Animal.class);
		
		// Load animal list from the database.
		String query = "SELECT _id, dangleTag, cciaTag, gender FROM animal WHERE deleted=0 AND dangleTag LIKE ?";
		SQLiteDatabase db = getHelper().getReadableDatabase();
		// A term "12" becomes "%12%", matching every dangle tag that contains 12; the term goes in
		// as a bound argument, not as part of the SQL.
		Cursor c = db.rawQuery(query, new String[] { "%" + term + "%" });
		
		// Create a cursor adapter for the list view.
		String[] columns = { "dangleTag", "cciaTag" };
		int[] viewIds = { android.R.id.text1, android.R.id.text2 };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, c, columns, viewIds, 0);
		
		setListAdapter(adapter);
	}
	
	private CalfBookSQLiteHelper getHelper() {
		// The helper is taken once and then reused from the field on later calls.
		if (mHelper == null) {
			mHelper = OpenHelperManager.getHelper(this, CalfBookSQLiteHelper.class);
		}
		
		return mHelper;
	}
}
