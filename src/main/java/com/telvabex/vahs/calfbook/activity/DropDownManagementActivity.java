/*
 * Shows every herd, location, subgroup and destination in one sectioned list and opens
 * DropDownEditActivity when an item is tapped. onResume runs a UNION query that merges four fixed
 * "+ add new" rows with negative ids and the undeleted rows of the management and location tables,
 * sorts them by type and then name, and swaps the cursor into GroupAdapter. The adapter puts a
 * header above the first row of each type and caches each position's decision in an array rebuilt
 * whenever the cursor changes. Tapping a fixed row starts a new entry of that type; tapping a
 * stored row passes its id and name for editing.
 */
package com.telvabex.vahs.calfbook.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Locale;

public class DropDownManagementActivity extends ListActivity {
	
	private volatile CalfBookSQLiteHelper mDbHelper;
	
	/**
	 * newView stores one holder as each item view's tag; the buffers take column text straight
	 * from the cursor without building a String on every bind.
	 */
	private static class GroupViewHolder {
		public TextView separator;
		public CharArrayBuffer typeBuffer;
		public TextView nameView;
		public CharArrayBuffer nameBuffer;
		
		public GroupViewHolder() {
			this.typeBuffer = new CharArrayBuffer(128);
			this.nameBuffer = new CharArrayBuffer(128);
		}
	}
	
	private static class GroupAdapter extends CursorAdapter {
		/**
		 * mCellStates starts all zero, so every position begins as STATE_UNKNOWN until bindView
		 * first computes it.
		 */
		private static final int STATE_UNKNOWN = 0;
		private static final int STATE_SECTIONED_CELL = 1;
		private static final int STATE_REGULAR_CELL = 2;
		/**
		 * Scratch buffer for the previous row's type, shared by all binds.
		 */
		private final CharArrayBuffer mBuffer = new CharArrayBuffer(128);
		private int[] mCellStates = null;
		
		public GroupAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			// One cached state per cursor row; a null cursor leaves the array null.
			mCellStates = (c == null ? null : new int[c.getCount()]);
		}
		
		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			// Positions refer to the new cursor, so every cached state is discarded and recomputed
			// on the next binds.
			mCellStates = (cursor == null ? null : new int[cursor.getCount()]);
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			GroupViewHolder holder = (GroupViewHolder) view.getTag();
			
			final int position = cursor.getPosition();
			
			boolean newSection = false;
			// Column 2 is type and column 1 is name, following the SELECT order _id, name, type,
			// tableName in onResume.
			cursor.copyStringToBuffer(2, holder.typeBuffer);
			switch (mCellStates[position]) {
			case STATE_SECTIONED_CELL:
				newSection = true;
				break;
			case STATE_REGULAR_CELL:
				newSection = false;
				break;
			default:
				if (position == 0) {
					newSection = true;
				} else {
					// The previous row is read for comparison, then moveToPosition(position) below
					// moves the cursor back so later reads hit the row being bound.
					cursor.moveToPosition(position - 1);
					cursor.copyStringToBuffer(2, mBuffer);
					// Only the first two characters are compared, and only when both strings have
					// at least two. For example, previous "herd" and current "location" differ at
					// index 0, so the location row gets a header.
					newSection = (mBuffer.sizeCopied > 1 && holder.typeBuffer.sizeCopied > 1 && (mBuffer.data[0] != holder.typeBuffer.data[0] || mBuffer.data[1] != holder.typeBuffer.data[1]));
					
					cursor.moveToPosition(position);
				}
				
				// Caching the result lets later rebinds of this position skip the two cursor
				// moves.
				mCellStates[position] = (newSection ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL);
				break;
			}

			if (newSection) {
				// The header shows the raw lowercase type from the query, e.g. "subgroup".
				holder.separator.setText(holder.typeBuffer.data, 0, holder.typeBuffer.sizeCopied);
				holder.separator.setVisibility(View.VISIBLE);
			} else {
				holder.separator.setVisibility(View.GONE);
			}
			
