/*
 * Runs the add-or-edit screen for one animal. onCreate either loads the animal and its undeleted
 * entry event, or starts a blank Animal with a new "entry" Event. Both tab fragments then read and
 * fill those two objects through getAnimal and getEntryEvent. onAttachFragment records each
 * fragment as it attaches so that saveAnimal can call unbind on both. Parent links and new
 * drop-down items come back through the search dialog callbacks and onActivityResult. saveAnimal
 * writes the animal, rewrites its subgroup rows, adds entry, death and note rows as the form calls
 * for, then returns the id or chains to a fresh entry screen.
 */
package com.telvabex.vahs.calfbook.activity;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.DropDownMapping.ID_TYPE;
import com.telvabex.vahs.calfbook.EventHelper;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.AnimalSubgroup;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Config;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.Note;
import com.telvabex.vahs.calfbook.widget.AnimalSearchDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

/**
 * Adds a calf (mode 0), a breeding animal (mode 1) or a feeder (mode 2), or edits the animal given
 * by "animal_id" (no mode). The basic and advanced fields are two tabs whose views stay alive
 * together. Started with "for_result", the saved animal's id comes back as "animalId"; otherwise a
 * new entry opens with the defaults carried from this one.
 */
public class AnimalEntryActivity extends FragmentActivity implements ActionBar.TabListener,
        AnimalEntryBasicFragment.OnFragmentInteractionListener, AnimalEntryAdvancedFragment.OnFragmentInteractionListener,
        AnimalSearchDialog.OnFragmentInteractionListener {

    /**
     * Read as -1 when absent, as for an edit; a new entry indexes TITLES with it, and mode 0 also
     * picks the configured calf group on save.
     */
    public static final String ARG_MODE = "mode";
    public static final String ARG_ANIMAL_ID = "animal_id";
    public static final String ARG_FOR_RESULT = "for_result";
    public static final String ARG_CCIA_TAG = "ccia_tag";
    public static final String ARG_DANGLE_TAG = "dangle_tag";
    public static final String ARG_GENDER = "gender";
    public static final String ARG_GROUP_ID = "group_id";
    /**
     * saveAnimal puts a Bundle here that both fragments' saveDefaults have filled, and hands it to
     * the next new-entry screen.
     */
    public static final String ARG_DEFAULTS = "defaults";
    /**
     * Key of the saved animal's id in this screen's result, and also of the added animal's id read
     * back under ACTION_ADD_ANIMAL.
     */
    public static final String RESULT_ANIMAL_ID = "animalId";

    // AnimalSearchDialog starts animal entry for a new parent with request code 3.
    public static final int ACTION_ADD_ANIMAL = 3;
    /**
     * Request code for DropDownEditActivity; a RESULT_OK reply's extras are passed to the basic
     * fragment.
     */
    public static final int ACTION_ADD_MANAGEMENT = 4;

    /**
     * Indexed by mEntryMode for a new entry only; an edit uses its own title.
     */
    private static final String[] TITLES = {"Calf Entry", "Breeding Animal Entry", "Feeder Animal Entry"};

    private ViewPager mViewPager;
    /**
     * Acquired on the first getDbHelper call and released in onDestroy.
     */
    private volatile CalfBookSQLiteHelper mDbHelper;

    private AnimalEntryBasicFragment mBasicFragment;
    private AnimalEntryAdvancedFragment mAdvancedFragment;

    private int mEntryMode;
    private boolean mForResult;
    /**
     * The object both fragments bind to and unbind into. Its id is null until first saved, which
     * is how saveAnimal tells a new animal from an edit.
     */
    private Animal mAnimal;
    /**
     * For an edit, this is the first undeleted event of type entry for the animal, or null when
     * none matches. For a new animal it is a fresh entry event that is saved with the animal.
     */
    private Event mEntryEvent;
    // The link type the search dialog was last opened for; a parent added from it comes back
    // through ACTION_ADD_ANIMAL without one.
    private ID_TYPE mLinkType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animal_entry);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        // Left at -1 when the extra is missing; an edit with animal_id does not use it for its
        // title.
        mEntryMode = extras.getInt(ARG_MODE, -1);
        mForResult = extras.getBoolean(ARG_FOR_RESULT);

        // An animal_id extra alone decides edit mode, whatever the mode extra holds.
        if (extras.containsKey(ARG_ANIMAL_ID)) {
            mAnimal = EventHelper.loadAnimalWithFKs(extras.getLong(ARG_ANIMAL_ID), getDbHelper());
            RuntimeExceptionDao<Event, Long> eventDao = getDbHelper().getCachedDao(Event.class);
            try {
                // Deleted entry events are skipped. queryForFirst yields null when no row matches
                // all three conditions.
                mEntryEvent = eventDao.queryBuilder()
                        .where().eq("animal_id", mAnimal.getId())
                        .and().eq("type", "entry")
                        .and().eq("deleted", false)
                        .queryForFirst();
            } catch (SQLException e) {
                // The checked SQLException is rethrown unchecked, so onCreate stops instead of
                // going on without the entry event.
                throw new RuntimeException(e);
            }
            setTitle("Edit Animal");
        } else {
            mAnimal = new Animal();
            mEntryEvent = new Event();
            mEntryEvent.setType("entry");
            // mEntryMode indexes TITLES here, so a new entry needs mode 0, 1 or 2.
            setTitle(TITLES[mEntryMode]);
        }

        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayHomeAsUpEnabled(true);

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(sectionsPagerAdapter);
        // Keeps the action bar tab in step when the user swipes; onTabSelected moves the pager the
        // other way.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });
        // One tab per pager page, titled by getPageTitle, with this activity as the tab listener.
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
        if (fragment instanceof AnimalEntryBasicFragment) {
            mBasicFragment = (AnimalEntryBasicFragment) fragment;
        } else if (fragment instanceof AnimalEntryAdvancedFragment) {
            mAdvancedFragment = (AnimalEntryAdvancedFragment) fragment;
        } else if (fragment instanceof AnimalSearchDialog) {
            // "param3" is the dialog's id type argument, absent for a search without one.
            Bundle args = fragment.getArguments();
            // Remembered so that an animal added through ACTION_ADD_ANIMAL is linked as the same
            // parent type. With null, onAnimalSearchSelected links nothing and only refreshes the
            // labels.
            mLinkType = args != null && args.containsKey("param3") ? ID_TYPE.valueOf(args.getShort("param3")) : null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released only if getDbHelper acquired it, so each getHelper is matched by one
        // releaseHelper.
        if (mDbHelper != null) {
            OpenHelperManager.releaseHelper();
            mDbHelper = null;
        }
    }

    @Override
    public CalfBookSQLiteHelper getDbHelper() {
        // Lazy: the first caller, onCreate in edit mode or a fragment, opens the helper.
        if (mDbHelper == null) {
            mDbHelper = OpenHelperManager.getHelper(this, CalfBookSQLiteHelper.class);
        }
        return mDbHelper;
    }

    @Override
    public Animal getAnimal() {
        return mAnimal;
    }

    @Override
    public Event getEntryEvent() {
        return mEntryEvent;
    }

    @Override
    public void refreshForeignIdLabels() {
        // Each parent that is set is shown in the basic fragment's field for that link type; unset
        // links leave their field as it was. mBasicFragment must already be attached.
        if (mAnimal.getDam() != null) mBasicFragment.setTag(mAnimal.getDam().toString(), ID_TYPE.Dam);
        if (mAnimal.getFosterDam() != null) mBasicFragment.setTag(mAnimal.getFosterDam().toString(), ID_TYPE.FosterDam);
        if (mAnimal.getSire() != null) mBasicFragment.setTag(mAnimal.getSire().toString(), ID_TYPE.Sire);
    }

    @Override
    public void onAnimalSearchSelected(long id, ID_TYPE type) {
        // The chosen animal is loaded by id and linked under the given type. A type other than
        // Dam, FosterDam or Sire changes no link but still refreshes the labels.
        Animal parent = getDbHelper().getCachedDao(Animal.class).queryForId(id);
        if (type == ID_TYPE.Dam) mAnimal.setDam(parent);
        else if (type == ID_TYPE.FosterDam) mAnimal.setFosterDam(parent);
        else if (type == ID_TYPE.Sire) mAnimal.setSire(parent);
        refreshForeignIdLabels();
    }

    @Override
    public void onAnimalSearchCancelled(ID_TYPE type) {
        // A cancelled search keeps the link as it was.
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.animal_entry, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_add_drop_down_item:
                // Handled under ACTION_ADD_MANAGEMENT in onActivityResult.
                startActivityForResult(new Intent(this, DropDownEditActivity.class), ACTION_ADD_MANAGEMENT);
                return true;
            case R.id.action_save:
                saveAnimal();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled child screen changes nothing, whatever the request code.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case ACTION_ADD_ANIMAL:
                // The id of the animal just added is linked with the type the search dialog was
                // last opened for.
                onAnimalSearchSelected(intent.getLongExtra(RESULT_ANIMAL_ID, 0L), mLinkType);
                break;
            case ACTION_ADD_MANAGEMENT:
                // The new drop-down item's extras go to the basic fragment.
                mBasicFragment.onManagementAdded(intent.getExtras());
                break;
        }
    }

    private void saveAnimal() {
        // Save goes on only when displayValidationErrors returns true for the basic fragment's
        // errors; otherwise nothing is written and the screen stays open.
        if (!CalfBookHelper.displayValidationErrors(this, mBasicFragment.getValidationErrors())) {
            return;
        }
        RuntimeExceptionDao<Animal, Long> animalDao = getDbHelper().getCachedDao(Animal.class);
        RuntimeExceptionDao<AnimalSubgroup, Long> subgroupDao = getDbHelper().getCachedDao(AnimalSubgroup.class);
        RuntimeExceptionDao<Note, Long> noteDao = getDbHelper().getCachedDao(Note.class);

        // Read before createOrUpdate, which gives a new animal its id.
        boolean newAnimal = mAnimal.getId() == null;
        // Status as it was before unbind, so that a change to Dead made on this form can be
        // detected below.
        String oldStatus = mAnimal.getStatus();
        // The death event and the note are filled by the fragments, but they are saved further
        // down only when needed.
        Event deathEvent = new Event();
        deathEvent.setType("death");
        Note note = new Note();

        // The basic fragment fills the animal, the entry event and possibly the death event; the
        // advanced one fills the same two and the note.
        mBasicFragment.unbind(mAnimal, mEntryEvent, deathEvent);
        mAdvancedFragment.unbind(mAnimal, mEntryEvent, note);
        // New calves go into the configured calf group; the other modes pick a group.
        if (newAnimal && mEntryMode == 0) {
            // Config row 1 holds the calf group. Breeding and feeder entries keep the group their
            // form set.
            mAnimal.setGroup(getDbHelper().getCachedDao(Config.class).queryForId(1L).getCalfGroup());
        }

        mAnimal.setDirty(true);
        // Inserts when the id is null and updates otherwise. Afterwards mAnimal.getId() is set,
        // and the subgroup, event and note rows below depend on it.
        animalDao.createOrUpdate(mAnimal);

        // The subgroup rows are rewritten from the animal's collection: a new animal's list is not
        // stored with it, and a loaded collection's remove deletes by the unsaved join row's id.
        try {
            DeleteBuilder<AnimalSubgroup, Long> deleteBuilder = subgroupDao.deleteBuilder();
            deleteBuilder.where().eq("animal_id", mAnimal.getId());
            deleteBuilder.delete();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Each join row left in the collection after unbind is inserted again as a new row.
        for (AnimalSubgroup subgroup : mAnimal.getSubgroups()) {
            subgroupDao.create(subgroup);
        }

        if (newAnimal) {
            // Only a new animal gets its entry event saved, now pointing at the saved animal.
            mEntryEvent.setAnimal(mAnimal);
            EventHelper.saveEvent(mEntryEvent, getDbHelper());
        }

        // A death event is written only when the status moves to Dead from anything else. An
        // animal already Dead when loaded gets no second death event on a later save.
        if ("Dead".equals(mAnimal.getStatus()) && !"Dead".equals(oldStatus)) {
            deathEvent.setAnimal(mAnimal);
            EventHelper.saveEvent(deathEvent, getDbHelper());
        }

        // The cow alert is about the calf's dam when one is linked.
        if (note.getMessage() != null && !note.getMessage().isEmpty()) {
            note.setAnimal(mAnimal.getDam() != null ? mAnimal.getDam() : mAnimal);
            // The note is also tied to this screen's entry event.
            note.setEvent(mEntryEvent);
            noteDao.create(note);
        }

        // Only a new entry carries defaults. Both fragments write into the same Bundle and the
        // same preferences editor, which is committed once.
        if (newAnimal) {
            Bundle defaults = new Bundle();
            SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
            mBasicFragment.saveDefaults(defaults, editor);
            mAdvancedFragment.saveDefaults(defaults, editor);
            editor.commit();

            if (!mForResult) {
                // Without for_result, a fresh entry screen opens in the same mode, carrying these
                // defaults, before this one finishes.
                Intent next = new Intent(this, AnimalEntryActivity.class);
                next.putExtra(ARG_MODE, mEntryMode);
                next.putExtra(ARG_DEFAULTS, defaults);
                startActivity(next);
            }
        }

        // For an edit started for result, the id is returned too.
        if (mForResult) {
            Intent result = new Intent();
            result.putExtra(RESULT_ANIMAL_ID, mAnimal.getId());
            setResult(RESULT_OK, result);
        }
        // Each save that passes validation closes this screen.
        finish();
    }

    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Tab taps move the pager; the page listener in onCreate keeps the tab in step with
        // swipes.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * The basic and advanced pages. With two pages the pager keeps both views alive, so save can
     * unbind both.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Both pages are built from the launch intent, so restored fragments get the same
            // arguments.
            Bundle extras = getIntent().getExtras();
            if (i == 0) {
                // Boxed and null unless the extra is present, since getLong would otherwise give
                // 0.
                Long groupId = extras != null && extras.containsKey(ARG_GROUP_ID) ? extras.getLong(ARG_GROUP_ID) : null;
                return AnimalEntryBasicFragment.newInstance(mEntryMode,
                        getIntent().getStringExtra(ARG_DANGLE_TAG),
                        getIntent().getStringExtra(ARG_CCIA_TAG),
                        getIntent().getStringExtra(ARG_GENDER),
                        groupId);
            }
            // Every position other than 0 is the advanced page.
            return AnimalEntryAdvancedFragment.newInstance(mEntryMode);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return getString(pos == 0 ? R.string.animal_entry_tab_basic : R.string.animal_entry_tab_advanced);
        }
    }
}
