/*
 * Creates or edits one event for an animal: a treatment, vaccination, weaning, preg test, death or
 * sale. onCreate takes the mode from the stored event's type string when editing, or from the
 * ARG_MODE extra when creating, then sets the title and installs the matching EventDetailFragment.
 * mAnimalId is the shared state that onResume, animal search results, RFID reads, validation and
 * saving all read or set. Saving runs validate and then saveEvent, where the fragment unbinds its
 * fields into the event, the animal, history rows and a note, and any pending camera photo is
 * moved into the upload directory under the event's id. The database helper is opened lazily and
 * released in onDestroy, and Bluetooth work is forwarded to a helper from onStart and onStop.
 */
package com.telvabex.vahs.calfbook.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.telvabex.vahs.calfbook.BluetoothActivityHelper;
import com.telvabex.vahs.calfbook.BluetoothService;
import com.telvabex.vahs.calfbook.CalfBookApplication;
import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.DropDownMapping;
import com.telvabex.vahs.calfbook.EventHelper;
import com.telvabex.vahs.calfbook.PhotoHelper;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.History;
import com.telvabex.vahs.calfbook.db.Note;
import com.telvabex.vahs.calfbook.widget.AnimalSearchDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventEntryActivity extends FragmentActivity 
		implements AnimalSearchDialog.OnFragmentInteractionListener, EventDetailFragment.OnFragmentInteractionListener, 
			BluetoothService.BluetoothServiceListener {

	public static final String ARG_ANIMAL_ID = "animal_id";
	public static final String ARG_EVENT_ID = "event_id";
	public static final String ARG_MODE = "mode";
	/**
	 * Mode values drive both the titles and getDetailFragment; mMode stays -1 when an edited
	 * event's type matches none of the six strings, and getDetailFragment then throws.
	 */
	public static final int MODE_TREATMENT = 0;
	public static final int MODE_VACCINATION = 1;
	public static final int MODE_WEAN = 2;
	public static final int MODE_PREGTEST = 3;
	public static final int MODE_DEATH = 4;
	public static final int MODE_SALE = 5;
	/**
	 * Request codes checked in onActivityResult; an ACTION_ADD_ANIMAL result must carry an
	 * "animalId" long extra.
	 */
	public static final int ACTION_TAKE_PHOTO = 1;
	public static final int ACTION_ADD_ANIMAL = 3;
	public static final int ACTION_ADD_MANAGEMENT = 4;
	
	/**
	 * Null until getDbHelper first runs; onDestroy releases it and sets it back to null.
	 */
	private volatile CalfBookSQLiteHelper mDbHelper;
	private EventDetailFragment mDetailFragment;
	/**
	 * Null means no animal is selected; validate, recordNewEvent and the edit action all check it.
	 */
	private Long mAnimalId;
	private Event mEvent;
	private int mMode = -1;
	private BluetoothActivityHelper mBluetoothHelper;
	/**
	 * Camera target from PhotoHelper.takePicture, cleared on a cancelled result, kept across
	 * re-creation as a path, moved on save and deleted when the screen finishes.
	 */
	private File mTempPhoto;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Bundle extras = getIntent().getExtras();
		// With an event id the screen edits: the mode comes from the stored event's type and the
		// animal from the event, so any ARG_MODE extra is ignored.
		if (extras.containsKey(ARG_EVENT_ID))
		{
			// Edit existing event
			mEvent = EventHelper.loadEvent(extras.getLong(ARG_EVENT_ID), getDbHelper());
			mAnimalId = mEvent.getAnimal().getId();
			if (mEvent.getType().equals("treat"))
			{
				mMode = MODE_TREATMENT;
				this.setTitle("Edit Treatment");
			}
			else if (mEvent.getType().equals("vacc"))
			{
				mMode = MODE_VACCINATION;
				this.setTitle("Edit Vaccination");
			}
			else if (mEvent.getType().equals("wean"))
			{
				mMode = MODE_WEAN;
				this.setTitle("Edit Weaning");
			}
			else if (mEvent.getType().equals("preg"))
			{
				mMode = MODE_PREGTEST;
				this.setTitle("Edit Preg Test");
			}
			else if (mEvent.getType().equals("death"))
			{
				mMode = MODE_DEATH;
				this.setTitle("Edit Death");
			}
			else if (mEvent.getType().equals("sale"))
			{
				mMode = MODE_SALE;
				this.setTitle("Edit Sale");
			}
		}
		else
		{
			// Create new event
			mEvent = new Event();
			
			// Without an animal extra, mAnimalId stays null and the user must pick an animal
			// through the search dialog or an RFID read before validate passes.
			if (extras != null && extras.containsKey(ARG_ANIMAL_ID))
			{
				mAnimalId = extras.getLong(ARG_ANIMAL_ID);
				mEvent.setAnimal(EventHelper.loadAnimalWithFKs(mAnimalId, getDbHelper()));
			}
			
			// Setup UI for the given event
			mMode = extras.getInt(ARG_MODE);
			switch (mMode)
			{
			case MODE_TREATMENT:
				this.setTitle("Treatment Entry");
				break;
			case MODE_VACCINATION:
				this.setTitle("Vaccination Entry");
				break;
			case MODE_WEAN:
				this.setTitle("Weaning Entry");
				break;
			case MODE_PREGTEST:
				this.setTitle("Preg Test Entry");
				break;
			case MODE_DEATH:
				this.setTitle("Death Entry");
				break;
			case MODE_SALE:
				this.setTitle("Sale Entry");
			}
		}
		
		// The fragment is chosen only from mMode, on first creation. A re-created screen keeps the
		// restored fragment, which onRestoreInstanceState takes back.
		if (savedInstanceState == null)
		{
			mDetailFragment = getDetailFragment(mMode);
			
			// Add the detail fragment
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mDetailFragment).commit();
		}
		
		// The helper gets the default adapter and the application's shared BluetoothService;
		// onStart, onStop, menu creation and onActivityResult all forward to it.
		mBluetoothHelper = new BluetoothActivityHelper(this, 
    			BluetoothAdapter.getDefaultAdapter(), ((CalfBookApplication)getApplication()).getBluetoothService());
		
	}
	
	/**
	 * Any mode outside the six constants, including the -1 left by an unknown event type, throws.
	 */
	private EventDetailFragment getDetailFragment(int mode)
	{
		switch (mode)
		{
		case MODE_TREATMENT:
			return new EventTreatmentFragment();
		case MODE_VACCINATION:
			return new EventVaccinationFragment();
		case MODE_WEAN:
			return new EventWeanFragment();
		case MODE_PREGTEST:
			return new EventPregTestFragment();
		case MODE_DEATH:
			return new EventDeathFragment();
		case MODE_SALE:
			return new EventSaleFragment();
		default:
			throw new RuntimeException("Invalid mode");
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		mBluetoothHelper.onStart(this);
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
    	
    	// Runs on every return to the screen and reloads the animal from the database, so changes
    	// saved in AnimalEntryActivity through the edit action reach the fragment.
    	if (mAnimalId != null)
		{
			// Request the animal with foreign keys and link it to the detail fragment
			onAnimalSearchSelected(mAnimalId, null);
		}
    	
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		
		mBluetoothHelper.onStop(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Save the fragment
		if (mDetailFragment != null)
		{
			// putFragment stores a reference so onRestoreInstanceState can fetch the same instance
			// the fragment manager restores.
			getSupportFragmentManager().putFragment(outState, "detail_fragment", mDetailFragment);
		}
		
		// Save any selected animal
		if (mAnimalId != null)
		{
			outState.putLong(ARG_ANIMAL_ID, mAnimalId);
		}
		
		// Save any pending photo
		if (mTempPhoto != null)
		{
			outState.putString("temp_photo", mTempPhoto.getPath());
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Restore the fragment
		if (mDetailFragment == null)
		{
			// On re-creation onCreate skips building the fragment, so mDetailFragment is null
			// until it is taken back here.
			mDetailFragment = (EventDetailFragment)getSupportFragmentManager()
				.getFragment(savedInstanceState, "detail_fragment");
		}
		
		// Update the animal
		if (savedInstanceState.containsKey(ARG_ANIMAL_ID))
		{
			// The Android lifecycle runs this before onResume, so the animal is linked here and
			// then loaded again in onResume.
			long animalId = savedInstanceState.getLong(ARG_ANIMAL_ID);
			onAnimalSearchSelected(animalId, null);
		}
		
		// Restore the pending photo
		if (savedInstanceState.containsKey("temp_photo"))
		{
			// Keeps a photo taken before re-creation, for example while the camera app was in
			// front, so a later save still moves it.
			mTempPhoto = new File(savedInstanceState.getString("temp_photo"));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.event_entry, menu);
		
		// Save the Bluetooth menu button
		mBluetoothHelper.setMenuItem(menu.findItem(R.id.bluetooth_connect));
		// Shows the current connection state as soon as the menu item exists.
		mBluetoothHelper.updateMenuIcon();
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add_drop_down_item:
			
			Intent intent = new Intent(this, DropDownEditActivity.class);
			// Opens the drop-down editor for the Destination type; its result returns as
			// ACTION_ADD_MANAGEMENT and is passed on only when the fragment is a sale fragment.
			intent.putExtra("type", DropDownMapping.DROP_DOWN_TYPE.Destination.name());
			startActivityForResult(intent, ACTION_ADD_MANAGEMENT);
			
			return true;
			
		case R.id.bluetooth_connect:
			
			mBluetoothHelper.enableBluetoothAndScan();
			
			return true;
			
		case R.id.action_picture:
			
			if (mTempPhoto != null)
				makeToast("Previous photo will be overridden", Toast.LENGTH_SHORT);
			
			// The new file replaces any previous one, which is why the toast above warns before
			// this call.
			mTempPhoto = PhotoHelper.takePicture(this, ACTION_TAKE_PHOTO);
			
			return true;
			
		case R.id.action_save:
			
			// Saving and closing happen only when validate returns true;
			// CalfBookHelper.displayValidationErrors decides that from the collected list.
			if (validate())
			{
				saveEvent();
				finish();
			}
			
			return true;
		case R.id.action_treat:
			
			// Opens a separate treatment entry for the same animal while this screen stays on the
			// stack.
			recordNewEvent(MODE_TREATMENT);
			
			return true;
		case R.id.action_edit:
			if (mAnimalId != null)
			{
				// Edit the selected animal
				Intent intent2 = new Intent(this, AnimalEntryActivity.class);
				intent2.putExtra(ARG_ANIMAL_ID, mAnimalId);
				startActivity(intent2);
	
			}
			else
			{
				Toast toast = Toast.makeText(this, "No animal selected", Toast.LENGTH_SHORT);
		    	toast.setGravity(Gravity.CENTER, 0, 0);
		    	toast.show();
			}
			return true;
		case R.id.action_delete_treatment:
			// Each delete option shows its own confirmation under its own tag; death and sale pass
			// reverseStatus true, so the confirmation calls reverseStatusEvent instead of
			// deleteEvent.
			showDeleteDialog("Are you sure you want to delete this treatment?",
					"The treatment event has been deleted", false, "deleteTreatment");
			
			return true;
		case R.id.action_delete_vaccination:
			showDeleteDialog("Are you sure you want to delete this vaccination?",
					"The vaccination event has been deleted", false, "deleteVaccination");
		
			return true;
		case R.id.action_delete_wean:
			showDeleteDialog("Are you sure you want to delete this weaning?",
					"The weaning event has been deleted", false, "deleteWeaning");
			
			return true;
		case R.id.action_delete_preg:
			showDeleteDialog("Are you sure you want to delete this preg test?",
					"The preg test event has been deleted", false, "deletePreg");
		
			return true;
		case R.id.action_delete_death:
			showDeleteDialog("Are you sure you want to reverse this death?",
					"The death event has been deleted and the animal status has been updated to current", true, "deleteDeath");
		
			return true;
		case R.id.action_delete_sale:
			showDeleteDialog("Are you sure you want to delete this sale?",
					"The sale event has been deleted and the animal status has been updated to current", true, "deleteSale");
		
			return true;
		case android.R.id.home:
	        // This ID represents the Home or Up button. In the case of this
	        // activity, the Up button is shown. 
	        NavUtils.navigateUpFromSameTask(this);
	        return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void showDeleteDialog(String message, String toast, boolean reverseStatus, String tag)
	{
		// The texts and flag go into fragment arguments so they survive when the dialog is
		// re-created.
		Bundle args = new Bundle();
		args.putString("message", message);
		args.putString("toast", toast);
		args.putBoolean("reverse_status", reverseStatus);
		DialogFragment df = new DeleteDialogFragment();
		df.setArguments(args);
		df.show(getSupportFragmentManager(), tag);
	}
	
	/**
	 * The delete confirmation. The fragment manager re-creates it with the screen, so it is a
	 * public static class that reaches the screen through getActivity(); its arguments hold the
	 * message, the toast, and whether the animal's status goes back to current.
	 */
	public static class DeleteDialogFragment extends DialogFragment
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// The screen is read once when the dialog is built, and the click handler reuses it.
			final EventEntryActivity activity = (EventEntryActivity)getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(getArguments().getString("message"))
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// A new event that was never saved has a null id, so nothing is deleted
						// and no toast is shown, but the screen still finishes and the entry is
						// discarded.
						if (activity.mEvent.getId() != null)
						{
							if (getArguments().getBoolean("reverse_status"))
								EventHelper.reverseStatusEvent(activity.mEvent, activity.getDbHelper());
							else
								EventHelper.deleteEvent(activity.mEvent, activity.getDbHelper());
							
							activity.makeToast(getArguments().getString("toast"), Toast.LENGTH_LONG);
						}
						activity.finish();
					}
				})
				.setNegativeButton("No", null);
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}
	
	@Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	
    	// Close the database connection
   	 	if (mDbHelper != null)
   	 	{
   	 		// releaseHelper balances the single getHelper call made in getDbHelper, and it runs
   	 		// only when a helper was actually obtained.
   	 		OpenHelperManager.releaseHelper();
   	 		mDbHelper = null;
   	 	}
   	 	
   	 	// Delete the temporary photo, unless the screen is only re-created and takes it back
   	 	if (isFinishing() && mTempPhoto != null && mTempPhoto.exists())
   	 		mTempPhoto.delete();
    }
	
	@Override
	public CalfBookSQLiteHelper getDbHelper()
	{
		// Asks OpenHelperManager once, then reuses the same helper until onDestroy releases it.
		if (mDbHelper == null)
			mDbHelper = OpenHelperManager.getHelper(this, CalfBookSQLiteHelper.class);
		return mDbHelper;
	}
	
	@Override
	public void onAnimalSearchSelected(long animalId, DropDownMapping.ID_TYPE idType)
	{
		// Request the animal with foreign keys and link it to the detail fragment
		Animal animal = EventHelper.loadAnimalWithFKs(animalId, getDbHelper());
		
		if (mDetailFragment != null)
			mDetailFragment.setAnimal(animal);
		
		mAnimalId = animal.getId();
	}
	
	@Override
	public void onAnimalSearchCancelled(DropDownMapping.ID_TYPE idType)
	{
		// Remove any selected animal
		mAnimalId = null;
		// Cancelling clears the animal from both the event and the fragment, so a later save fails
		// validation.
		mEvent.setAnimal(null);
		mDetailFragment.setAnimal(null);
	}
	
	private boolean validate()
	{
		// The missing-animal error comes first, followed by the fragment's own field errors.
		List<String> validationErrors = new ArrayList<String>();
		
		// Add UI validation results below
		if (mAnimalId == null)
			validationErrors.add(new String("Animal is required"));
		
		// Validate fields
		validationErrors.addAll(mDetailFragment.getValidationErrors());
		
		return CalfBookHelper.displayValidationErrors(this, validationErrors);
	}
	
	@Override
	public Event getEvent()
	{
		return mEvent;
	}
	
	private void saveEvent()
	{
		RuntimeExceptionDao<Animal, Long> animalDao = getDbHelper().getCachedDao(Animal.class);
		RuntimeExceptionDao<Note, Long> noteDao = getDbHelper().getCachedDao(Note.class);
		RuntimeExceptionDao<History, Long> historyDao = getDbHelper().getCachedDao(History.class);
		
		// Save the updated animal, pass in the previously set foreign keys
		Animal animal = EventHelper.loadAnimalWithFKs(mAnimalId, getDbHelper());
		List<History> histories = mDetailFragment.unbind(mEvent, animal);
		animalDao.update(animal);
		
		// Link the event to the animal and save it
		mEvent.setAnimal(animal);
		// The event is saved before the histories, photo and note because they all use it;
		// mEvent.getId() is read only after this call.
		EventHelper.saveEvent(mEvent, getDbHelper());
		
		// Save the histories
		for (History history : histories)
		{
			// Each history row gets the time of saving and is linked to both the animal and the
			// event.
			history.setDate(new Date());
			history.setAnimal(animal);
			history.setEvent(mEvent);
			historyDao.create(history);
		}
		
		// Save the pending photo
		if (mTempPhoto != null)
		{
			// Move the temp photo to a new upload location
			File photo = new File(PhotoHelper.getPhotoUploadDirectory(this), "EVENT_" + mEvent.getId() + ".jpg");
			// Any file already at that name is removed first, so saving an edited event again
			// replaces its old photo.
			if (photo.exists())
				photo.delete();
			mTempPhoto.renameTo(photo);
			PhotoHelper.saveOrUpdateEventPhoto(photo, mEvent.getId(), getDbHelper(), this);
		}
		
		// Save the note if one exists
		Note note = new Note();
		mDetailFragment.unbind(note);
		if (note.getMessage() != null && !note.getMessage().isEmpty())
		{
			note.setAnimal(animal);
			note.setEvent(mEvent);
			noteDao.create(note);
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Handle Bluetooth results
		mBluetoothHelper.handleIntentResult(requestCode, resultCode, intent);
		
		switch (requestCode) {
		case ACTION_TAKE_PHOTO:
			if (resultCode == Activity.RESULT_CANCELED)
			{
				// A cancelled camera clears the pending photo, so saveEvent moves nothing.
				mTempPhoto = null;
			}
			break;
		case ACTION_ADD_ANIMAL:
			if (resultCode == Activity.RESULT_OK)
			{
				// getLongExtra falls back to 0 when "animalId" is absent.
				onAnimalSearchSelected(intent.getLongExtra("animalId", 0), null);
			}
			break;
		case ACTION_ADD_MANAGEMENT:
			if (resultCode == Activity.RESULT_OK && mDetailFragment instanceof EventSaleFragment)
			{
				((EventSaleFragment)mDetailFragment).onManagementAdded(intent.getExtras());
			}
			break;
		}
		
	}
	
	@Override
	public void onSelectAnimalClicked() {
		// The second flag is true only in preg test mode.
		AnimalSearchDialog newFragment = AnimalSearchDialog.newInstance(true, mMode == MODE_PREGTEST, null);
    	newFragment.show(getSupportFragmentManager(), "findAnimal");
	}
	
	private void makeToast(String message, int duration)
	{
		// Uses the application context; the delete dialog calls this right before finish().
		Toast toast = Toast.makeText(getApplicationContext(), message, duration);
    	toast.setGravity(Gravity.CENTER, 0, 0);
    	toast.show();
	}
	
	@Override
	public void onBluetoothRfidRead(String ccia) {
		
		// Only set the animal if an animal is not already selected
		if (mDetailFragment != null) 
		{
			// Once an animal is selected, further tag reads go to the fragment; otherwise the CCIA
			// is looked up, and an animal whose status is exactly "Dead" or "Sold" is not
			// selected.
			if (mAnimalId != null)
				mDetailFragment.onRfidRead(ccia);
			else
			{
				Animal animal = EventHelper.findAnimalWithRFID(ccia, this.getDbHelper());
				
				if (animal != null)
				{
					if (animal.getStatus().equals("Dead"))
					{
						makeToast("Animal is dead", Toast.LENGTH_LONG);
					}
					else if (animal.getStatus().equals("Sold"))
					{
						makeToast("Animal has been sold", Toast.LENGTH_LONG);
					}
					else
					{
						// Link the found animal to the detail fragment
						mDetailFragment.setAnimal(EventHelper.loadAnimalWithFKs(animal.getId(), getDbHelper()));
						mAnimalId = animal.getId();
					}
				}
				else
				{
					makeToast("No animal found with CCIA " + ccia, Toast.LENGTH_LONG);
				}
			}
		}
	}
	
	@Override
	public void onBluetoothInvalidRead(String data) {
		makeToast("Invalid RFID data\n\n" + data, Toast.LENGTH_LONG);
	}
	
	@Override
	public void onBluetoothStateChanged(int newState, String deviceConnectingName) {
		// A change in the Bluetooth state only refreshes the menu icon.
		mBluetoothHelper.updateMenuIcon(newState);
	}

	@Override
	public void onBluetoothError(String message) {
		makeToast(message, Toast.LENGTH_LONG);
	}
	
	private void recordNewEvent(int mode) {
		
		// Needs a selected animal, and passes the requested mode to the new screen.
		if (mAnimalId != null)
		{
			// Open a new event entry for the animal
        	Intent intent = new Intent(this, EventEntryActivity.class);
        	intent.putExtra(EventEntryActivity.ARG_ANIMAL_ID, mAnimalId);
        	intent.putExtra(EventEntryActivity.ARG_MODE, mode);
        	startActivity(intent);
		}
		else
		{
			makeToast("No animal selected", Toast.LENGTH_SHORT);
		}
		
    }
	
}
