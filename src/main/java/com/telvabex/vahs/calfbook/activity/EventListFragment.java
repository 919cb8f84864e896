/*
 * Shows a filtered list of recent non-deleted events joined with each animal's tags, and reports
 * taps on a row to the hosting activity as an event id. The adapter and its row formatting are set
 * up in onCreate, and the header and list are attached in onViewCreated. The list stays empty
 * until onEventCriteriaChanged or onSearch calls requery, which builds a raw SQL query and swaps
 * in its cursor. That call must come after the view exists, because requery uses the list view and
 * the header. The database helper is acquired on first use and released in onDestroy once the last
 * cursor is closed.
 */
package com.telvabex.vahs.calfbook.activity;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A list fragment representing a list of Events. List items can be given an
 * 'activated' state upon selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class EventListFragment extends ListFragment {

	/**
	 * Bundle key under which onSaveInstanceState stores the checked row, read back in
	 * onViewCreated.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * Starts as the no-op callbacks and is set back to them on detach, so a click arriving while
	 * detached calls nothing instead of a null reference.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;
	/**
	 * INVALID_POSITION means no row is checked; in that case nothing is written to the saved
	 * state.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	/**
	 * Created in onCreate with no cursor; requery swaps in each new result with changeCursor,
	 * which closes the old one.
	 */
	private SimpleCursorAdapter mAdapter;
	/**
	 * Filled lazily by getDbHelper and cleared in onDestroy, so it is non-null exactly while a
	 * helper is held.
	 */
	private volatile CalfBookSQLiteHelper mDbHelper;
	/**
	 * Header row that shows the result count; it takes list position 0, so every data row is
	 * shifted down by one.
	 */
	private TextView mHeader;

	/**
	 * The last type and when filters, kept so onSearch can reapply them with a tag query; both are
	 * 0 until criteria first arrive.
	 */
	private int mType;
	private int mWhen;

	public interface Callbacks {

		public void onItemSelected(Long id);
	}

	private static Callbacks sDummyCallbacks = new Callbacks() {

		@Override
		public void onItemSelected(Long id) {}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = sDummyCallbacks;
	}

	// Called when the Fragment is first being created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Columns and view ids pair up by index: type goes to eventType, protocolName to
		// eventProtocol and date to eventTime.
		String[] fromFieldNames = new String[] {"dangleTag", "cciaTag", "type", "protocolName", "date"};
		int[] toViewIds = new int[] {R.id.dangleTag, R.id.cciaTag, R.id.eventType, R.id.eventProtocol,
				R.id.eventTime};
		mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.item_entry_event_list, null, fromFieldNames,
				toViewIds, 0) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The parent getView moves the cursor to this position, so getCursor() below reads
				// the row being drawn.
				View v = super.getView(position, convertView, parent);

				// A pregnancy test whose pregStatus is 0 (shown as "Open") gets an orange row.
				if (getCursor().getString(getCursor().getColumnIndex("type")).equals("preg")
						&& getCursor().getShort(getCursor().getColumnIndex("pregStatus")) == 0) {
					v.setBackgroundColor(getResources().getColor(android.R.color.holo_orange_light));
				} else {
					// Rows are recycled, so every other row must reset its background or it would
					// keep the orange from an earlier use.
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				return v;
			}
		};

		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				String columnValue;

				// Returning true marks the view as bound here; returning false lets the adapter
				// set the raw column text itself.
				if (columnIndex == cursor.getColumnIndex("type")) {
					columnValue = cursor.getString(columnIndex);

					if (columnValue.equals("vacc")) {
						columnValue = "Vaccination";
					} else if (columnValue.equals("wean")) {
						columnValue = "Weaning";
					} else if (columnValue.equals("treat")) {
						columnValue = "Treatment";
					} else if (columnValue.equals("preg")) {
						columnValue = "Preg Test";
					} else {
						// Any other type is shown with its first letter upper-cased, for example
						// "sale" becomes "Sale".
						columnValue = columnValue.substring(0, 1).toUpperCase(Locale.CANADA)
								+ columnValue.substring(1);
					}

					((TextView) view).setText(columnValue);
					return true;
				} else if (columnIndex == cursor.getColumnIndex("protocolName")) {
					// For events that are not pregnancy tests, this branch falls through to return
					// false, so the stored protocol name is shown unchanged.
					columnValue = cursor.getString(cursor.getColumnIndex("type"));

					if (columnValue.equals("preg")) {
						columnIndex = cursor.getColumnIndex("pregStatus");

						if (cursor.getShort(columnIndex) > 0) {
							columnIndex = cursor.getColumnIndex("pregStage");

							if (!cursor.isNull(columnIndex)) {
								// For example, pregStatus 1 and pregStage 2.5 give "Pregnant 2.5
								// months".
								columnValue = "Pregnant " + cursor.getDouble(columnIndex) + " months";
							} else {
								columnValue = "Pregnant";
							}
						} else {
							columnValue = "Open";
						}

						((TextView) view).setText(columnValue);
						return true;
					}
				} else if (columnIndex == cursor.getColumnIndex("date")) {
					columnValue = cursor.getString(columnIndex);
					// The stored date string is turned into display text by the shared helper,
					// using the activity as context.
					columnValue = CalfBookHelper.formatTime(columnValue, getActivity());
					((TextView) view).setText(columnValue);
					return true;
				}

				return false;
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setBackgroundColor(getResources().getColor(R.color.bg_white));
		getListView().setDividerHeight(3);
		setEmptyText("No recent events");
		mHeader = new TextView(getActivity());
		mHeader.setText("No recent events");
		mHeader.setTextColor(getResources().getColor(R.color.emphasis));
		mHeader.setPadding(10, 10, 10, 10);
		mHeader.setGravity(Gravity.CENTER_HORIZONTAL);
		// The header is added before setListAdapter because older platform versions reject headers
		// added after an adapter is set.
		getListView().addHeaderView(mHeader);
		setListAdapter(mAdapter);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		// Tapping the header returns no cursor, so only data rows reach the callback.
		Cursor cursor = (Cursor) listView.getItemAtPosition(position);

		if (cursor != null) {
			long eventId = cursor.getLong(cursor.getColumnIndex("_id"));
			mCallbacks.onItemSelected(eventId);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mActivatedPosition != ListView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// changeCursor closes the adapter's last cursor, before the helper is released.
		mAdapter.changeCursor(null);
		// getHelper is called at most once per fragment, so one release balances it.
		if (mDbHelper != null) {
			OpenHelperManager.releaseHelper();
			mDbHelper = null;
		}
	}

	public CalfBookSQLiteHelper getDbHelper() {

		if (mDbHelper == null) {
			// The helper is acquired once and reused for every query until onDestroy.
			mDbHelper = OpenHelperManager.getHelper(getActivity(), CalfBookSQLiteHelper.class);
		}
		return mDbHelper;
	}

	public void onSearch(String query) {
		// Keeps the current type and when filters and narrows them by tag prefix.
		requery(mType, mWhen, query);
	}

	public void onEventCriteriaChanged(int type, int when) {
		requery(type, when, null);
	}

	private void requery(int type, int when, String query) {
		mType = type;
		mWhen = when;
		// Rows whose event is marked deleted are always excluded; the selected columns match the
		// adapter's field names and the columns read by the binder.
		String sql = "SELECT e._id, a.dangleTag, a.cciaTag, e.type, e.protocolName, e.date, e.pregStatus, e.pregStage FROM event e INNER JOIN animal a ON e.animal_id=a._id WHERE e.deleted=0";
		List<String> selectionArgs = new ArrayList<String>();

		// Type spinner position
		switch (type) {
			case 0:
				sql += " AND e.type<>'entry' AND e.type<>'move'";
				break;

			case 1:
				sql += " AND e.type='treat'";
				break;

			case 2:
				sql += " AND e.type='vacc'";
				break;

			case 4:
				sql += " AND e.type='preg'";
				break;

			case 3:
				sql += " AND e.type='wean'";
				break;

			case 6:
				sql += " AND e.type='sale'";
				break;

			case 5:
				sql += " AND e.type='death'";
				break;
		}

		// When spinner position
		switch (when) {
			case 0:
				sql += " AND e.date > datetime('now','localtime','-1 hour')";
				break;

			case 1:
				sql += " AND DATE(e.date) = DATE('now','localtime')";
				break;

			case 2:
				sql += " AND DATE(e.date) = DATE('now','localtime','-1 day')";
				break;

			case 3:
				sql += " AND e.date > date('now','localtime','-7 day')";
				break;

			// Otherwise, don't filter by date
		}

		if (query != null && query.length() > 0) {
			// Both tags are matched by prefix through bound arguments, so a query of "12" matches
			// a tag such as "1234".
			sql += " AND (a.dangleTag LIKE ? OR a.cciaTag LIKE ?)";
			selectionArgs.add(query + "%");
			selectionArgs.add(query + "%");
		}
		sql += " ORDER BY e.date DESC";
		Cursor cursor = getDbHelper().getReadableDatabase().rawQuery(sql, selectionArgs.toArray(new String[selectionArgs.size()]));
		mAdapter.changeCursor(cursor);
		// The list count includes the header row, so one is subtracted; with three events the
		// count is 4 and the header reads "3 recent events".
		int recordCount = getListView().getCount() - 1;

		if (recordCount == 0) {
			mHeader.setText("No recent events");
		} else if (recordCount == 1) {
			mHeader.setText("1 recent event");
		} else {
			mHeader.setText(recordCount + " recent events");
		}
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// Single-choice mode is what lets setItemChecked show the activated row.
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	/**
	 * Clears the list item selection.
	 */
	public void clearSelection() {
		getListView().setItemChecked(ListView.INVALID_POSITION, true);
	}

	private void setActivatedPosition(int position) {

		// INVALID_POSITION unchecks the row checked before; any other position checks that row.
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}
}
