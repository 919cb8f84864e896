/*
 * Edits or creates one drop-down entry, stored as a Location row or a Management row depending on
 * the selected type. onCreate picks the mode from the intent extras: a "location_id" or "group_id"
 * loads that row and locks the type spinner; otherwise a new entry starts with the type named by
 * the "type" extra, or Subgroup if there is none. onStart closes the screen whenever the Config
 * row with id 1 is locked. Save writes through saveManagement and hands the entity back in the
 * result intent. Delete soft-deletes the row only when its usage count query returns zero.
 */
package com.telvabex.vahs.calfbook.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.DropDownMapping.DROP_DOWN_TYPE;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Config;
import com.telvabex.vahs.calfbook.db.Location;
import com.telvabex.vahs.calfbook.db.Management;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.Locale;

public class DropDownEditActivity extends Activity {
	
	/**
	 * Obtained lazily by getHelper and released once in onDestroy; the release runs only if a
	 * helper was actually acquired.
	 */
	private volatile CalfBookSQLiteHelper helper;
	
	private EditText mName;
	private EditText mPremiseId;
	private Spinner mType;
	
	/**
	 * These two hold the row being edited, loaded in onCreate or created by saveManagement; while
	 * null nothing is stored yet, so deleteGroup skips its branch and still returns true.
	 */
	private Management mManagement;
	private Location mLocation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drop_down_edit);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		mType = (Spinner) findViewById(R.id.typeField);
		mName = (EditText) findViewById(R.id.nameField);
		mPremiseId = (EditText) findViewById(R.id.premiseField);
		
		final LinearLayout premiseSection = (LinearLayout) findViewById(R.id.premiseSection);
		
		ArrayAdapter<DROP_DOWN_TYPE> typeAdapter = new ArrayAdapter<DROP_DOWN_TYPE>(this,
				R.layout.item_simple_spinner, DROP_DOWN_TYPE.values());
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		mType.setAdapter(typeAdapter);
		mType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				DROP_DOWN_TYPE type = (DROP_DOWN_TYPE) parent.getItemAtPosition(position);
				
				// The premise field only applies to location-like types; GONE removes it from the
				// layout, so other types leave no empty gap.
				premiseSection.setVisibility(type.isLocation() ? View.VISIBLE : View.GONE);
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// An activity started without extras gets null here; the empty Bundle lets every
		// containsKey check below run without null tests.
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			extras = new Bundle();
		}
		
		if (extras.containsKey("group_id") || extras.containsKey("location_id")) {
			DROP_DOWN_TYPE type;
			// If both keys are present, "location_id" wins and "group_id" is ignored.
			if (extras.containsKey("location_id")) {
				RuntimeExceptionDao<Location, Long> locationDao = getHelper().getCachedDao(Location.class);
				long id = extras.getLong("location_id");
				mLocation = locationDao.queryForId(id);
				mPremiseId.setText(mLocation.getPremiseId());
				
				// Only the stored type "location" maps to Location; any other value is treated as
				// Destination. The Management branch below does the same with "subgroup" and Herd.
				if (mLocation.getType().equals("location")) {
					type = DROP_DOWN_TYPE.Location;
				} else {
					type = DROP_DOWN_TYPE.Destination;
				}
				
				CalfBookHelper.setSpinnerValue(mType, type);
			} else {
				RuntimeExceptionDao<Management, Long> groupDao = getHelper().getCachedDao(Management.class);
				long id = extras.getLong("group_id");
				mManagement = groupDao.queryForId(id);
				if (mManagement.getType().equals("subgroup")) {
					type = DROP_DOWN_TYPE.Subgroup;
				} else {
					type = DROP_DOWN_TYPE.Herd;
				}
				
				CalfBookHelper.setSpinnerValue(mType, type);
			}
			
			// The title comes from the resolved type, not from the "type" extra, so an edited Herd
			// row reads "Edit " followed by Herd's label.
			setTitle("Edit " + type.getLabel());
			mName.setText(extras.getString("name"));
			
			// saveManagement sets the stored type only on new rows, so the type of an existing
			// entry cannot change and the spinner is disabled to match.
			mType.setEnabled(false);
		} else {
			// The extra must be an exact DROP_DOWN_TYPE constant name, such as "Destination", or
			// valueOf throws IllegalArgumentException; with no extra the default is Subgroup.
			String typeString = extras.getString("type", DROP_DOWN_TYPE.Subgroup.name());
			CalfBookHelper.setSpinnerValue(mType, DROP_DOWN_TYPE.valueOf(typeString));
			
			// The user may choose the type only when the caller did not fix it.
			mType.setEnabled(!extras.containsKey("type"));
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Assumes the single Config row with id 1 exists. Because onStart runs each time the
		// screen becomes visible again, a lock set in the meantime also closes it.
		Config config = getHelper().getCachedDao(Config.class).queryForId(1L);
		if (config.isLocked()) {
			makeToast("Default entries are locked since this device is limited to a single herd.", Toast.LENGTH_LONG);
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.helper != null) {
			OpenHelperManager.releaseHelper();
			this.helper = null;
		}
	}
	
	/**
	 * Each acquisition made here is paired with exactly one releaseHelper call in onDestroy, which
	 * then clears the field.
	 */
	private CalfBookSQLiteHelper getHelper() {
		if (this.helper == null) {
			this.helper = OpenHelperManager.getHelper(this, CalfBookSQLiteHelper.class);
		}
		return this.helper;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.group_edit, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch (id) {
		case android.R.id.home:
			finish();
			
			return true;
		case R.id.action_delete:
			if (deleteGroup()) {
				makeToast("The management group has been deleted", Toast.LENGTH_LONG);
				finish();
			}
			
			return true;
		case R.id.action_save:
			// A name that is empty or only whitespace blocks the save; the screen stays open with
			// the error toast.
			if (mName.getText().toString().trim().length() == 0) {
				makeToast("Please fix the following errors:\n\n   Name is required", Toast.LENGTH_LONG);
			} else {
				saveManagement();
				
				// The launching intent is reused as the result, so its original extras return to
				// the caller together with the type and the saved entity.
				Intent resultIntent = getIntent();
				DROP_DOWN_TYPE type = CalfBookHelper.getSpinnerValue(mType);
				resultIntent.putExtra("type", type);
				// Location types return the saved Location and all other types return the
				// Management, matching the branch saveManagement took.
				if (type.isLocation()) {
					resultIntent.putExtra("location", mLocation);
				} else {
					resultIntent.putExtra("management", mManagement);
				}
				setResult(RESULT_OK, resultIntent);
				finish();
			}
			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void makeToast(String message, int duration) {
		Toast toast = Toast.makeText(getApplicationContext(), message, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		
		toast.show();
	}
	
	/**
	 * Follows the spinner type, not which field is set. It returns false only when rows still
	 * refer to the entry. Otherwise it marks the row deleted and dirty and updates it, so the row
	 * stays in its table and the list query's deleted=0 filter hides it.
	 */
	private boolean deleteGroup() {
		// The wildcard type lets both branches share the same queryRawValue call. The row id is
		// passed as a bound argument, not concatenated into the SQL.
		RuntimeExceptionDao<?, Long> dao;
		long rowId;
		if (CalfBookHelper.<DROP_DOWN_TYPE> getSpinnerValue(mType).isLocation()) {
			RuntimeExceptionDao<Location, Long> locationDao = getHelper().getCachedDao(Location.class);
			dao = locationDao;
			if (mLocation != null) {
				rowId = mLocation.getId();
				
				// Only animals that are not themselves soft-deleted count as users of a location.
				String query = "SELECT COUNT(*) FROM animal WHERE deleted=0 AND location_id=?";
				long count = dao.queryRawValue(query, Long.toString(rowId));
				
				if (count != 0) {
					makeToast("Unable to delete, in use by " + count + " animals", Toast.LENGTH_LONG);
					return false;
				}
				
				mLocation.setDeleted(true);
				mLocation.setDirty(true);
				locationDao.update(mLocation);
			}
		} else {
			RuntimeExceptionDao<Management, Long> managementDao = getHelper().getCachedDao(Management.class);
			dao = managementDao;
			if (mManagement != null) {
				rowId = mManagement.getId();
				
				long count;
				// Herds are counted through animal.herd_id. Every other management type is counted
				// through the animalSubgroup link table, which has no deleted filter, so any link
				// row blocks deletion.
				if (mManagement.getType().equals("herd")) {
					String query = "SELECT COUNT(*) FROM animal WHERE deleted=0 AND herd_id=?";
					count = dao.queryRawValue(query, Long.toString(rowId));
				} else {
					String query = "SELECT COUNT(*) FROM animalSubgroup WHERE subgroup_id=?";
					count = dao.queryRawValue(query, Long.toString(rowId));
				}
				
				if (count != 0) {
					makeToast("Unable to delete, in use by " + count + " animals", Toast.LENGTH_LONG);
					return false;
				}
				
				mManagement.setDeleted(true);
				mManagement.setDirty(true);
				managementDao.update(mManagement);
			}
		}
		
		return true;
	}
	
	/**
	 * The name is trimmed to match the check in onOptionsItemSelected, but the premise id is
	 * stored exactly as typed. On an existing entity only name, premise and dirty change.
	 */
	private void saveManagement() {
		DROP_DOWN_TYPE type = CalfBookHelper.getSpinnerValue(mType);
		String name = mName.getText().toString().trim();
		
		if (type.isLocation()) {
			String premiseId = mPremiseId.getText().toString();
			
			RuntimeExceptionDao<Location, Long> farmDao = getHelper().getCachedDao(Location.class);
			if (mLocation == null) {
				mLocation = new Location();
				// Stored as the lowercase enum name, e.g. Destination becomes "destination", which
				// is the form the type check in onCreate and the list query compare against. A fixed
				// locale keeps the conversion the same on every device.
				mLocation.setType(type.name().toLowerCase(Locale.CANADA));
			}
			
			mLocation.setName(name);
			mLocation.setPremiseId(premiseId);
			mLocation.setDirty(true);
			// createOrUpdate inserts a new Location, or updates the existing row with the same id
			// when editing.
			farmDao.createOrUpdate(mLocation);
		} else {
			RuntimeExceptionDao<Management, Long> managementDao = getHelper().getCachedDao(Management.class);
			
			if (mManagement == null) {
				mManagement = new Management();
				mManagement.setType(type.name().toLowerCase(Locale.CANADA));
			}
			
			mManagement.setName(name);
			mManagement.setDirty(true);
			// Same insert-or-update rule as the location branch, for the management table.
			managementDao.createOrUpdate(mManagement);
		}
	}
}