			cursor.copyStringToBuffer(1, holder.nameBuffer);
			holder.nameView.setText(holder.nameBuffer.data, 0, holder.nameBuffer.sizeCopied);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.item_dropdown_list, parent, false);
			
			GroupViewHolder holder = new GroupViewHolder();
			holder.separator = (TextView) view.findViewById(R.id.separator);
			holder.nameView = (TextView) view.findViewById(R.id.name);
			
			view.setTag(holder);
			
			return view;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drop_down_management);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		final ListView listView = getListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor cursor = (Cursor) listView.getItemAtPosition(position);
				
				Long groupId = cursor.getLong(cursor.getColumnIndex("_id"));
				String type = cursor.getString(cursor.getColumnIndex("type"));
				// Upper-cases the first letter, so "destination" becomes "Destination", the
				// constant-name form DropDownEditActivity passes to DROP_DOWN_TYPE.valueOf.
				type = type.substring(0, 1).toUpperCase(Locale.getDefault()) + type.substring(1);
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String tableName = cursor.getString(cursor.getColumnIndex("tableName"));
				
				Intent intent = new Intent(DropDownManagementActivity.this, DropDownEditActivity.class);
				intent.putExtra("type", type);
				
				// Only stored rows have positive ids. The fixed rows (-1 to -4) send just "type",
				// so the edit screen creates a new entry with that type locked.
				if (groupId > 0) {
					intent.putExtra("name", name);
					
					// tableName is "location" or "management" for stored rows and null only for
					// the fixed rows, which never reach this check.
					if (tableName.equals("location")) {
						intent.putExtra("location_id", groupId);
					} else {
						intent.putExtra("group_id", groupId);
					}
				}
				
				startActivity(intent);
			}
		});
		// The list starts without a cursor; onResume fills it, so it also refreshes after
		// returning from the edit screen.
		setListAdapter(new GroupAdapter(this, null, 0));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		SQLiteDatabase db = getDbHelper().getReadableDatabase();
		// Management rows of type 'group' are left out. UNION drops duplicate rows, and the CASE
		// gives each known type its section order.
		String query = "SELECT _id, name, type, "
				+ "tableName "
				+ "FROM("
				+ "SELECT -1 _id, '+ add new herd' name, 'herd' type, null tableName "
				+ "UNION "
				+ "SELECT -2 _id, '+ add new location' name, 'location' type, null tableName "
				+ "UNION "
				+ "SELECT -3 _id, '+ add new subgroup' name, 'subgroup' type, null tableName "
				+ "UNION "
				+ "SELECT -4 _id, '+ add new destination' name, 'destination' type, null tableName "
				+ "UNION "
				+ "SELECT _id, name, type, 'management' tableName FROM management WHERE type!='group' AND deleted=0 "
				+ "UNION "
				+ "SELECT _id, name, type, 'location' tableName FROM location WHERE deleted=0"
				+ ") AS q "
				+ "ORDER BY "
				+ "CASE type "
				+ "WHEN 'herd' THEN 0 "
				+ "WHEN 'location' THEN 1 "
				+ "WHEN 'subgroup' THEN 2 "
				+ "WHEN 'destination' THEN 3 "
				+ "END, name";
		Cursor managementCursor = db.rawQuery(query, null);
		((GroupAdapter) getListAdapter()).changeCursor(managementCursor);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				
				return true;
		}
		
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		((GroupAdapter) getListAdapter()).changeCursor(null);
		if (this.mDbHelper != null) {
			OpenHelperManager.releaseHelper();
			this.mDbHelper = null;
		}
	}
	
	/**
	 * Lazily obtains the shared helper; onDestroy releases it once and clears the field.
	 */
	private CalfBookSQLiteHelper getDbHelper() {
		if (mDbHelper == null) {
			mDbHelper = OpenHelperManager.getHelper(this, CalfBookSQLiteHelper.class);
		}
		return mDbHelper;
	}
}
