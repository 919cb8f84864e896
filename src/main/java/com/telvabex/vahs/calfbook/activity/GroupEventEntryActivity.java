/*
 * Collects a set of animals and one set of event details, then saves a separate event for each
 * checked animal. The mode, taken from saved state, the extra or a picker dialog, sets the title
 * and which EventDetailFragment subclass fills the third page. The tabs are built only once a mode
 * is known. The population page, the selected list and the form talk to each other through this
 * activity: population sets feed the list, and count changes reach the other two pages. Animals
 * can join the list from the search dialog, from a newly added animal, or from an RFID read
 * delivered through the Bluetooth listener callbacks.
 */
package com.telvabex.vahs.calfbook.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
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
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.History;
import com.telvabex.vahs.calfbook.db.Note;
import com.telvabex.vahs.calfbook.widget.AnimalSearchDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Records one event for a group of animals. Three tabs stay alive together: the population
 * filter, the list of animals to pick from, and the event form in group mode. Save repeats the
 * single-animal save for each checked animal, with a fresh Event each time. The event type comes
 * from the "mode" extra, or the user picks it when the screen opens without one.
 */
public class GroupEventEntryActivity extends FragmentActivity implements ActionBar.TabListener,
        GroupPopulationFragment.OnFragmentInteractionListener, GroupSelectedFragment.OnFragmentInteractionListener,
        EventDetailFragment.OnFragmentInteractionListener, AnimalSearchDialog.OnFragmentInteractionListener,
        BluetoothService.BluetoothServiceListener {

    /**
     * Also the key under which onSaveInstanceState keeps the chosen mode.
     */
    public static final String ARG_MODE = "mode";
    public static final int MODE_TREATMENT = 0;
    public static final int MODE_VACCINATION = 1;
    public static final int MODE_WEAN = 2;
    public static final int MODE_PREGTEST = 3;
    public static final int MODE_SALE = 4;
    public static final int MODE_MOVEMENT = 5;
    // The types whose forms honour group mode, in mode order.
    private static final String[] TYPES = {"Treatment", "Vaccination", "Weaning", "Preg Test", "Sale", "Movement"};

    // AnimalSearchDialog starts animal entry for a new animal with request code 3.
    public static final int ACTION_ADD_ANIMAL = 3;
    /**
     * Request code for DropDownEditActivity adding a destination; only a sale form takes the
     * result.
     */
    public static final int ACTION_ADD_MANAGEMENT = 4;

    private volatile CalfBookSQLiteHelper mDbHelper;
    private BluetoothActivityHelper mBluetoothHelper;
    private ViewPager mViewPager;
    private GroupPopulationFragment mPopulationFragment;
    private GroupSelectedFragment mSelectedFragment;
    private EventDetailFragment mDetailFragment;
    /**
     * The shared event the form reads through getEvent. saveEvents never saves it; it builds a new
     * Event for each animal.
     */
    private Event mEvent = new Event();
    /**
     * Stays -1 until a mode is known. setUpTabs and the pager index TYPES with it, so they run
     * only once it is between 0 and 5.
     */
    private int mMode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_event_entry);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mBluetoothHelper = new BluetoothActivityHelper(this, BluetoothAdapter.getDefaultAdapter(),
                ((CalfBookApplication) getApplication()).getBluetoothService());

        // Saved state wins over the extra, so a recreated screen keeps a mode picked in the
        // dialog.
        mMode = savedInstanceState != null ? savedInstanceState.getInt(ARG_MODE, -1)
                : getIntent().getIntExtra(ARG_MODE, -1);
        // With no mode, the dialog's row index becomes the mode, since TYPES is in mode order;
        // cancelling the dialog closes the screen.
        if (mMode >= 0) {
            setUpTabs();
        } else {
            new AlertDialog.Builder(this).setTitle("Select group event")
                    .setItems(TYPES, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mMode = which;
                            setUpTabs();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    }).show();
        }
    }

    private void setUpTabs() {
        // Example: mode 2 gives the title "Group Weaning".
        setTitle("Group " + TYPES[mMode]);
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // All three pages keep their views, so the count and the selection reach each of them.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(sectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });
        for (int i = 0; i < sectionsPagerAdapter.getCount(); i++) {
            actionBar.addTab(actionBar.newTab()
                    .setText(sectionsPagerAdapter.getPageTitle(i))
                    .setTabListener(this));
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Both the pager's new fragments and those the manager restores pass through here.
        if (fragment instanceof GroupPopulationFragment) {
            mPopulationFragment = (GroupPopulationFragment) fragment;
        } else if (fragment instanceof GroupSelectedFragment) {
            mSelectedFragment = (GroupSelectedFragment) fragment;
        } else if (fragment instanceof EventDetailFragment) {
            mDetailFragment = (EventDetailFragment) fragment;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The helper is given this screen on start and again on stop.
        mBluetoothHelper.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mBluetoothHelper.onStop(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so that a recreated screen skips the picker dialog.
        outState.putInt(ARG_MODE, mMode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released only if getDbHelper acquired it, matching each getHelper with one
        // releaseHelper.
        if (mDbHelper != null) {
            OpenHelperManager.releaseHelper();
            mDbHelper = null;
        }
    }

    @Override
    public CalfBookSQLiteHelper getDbHelper() {
        if (mDbHelper == null) {
            mDbHelper = OpenHelperManager.getHelper(this, CalfBookSQLiteHelper.class);
        }
        return mDbHelper;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_event_entry, menu);
        // The connect item is handed to the helper; updateMenuIcon refreshes it here and on each
        // connection state change.
        mBluetoothHelper.setMenuItem(menu.findItem(R.id.bluetooth_connect));
        mBluetoothHelper.updateMenuIcon();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_save:
                // The screen closes only after validation passes; otherwise it stays open with the
                // errors shown.
                if (validate()) {
                    int count = saveEvents();
                    // Example: mode 1 with 12 animals checked shows "Group vaccination saved for
                    // 12 animals".
                    makeToast("Group " + TYPES[mMode].toLowerCase() + " saved for " + count + " animals",
                            Toast.LENGTH_LONG);
                    finish();
                }
                return true;
            case R.id.action_add_drop_down_item:
                // The sale form's add-destination item, as on the Events screen.
                Intent intent = new Intent(this, DropDownEditActivity.class);
                // The destination type tells the edit screen which drop-down list to add to.
                intent.putExtra("type", DropDownMapping.DROP_DOWN_TYPE.Destination.name());
                startActivityForResult(intent, ACTION_ADD_MANAGEMENT);
                return true;
            case R.id.bluetooth_connect:
                mBluetoothHelper.enableBluetoothAndScan();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result goes to the Bluetooth helper first, whatever the request code, before the
        // cases below.
        mBluetoothHelper.handleIntentResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case ACTION_ADD_ANIMAL:
                // An animal added from the search dialog joins the list, checked.
                if (resultCode == Activity.RESULT_OK) {
                    mSelectedFragment.addAnimalId(intent.getLongExtra("animalId", 0L), true);
                }
                break;
            case ACTION_ADD_MANAGEMENT:
                // Only a sale form takes the new destination; other forms leave it unused.
                if (resultCode == Activity.RESULT_OK && mDetailFragment instanceof EventSaleFragment) {
                    ((EventSaleFragment) mDetailFragment).onManagementAdded(intent.getExtras());
                }
                break;
        }
    }

    private boolean validate() {
        // Merges this screen's own rule, that at least one animal is checked, with the form's
        // errors; true from displayValidationErrors means save may go on.
        List<String> validationErrors = new ArrayList<String>();
        if (mSelectedFragment.getSelectedAnimalIds().isEmpty()) {
            validationErrors.add("At least one animal must be selected");
        }
        validationErrors.addAll(mDetailFragment.getValidationErrors());
        return CalfBookHelper.displayValidationErrors(this, validationErrors);
    }

    /**
     * The single-animal save of EventEntryListActivity.saveEvent, once per checked animal.
     */
    private int saveEvents() {
        RuntimeExceptionDao<Animal, Long> animalDao = getDbHelper().getCachedDao(Animal.class);
        RuntimeExceptionDao<Note, Long> noteDao = getDbHelper().getCachedDao(Note.class);
        RuntimeExceptionDao<History, Long> historyDao = getDbHelper().getCachedDao(History.class);

        // The ids checked on the selected page; the loop, the saved rows and the returned count
        // all follow this one collection.
        Collection<Long> animalIds = mSelectedFragment.getSelectedAnimalIds();
        for (long animalId : animalIds) {
            // A fresh event each time, so every animal gets its own event, products and note.
            Event event = new Event();
            // Each animal is loaded fresh with its links, so the form's unbind writes into a
            // current copy that is then updated.
            Animal animal = EventHelper.loadAnimalWithFKs(animalId, getDbHelper());
            // The form fills the new event, may change the animal, and returns history rows to
            // record. The animal is updated before its event is saved.
            List<History> history = mDetailFragment.unbind(event, animal);
            animalDao.update(animal);

            event.setAnimal(animal);
            // Saved after setAnimal, so the event points at this animal.
            EventHelper.saveEvent(event, getDbHelper());

            for (History h : history) {
                // Each history row is stamped with the current time and tied to this animal and to
                // the event saved just above.
                h.setDate(new Date());
                h.setAnimal(animal);
                h.setEvent(event);
                historyDao.create(h);
            }

            Note note = new Note();
            // The note is unbound anew for each animal, so each gets its own row; a null or empty
            // message writes none.
            mDetailFragment.unbind(note);
            if (note.getMessage() != null && !note.getMessage().isEmpty()) {
                note.setAnimal(animal);
                note.setEvent(event);
                noteDao.create(note);
            }
        }
        // The number of checked animals, shown in the toast; the loop saves one event for each.
        return animalIds.size();
    }

    @Override
    public Event getEvent() {
        // The single shared event the form binds to; it is not the one saved for each animal.
        return mEvent;
    }

    @Override
    public void onSelectAnimalClicked() {
        // The count button and the form's animal view both lead to the list of animals.
        mViewPager.setCurrentItem(1);
    }

    @Override
    public void setPopulationAnimalIds(Set<Long> animalIds) {
        // The same set: the list adds the animals already checked to it.
        mSelectedFragment.setAnimalIds(animalIds);
    }

    @Override
    public void onFindAnimalClicked() {
        // Preg tests look among females only, as on the single-animal screen.
        AnimalSearchDialog.newInstance(true, mMode == MODE_PREGTEST, null)
                .show(getSupportFragmentManager(), "findAnimal");
    }

    @Override
    public void selectedCountChanged(int count) {
        // The population page and the form both show the checked count; the offscreen limit of 2
        // keeps both attached.
        mPopulationFragment.setGroupAnimalCount(count);
        mDetailFragment.setGroupAnimalCount(count);
    }

    @Override
    public void onAnimalSearchSelected(long id, DropDownMapping.ID_TYPE type) {
        // The picked animal joins the list already checked.
        mSelectedFragment.addAnimalId(id, true);
    }

    @Override
    public void onAnimalSearchCancelled(DropDownMapping.ID_TYPE type) {
        // A cancelled search leaves the list as it was.
    }

    private void makeToast(String message, int duration) {
        Toast toast = Toast.makeText(getApplicationContext(), message, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onBluetoothRfidRead(String rfid) {
        // The scanned tag is shown before the lookup, whatever its outcome.
        mSelectedFragment.showLastScan(rfid);
        Animal animal = EventHelper.findAnimalWithRFID(rfid, getDbHelper());
        // Only a found animal whose status is neither Dead nor Sold is added and checked; each
        // other case gets a toast and leaves the list as it was.
        if (animal == null) {
            makeToast("No animal found with CCIA " + rfid, Toast.LENGTH_LONG);
        } else if (animal.getStatus().equals("Dead")) {
            makeToast("Animal is dead", Toast.LENGTH_LONG);
        } else if (animal.getStatus().equals("Sold")) {
            makeToast("Animal has been sold", Toast.LENGTH_LONG);
        } else {
            mSelectedFragment.addAnimalId(animal.getId(), true);
        }
    }

    @Override
    public void onBluetoothInvalidRead(String data) {
        // The raw line is shown, so the user sees what the reader sent.
        makeToast("Invalid RFID data\n\n" + data, Toast.LENGTH_LONG);
    }

    @Override
    public void onBluetoothStateChanged(int state, String deviceName) {
        // Each state change from the service updates the connect icon.
        mBluetoothHelper.updateMenuIcon(state);
    }

    @Override
    public void onBluetoothError(String message) {
        makeToast(message, Toast.LENGTH_LONG);
    }

    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        mViewPager.setCurrentItem(tab.getPosition());
    }

    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * The population, selected and event pages; the event form is told it is in group mode.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Pages 0 and 1 are the population and selected lists; every other position is the
            // event form.
            if (i == 0) {
                return new GroupPopulationFragment();
            } else if (i == 1) {
                return new GroupSelectedFragment();
            }
            EventDetailFragment fragment;
            // The mode picks the form class; MODE_MOVEMENT and any other value give the movement
            // form.
            switch (mMode) {
                case MODE_TREATMENT:
                    fragment = new EventTreatmentFragment();
                    break;
                case MODE_VACCINATION:
                    fragment = new EventVaccinationFragment();
                    break;
                case MODE_WEAN:
                    fragment = new EventWeanFragment();
                    break;
                case MODE_PREGTEST:
                    fragment = new EventPregTestFragment();
                    break;
                case MODE_SALE:
                    fragment = new EventSaleFragment();
                    break;
                default:
                    fragment = new EventMovementFragment();
            }
            Bundle args = new Bundle();
            // Every form built here is flagged as group mode.
            args.putBoolean(EventDetailFragment.ARG_GROUP_MODE, true);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            // The third tab is named after the event type; for example, mode 3 gives "Preg Test".
            return pos == 0 ? "Population" : pos == 1 ? "Selected" : TYPES[mMode];
        }
    }
}
