/*
 * Runs the event screen: a drawer list of saved events beside a content frame that shows either
 * the event menu or an editor fragment for one event type. Picking a list item or a new-event mode
 * builds the editor, and the shared fields mEvent, mAnimalId and mTempPhoto carry the entry
 * through validation, saving, optional photo filing and the "record another" prompt. The fragment
 * back stack holds at most the one editor, and a listener resets the screen whenever that stack
 * empties. Animals are chosen through a search dialog, a Bluetooth RFID read or a new-animal
 * screen, and all three paths end in mAnimalId.
 */
package com.telvabex.vahs.calfbook.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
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
import com.telvabex.vahs.calfbook.db.EventProduct;
import com.telvabex.vahs.calfbook.db.History;
import com.telvabex.vahs.calfbook.db.Note;
import com.telvabex.vahs.calfbook.widget.AnimalSearchDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventEntryListActivity extends FragmentActivity implements EventListFragment.Callbacks,
        AnimalSearchDialog.OnFragmentInteractionListener, EventDetailFragment.OnFragmentInteractionListener,
        EventMenuFragment.Callbacks, BluetoothService.BluetoothServiceListener, SearchView.OnQueryTextListener {

    /**
     * Declared in the layout and found in onCreate; it is also the drawer's content view, so
     * closing or checking the drawer is done through its view.
     */
    private EventListFragment mListFragment;
    /**
     * The editor currently shown, or null when the menu fragment is showing; onPrepareOptionsMenu
     * uses null to hide the editing actions.
     */
    private EventDetailFragment mDetailFragment;
    private EventMenuFragment mMenuFragment;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Obtained lazily by getDbHelper and released in onDestroy, so each acquisition through
     * OpenHelperManager is matched by one release.
     */
    private volatile CalfBookSQLiteHelper mDbHelper;
    /**
     * Id of the animal the entry is for; null means no animal is chosen, which validate reports
     * and several actions refuse.
     */
    private Long mAnimalId;
    /**
     * The event being edited or created; it stays set after the editor closes, so startAnother can
     * copy from the event just saved.
     */
    private Event mEvent;
    /**
     * Camera output waiting to be filed with the next save; null when there is none.
     */
    private File mTempPhoto;
    private BluetoothActivityHelper mBluetoothHelper;
    /**
     * Raised by showDetailFragment while it empties the back stack itself, so the back-stack
     * listener does not treat that as the user closing the editor.
     */
    private volatile boolean transitioning = false;
    private MenuItem mSearchMenu;

    private static final String TAG = "EventEntryList";

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them after the
     * Bluetooth helper has seen every result.
     */
    public final static int ACTION_TAKE_PHOTO = 1;
    public final static int ACTION_ADD_ANIMAL = 3;
    public final static int ACTION_ADD_MANAGEMENT = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_entry_list);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
                R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View drawerView) {
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The list fragment comes from the layout rather than a transaction, so it exists as soon
        // as setContentView returns.
        mListFragment = (EventListFragment) getSupportFragmentManager().findFragmentById(R.id.event_list);
        mListFragment.setActivateOnItemClick(true);

        mBluetoothHelper= new BluetoothActivityHelper(this, BluetoothAdapter.getDefaultAdapter(),
                ((CalfBookApplication) getApplication()).getBluetoothService());

        mMenuFragment = new EventMenuFragment();
        // The menu fragment fills the content frame without a back-stack entry, so it is what
        // remains when the editor's entry is popped.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mMenuFragment).commit();

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // An empty stack means the editor was closed by Back, by a save, or by a delete,
                // so the selection, title and menu are reset. Without the transitioning check, the
                // pop inside showDetailFragment would null mDetailFragment just before it is
                // handed to the transaction.
                if (!transitioning && getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    mListFragment.clearSelection();
                    mDetailFragment = null;
                    setTitle("Events");
                    invalidateOptionsMenu();
                }
            }
        });

        // On re-creation the animal is restored first, while mDetailFragment is still null, so
        // this only sets mAnimalId; onItemSelected then reopens the editor for a saved event.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("animal_id")) {
                onAnimalSearchSelected(savedInstanceState.getLong("animal_id"), null);
            }

            if (savedInstanceState.containsKey("editing_event_id")) {
                onItemSelected(savedInstanceState.getLong("editing_event_id"));
            } else mEvent = new Event();

            if (savedInstanceState.containsKey("temp_photo")) {
                mTempPhoto = new File(savedInstanceState.getString("temp_photo"));
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.syncState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mBluetoothHelper.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the chosen animal each time the screen returns, so changes made in another
        // screen, such as the one started by action_edit, reach the open editor.
        if (mAnimalId != null) onAnimalSearchSelected(mAnimalId, null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mBluetoothHelper.onStop(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAnimalId != null) outState.putLong("animal_id", mAnimalId);

        // Only an editor showing an already stored event is recorded; a new entry has a null id
        // and is not written.
        if (mDetailFragment != null && mEvent.getId() != null) {
            outState.putLong("editing_event_id", mEvent.getId());
        }
        // A pending photo is kept for the re-created screen.
        if (mTempPhoto != null) outState.putString("temp_photo", mTempPhoto.getPath());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.event_entry_list, menu);

        mSearchMenu = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) mSearchMenu.getActionView();
        searchView.setOnQueryTextListener(this);

        mBluetoothHelper.setMenuItem(menu.findItem(R.id.bluetooth_connect));
        mBluetoothHelper.updateMenuIcon();

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean fragmentOpen = mDetailFragment != null;
        // The drawer holds the event list, so search is offered only while that list is visible.
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mListFragment.getView());

        menu.findItem(R.id.action_search).setVisible(drawerOpen);
        menu.findItem(R.id.action_edit).setVisible(fragmentOpen);
        menu.findItem(R.id.action_save).setVisible(fragmentOpen);
        menu.findItem(R.id.action_picture).setVisible(fragmentOpen);
        menu.findItem(R.id.action_open_inventory_manager).setVisible(fragmentOpen);

        // Each menu refresh, such as one from a drawer opening or closing, folds the search field
        // back into its icon.
        mSearchMenu.collapseActionView();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes the home button to open or close the drawer before the switch
        // below sees it.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                return true;
            case R.id.action_edit:
                if (mAnimalId != null) {
                    Intent intent = new Intent(this, AnimalEntryActivity.class);
                    intent.putExtra("animal_id", mAnimalId);
                    startActivity(intent);
                } else {
                    Toast toast = Toast.makeText(this, "No animal selected", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                return true;
            case R.id.action_save:
                if (validate()) {
                    // The save and the pop happen before any prompt; popBackStack is queued, so
                    // mDetailFragment is still the editor while its held values are read below.
                    saveEvent();
                    getSupportFragmentManager().popBackStack();

                    Integer heldWeight = null;
                    Long moveToLocationId = null;
                    Long changeToGroupId = null;

                    // Each editor type may offer a held weight, a destination or a group; these
                    // are read now because the back-stack listener soon nulls mDetailFragment.
                    if (mDetailFragment instanceof EventDetailFragment.WeightHoldFeature) {
                        heldWeight = ((EventDetailFragment.WeightHoldFeature) mDetailFragment).getHeldWeight();
                    }
                    if (mDetailFragment instanceof EventDetailFragment.MoveLocationFeature) {
                        moveToLocationId = ((EventDetailFragment.MoveLocationFeature) mDetailFragment).getMoveToLocationId();
                    }
                    if (mDetailFragment instanceof EventDetailFragment.ChangeGroupFeature) {
                        changeToGroupId = ((EventDetailFragment.ChangeGroupFeature) mDetailFragment).getChangeGroupId();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Save Successful");

                    // The anonymous listeners can capture only final locals, hence these copies of
                    // the carried-over values.
                    final Integer previousWeight = heldWeight;
                    final Long previousMovement = moveToLocationId;
                    final Long previousGroupChange = changeToGroupId;

                    builder.setMessage("Do you want to record another?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Yes opens a blank editor of the same type prefilled from the
                                    // event just saved; No returns to the menu.
                                    startAnother(previousWeight, previousMovement, previousGroupChange);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    onFinishedEditing();
                                }
                            });
                    builder.show();
                }
                return true;
            case R.id.action_picture:
                // Only one photo is pending per entry; a new capture replaces the reference to the
                // previous one.
                if (mTempPhoto != null) {
                    makeToast("Previous photo will be overridden", Toast.LENGTH_SHORT);
                }

                // The camera's answer arrives in onActivityResult under ACTION_TAKE_PHOTO.
                mTempPhoto = PhotoHelper.takePicture(this, ACTION_TAKE_PHOTO);
                return true;
            case R.id.action_open_inventory_manager:
                startActivity(new Intent(this, InventoryActivity.class));
                return true;
            case R.id.action_add_drop_down_item:
                Intent intent = new Intent(this, DropDownEditActivity.class);
                intent.putExtra("type", DropDownMapping.DROP_DOWN_TYPE.Destination.name());
                // The new item comes back through onActivityResult, which passes it only to a sale
                // editor.
                startActivityForResult(intent, ACTION_ADD_MANAGEMENT);
                return true;
            case R.id.action_treat:
                // Treatment here opens a separate entry screen for the chosen animal rather than
                // this screen's editor.
                recordNewEvent(EventEntryActivity.MODE_TREATMENT);
                return true;
            case R.id.action_delete_treatment:
                // Each delete uses its own fragment tag; only death and sale pass true, so
                // deleting those also returns the animal's status to current, as their toasts say.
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
                showDeleteDialog("Are you sure you want to delete this death?",
                        "The death event has been deleted and the animal status has been updated to current", true, "deleteDeath");
                return true;
            case R.id.action_delete_sale:
                showDeleteDialog("Are you sure you want to delete this sale?",
                        "The sale event has been deleted and the animal status has been updated to current", true, "deleteSale");
                return true;
            case R.id.bluetooth_connect:
                mBluetoothHelper.enableBluetoothAndScan();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The arguments are stored in a Bundle so the dialog can read them again after re-creation
     * instead of holding them in fields.
     */
    private void showDeleteDialog(String message, String toast, boolean reverseStatus, String tag) {
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("toast", toast);
        args.putBoolean("reverse_status", reverseStatus);
        DialogFragment df = new DeleteDialogFragment();
        df.setArguments(args);
        df.show(getSupportFragmentManager(), tag);
    }

    /**
     * The delete confirmation. The fragment manager re-creates it with the screen, so it is a public
     * static class that reaches the screen through getActivity(); its arguments hold the message,
     * the toast, and whether the animal's status goes back to current.
     */
    public static class DeleteDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final EventEntryListActivity activity = (EventEntryListActivity) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(getArguments().getString("message"))
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // An editor for an unsaved event has nothing stored, so Yes only
                            // closes it, without a database change or toast.
                            if (activity.mEvent.getId() != null) {
                                if (getArguments().getBoolean("reverse_status")) {
                                    EventHelper.reverseStatusEvent(activity.mEvent, activity.getDbHelper());
                                } else {
                                    EventHelper.deleteEvent(activity.mEvent, activity.getDbHelper());
                                }
                                activity.makeToast(getArguments().getString("toast"), Toast.LENGTH_LONG);
                            }
                            // Closing the editor and clearing the selection happen in both cases,
                            // so the deleted event never stays open.
                            activity.getSupportFragmentManager().popBackStack();
                            activity.onFinishedEditing();
                        }
                    })
                    .setNegativeButton("No", null);
            return builder.create();
        }
    }

    @Override
    protected void onActivityResult(int a_requestCode, int a_resultCode, Intent a_intent) {
        // Every result goes to the Bluetooth helper first, which can answer its own requests, such
        // as turning the adapter on.
        mBluetoothHelper.handleIntentResult(a_requestCode, a_resultCode, a_intent);

        switch (a_requestCode) {
            case ACTION_TAKE_PHOTO:
                if (a_resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled capture leaves no photo to file, so the reference is dropped.
                    mTempPhoto = null;
                }
                break;
            case ACTION_ADD_ANIMAL:
                if (a_resultCode == Activity.RESULT_OK) {
                    // The new-animal screen returns the new id under "animalId"; it is selected as
                    // if picked in the search dialog.
                    onAnimalSearchSelected(a_intent.getLongExtra("animalId", 0L), null);
                }
                break;
            case ACTION_ADD_MANAGEMENT:
                if (a_resultCode == Activity.RESULT_OK && mDetailFragment instanceof EventSaleFragment) {
                    ((EventSaleFragment) mDetailFragment).onManagementAdded(a_intent.getExtras());
                }
                break;
        }
    }

    @Override
    public void onItemSelected(Long id) {
        // Choosing from the list closes the drawer so the editor is visible.
        mDrawerLayout.closeDrawer(mListFragment.getView());
        if (id == null) {
            // A null id is how onFinishedEditing returns the title to the list state; the editor's
            // back-stack entry is popped elsewhere.
            mDetailFragment = null;
            setTitle("Events");
        } else {
            // mEvent and mAnimalId are replaced only after the type check, so an uneditable type
            // leaves them, and the open editor, as they were.
            Event event = EventHelper.loadEvent(id, getDbHelper());

            // The stored type string picks the title, the mode kept for "record another" and the
            // editor class; for example "wean" gives "Edit Weaning" and EventWeanFragment.
            if (event.getType().equals("treat")) {
                setTitle("Edit Treatment");
                mCurrentMode = EventEntryActivity.MODE_TREATMENT;
                mDetailFragment = new EventTreatmentFragment();
            } else if (event.getType().equals("vacc")) {
                setTitle("Edit Vaccination");
                mCurrentMode = EventEntryActivity.MODE_VACCINATION;
                mDetailFragment = new EventVaccinationFragment();
            } else if (event.getType().equals("wean")) {
                setTitle("Edit Weaning");
                mCurrentMode = EventEntryActivity.MODE_WEAN;
                mDetailFragment = new EventWeanFragment();
            } else if (event.getType().equals("preg")) {
                setTitle("Edit Preg Test");
                mCurrentMode = EventEntryActivity.MODE_PREGTEST;
                mDetailFragment = new EventPregTestFragment();
            } else if (event.getType().equals("death")) {
                setTitle("Edit Death");
                mCurrentMode = EventEntryActivity.MODE_DEATH;
                mDetailFragment = new EventDeathFragment();
            } else if (event.getType().equals("sale")) {
                setTitle("Edit Sale");
                mCurrentMode = EventEntryActivity.MODE_SALE;
                mDetailFragment = new EventSaleFragment();
            } else {
                Log.i(TAG, "Uneditable event type");
                return;
            }
            mEvent = event;
            // The editor is for the event's own animal, so the chosen animal follows the event.
            mAnimalId = mEvent.getAnimal().getId();

            showDetailFragment();
        }
    }

    private void showDetailFragment() {
        // A photo still pending from an entry left unsaved is not filed under this one.
        mTempPhoto = null;
        transitioning = true;
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry at once, so the back stack
        // never holds more than one editor.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction()
                .addToBackStack("detail")
                .replace(R.id.content_frame, mDetailFragment)
                .commit();
        // Refreshes the menu so the edit, save, picture and inventory actions appear for the new
        // editor.
        invalidateOptionsMenu();
        // The pop above runs immediately, so its listener call has already happened with
        // transitioning still true.
        transitioning = false;
    }

    private void onFinishedEditing() {
        // Clears the list highlight before onItemSelected(null) resets the title and editor
        // reference.
        mListFragment.clearSelection();
        onItemSelected(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDbHelper != null) {
            // Matches the single getHelper call made by getDbHelper, and the field is cleared so a
            // later call would obtain a new helper.
            OpenHelperManager.releaseHelper();
            mDbHelper = null;
        }

        // A photo taken but never saved is removed when the activity finishes; a re-created one
        // takes it back.
        if (isFinishing() && mTempPhoto != null && mTempPhoto.exists())
            mTempPhoto.delete();
    }

    @Override
    public CalfBookSQLiteHelper getDbHelper() {
        // The helper is created on first use, so the screen opens no database until it loads or
        // saves something.
        if (mDbHelper == null) {
            mDbHelper = OpenHelperManager.getHelper(this, CalfBookSQLiteHelper.class);
        }
        return mDbHelper;
    }

    private boolean validate() {
        List<String> validationErrors = new ArrayList<>();

        if (mAnimalId == null) {
            // A missing animal is collected with the editor's own errors, so the user sees all
            // problems at once.
            validationErrors.add(new String("Animal is required"));
        }


        validationErrors.addAll(mDetailFragment.getValidationErrors());
        // The helper shows the collected messages, and its result decides in the save action
        // whether saving goes ahead.
        return CalfBookHelper.displayValidationErrors(this, validationErrors);
    }

    @Override
    public Event getEvent() {
        return mEvent;
    }

    private void saveEvent() {
        RuntimeExceptionDao<Animal, Long> animalDao = getDbHelper().getCachedDao(Animal.class);
        RuntimeExceptionDao<Note, Long> noteDao = getDbHelper().getCachedDao(Note.class);
        RuntimeExceptionDao<History, Long> historyDao = getDbHelper().getCachedDao(History.class);

        // A fresh copy of the animal, with its related records, is loaded so the editor writes
        // onto current data, not an older copy it may hold.
        Animal animal = EventHelper.loadAnimalWithFKs(mAnimalId, getDbHelper());
        // The editor copies its fields into both the event and the animal and returns the history
        // rows those changes produced.
        List<History> history = mDetailFragment.unbind(mEvent, animal);
        animalDao.update(animal);

        mEvent.setAnimal(animal);
        // The event is stored before the history rows, the photo and the note, because all of them
        // need its id.
        EventHelper.saveEvent(mEvent, getDbHelper());

        for (History h : history) {
            h.setDate(new Date());
            h.setAnimal(animal);
            h.setEvent(mEvent);
            // Each history row is stamped with the save time and linked to both the animal and the
            // event.
            historyDao.create(h);
        }

        if (mTempPhoto != null) {
            File uploadDirectory = PhotoHelper.getPhotoUploadDirectory(this);

            // The photo is named from the event id, for example EVENT_42.jpg for event 42, so a
            // later photo for the same event lands on the same name.
            File newPhoto = new File(uploadDirectory, "EVENT_" + mEvent.getId() + ".jpg");

            if (newPhoto.exists()) {
                // An earlier photo of this event is removed so the new capture takes its place.
                newPhoto.delete();
            }

            mTempPhoto.renameTo(newPhoto);
            // Cleared after the move so the next entry, or onDestroy, does not act on a file that
            // has been filed.
            mTempPhoto = null;

            PhotoHelper.saveOrUpdateEventPhoto(newPhoto, mEvent.getId(), getDbHelper(), this);
        }

        Note note = new Note();
        // A second unbind fills only the note; a null or empty message stores no note.
        mDetailFragment.unbind(note);

        if (note.getMessage() != null && !note.getMessage().isEmpty()) {
            note.setAnimal(animal);
            note.setEvent(mEvent);

            noteDao.create(note);
        }
    }

    @Override
    public void onAnimalSearchSelected(long animalId, DropDownMapping.ID_TYPE typeResult) {
        // The id is taken from the loaded animal, and an open editor receives the loaded animal
        // itself.
        Animal animal = EventHelper.loadAnimalWithFKs(animalId, getDbHelper());
        mAnimalId = animal.getId();

        if (mDetailFragment != null)
            mDetailFragment.setAnimal(animal);
    }

    @Override
    public void onAnimalSearchCancelled(DropDownMapping.ID_TYPE typeResult) {
        // Cancelling the search clears any animal chosen before, for the editor as well.
        mAnimalId = null;

        if (mDetailFragment != null)
            mDetailFragment.setAnimal(null);
    }

    private void makeToast(String msg, int length) {
        // The application context is used so the toast can be shown from the delete dialog's
        // callback too.
        Toast t = Toast.makeText(getApplicationContext(), msg, length);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    @Override
    public void onBluetoothRfidRead(final String rfid) {
        // Reads are ignored while the menu is showing, since there is no entry to apply them to.
        if (mDetailFragment != null) {
            if (mAnimalId != null) {
                // With an animal already chosen, the tag goes to the editor rather than replacing
                // the animal.
                mDetailFragment.onRfidRead(rfid);
            }
            else {
                Animal animal = EventHelper.findAnimalWithRFID(rfid, getDbHelper());
                if (animal != null) {
                    // Dead and sold animals are refused by status; any other status selects the
                    // animal.
                    if (animal.getStatus().equals("Dead")) {
                        makeToast("Animal is dead", Toast.LENGTH_LONG);
                    } else if (animal.getStatus().equals("Sold")) {
                        makeToast("Animal has been sold", Toast.LENGTH_LONG);
                    } else {
                        mAnimalId = animal.getId();
                        mDetailFragment.setAnimal(EventHelper.loadAnimalWithFKs(animal.getId(), getDbHelper()));
                    }
                } else {
                    // An unknown tag offers to create an animal; the chosen row index (0, 1 or 2)
                    // is passed on as the entry mode.
                    new AlertDialog.Builder(this).setTitle("No matches to CCIA " + rfid + "\nSelect mode to add new animal")
                            .setItems(new String[]{"Calf Entry", "Breeding Animal Entry", "Feeder Animal Entry"}, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    triggerAddAnimal(which, rfid);
                                }
                            })
                            .setNegativeButton("Cancel", null).show();
                }
            }
        }
    }

    private void triggerAddAnimal(int a_mode, String a_rfid) {
        Toast.makeText(this, "When you are finished adding this new animal you will be returned to complete the previous screen.", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, AnimalEntryActivity.class);
        // for_result makes the new-animal screen return its id, which onActivityResult under
        // ACTION_ADD_ANIMAL then selects.
        intent.putExtra("for_result", true);
        intent.putExtra("ccia_tag", a_rfid);
        intent.putExtra("mode", a_mode);
        startActivityForResult(intent, ACTION_ADD_ANIMAL);
    }

    @Override
    public void onBluetoothInvalidRead(String data) {
        makeToast("Invalid RFID data\n\n" + data, Toast.LENGTH_LONG);
    }

    @Override
    public void onBluetoothStateChanged(int state, String deviceName) {
        // Keeps the connect menu icon in step with the connection state.
        mBluetoothHelper.updateMenuIcon(state);
    }

    @Override
    public void onBluetoothError(String errorMessage) {
        makeToast(errorMessage, Toast.LENGTH_LONG);
    }

    @Override
    public void onSelectAnimalClicked() {
        // mode 3 is the preg test entry
        boolean onlyFemales = mCurrentMode == EventEntryActivity.MODE_PREGTEST;
        AnimalSearchDialog.newInstance(true, onlyFemales, null).show(getSupportFragmentManager(), "findAnimal");
    }

    /**
     * Set by setupNewEvent, and by onItemSelected to the opened event's type, so "record another"
     * opens the same kind of entry.
     */
    private int mCurrentMode;

    private void setupNewEvent(int mode) {
        // Every new entry starts without an animal, including one started by "record another".
        mEvent = new Event();
        mAnimalId = null;

        mCurrentMode = mode;

        switch (mode) {
            case EventEntryActivity.MODE_TREATMENT:
                setTitle("Treatment Entry");
                mDetailFragment = new EventTreatmentFragment();
                break;
            case EventEntryActivity.MODE_VACCINATION:
                setTitle("Vaccination Entry");
                mDetailFragment = new EventVaccinationFragment();
                break;
            case EventEntryActivity.MODE_WEAN:
                setTitle("Weaning Entry");
                mDetailFragment = new EventWeanFragment();
                break;
            case EventEntryActivity.MODE_PREGTEST:
                setTitle("Preg Test");
                mDetailFragment = new EventPregTestFragment();
                break;
            case EventEntryActivity.MODE_DEATH:
                setTitle("Death Entry");
                mDetailFragment = new EventDeathFragment();
                break;
            case EventEntryActivity.MODE_SALE:
                setTitle("Sale Entry");
                mDetailFragment = new EventSaleFragment();
                break;
            default:
                // Modes outside the six editor types are rejected at once rather than leaving a
                // stale editor in place.
                throw new UnsupportedOperationException("Invalid event type");
        }
    }

    @Override
    public void onNewEventSelected(int mode) {
        // The editor is built before the list filter is changed and before it is shown.
        setupNewEvent(mode);
        // List criteria are offset by one from the entry mode, so treatment mode 0 gives criteria
        // 1. The time criterion is always 1 (today) here.
        onEventCriteriaChanged(mode + 1, 1);
        showDetailFragment();
    }

    private void startAnother(Integer heldWeight, Long moveToLocationId, Long changeGroupId) {
        Event previousEvent = mEvent;

        // mCurrentMode still holds the type of the event just saved, so the new editor is of the
        // same kind.
        setupNewEvent(mCurrentMode);

        mEvent.setDate(previousEvent.getDate());
        mEvent.setDiagnosis(previousEvent.getDiagnosis());
        mEvent.setProtocolName(previousEvent.getProtocolName());
        // Products marked deleted are skipped; the others are copied as new rows for the new
        // event, with the same price and quantity.
        for (EventProduct eventProduct : previousEvent.getEventProducts()) {
            if (!eventProduct.isDeleted()) {
                EventProduct newEventProduct = new EventProduct(mEvent, eventProduct.getProduct());
                newEventProduct.setPrice(eventProduct.getPrice());
                newEventProduct.setQuantity(eventProduct.getQuantity());

                mEvent.getEventProducts().add(newEventProduct);
            }
        }

        Bundle startBundle = new Bundle();
        // Only values the previous editor offered are put into the arguments, under keys the new
        // editor reads.
        if (heldWeight != null) startBundle.putInt("held_weight", heldWeight);
        if (moveToLocationId != null) startBundle.putLong("move_to", moveToLocationId);
        if (changeGroupId != null) startBundle.putLong("change_group", changeGroupId);

        // Arguments are set before showDetailFragment adds the fragment, since a fragment's
        // arguments cannot be set once it is added.
        mDetailFragment.setArguments(startBundle);

        showDetailFragment();
    }

    @Override
    public void onEventCriteriaChanged(int type, int when) {
        // The list fragment owns the filtering; this screen only relays the change from the menu.
        mListFragment.onEventCriteriaChanged(type, when);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The list is filtered on every keystroke, so submitting adds nothing.
        mListFragment.onSearch(newText);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView handle submit in its default way.
        return false;
    }

    private void recordNewEvent(int mode) {
        // The separate entry screen needs an animal id, so without one only a toast is shown.
        if (mAnimalId != null) {
            Intent intent = new Intent(this, EventEntryActivity.class);
            intent.putExtra("animal_id", mAnimalId);
            intent.putExtra("mode", mode);
            startActivity(intent);
        } else {
            makeToast("No animal selected", Toast.LENGTH_SHORT);
        }
    }
}
