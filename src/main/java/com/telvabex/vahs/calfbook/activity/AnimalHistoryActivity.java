/*
 * Shows one animal, chosen by id, on two tab pages, and the info and notes fragments read the
 * current Animal through getAnimal. The animal is loaded in onCreate and loaded again in onResume,
 * so coming back from the edit screen opened by the edit item shows the saved changes. A page
 * listener and onTabSelected keep the tabs and the pager in step. The database helper is taken on
 * first use and released in onDestroy.
 */
package com.telvabex.vahs.calfbook.activity;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.telvabex.vahs.calfbook.EventHelper;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Shows the animal given by "animal_id": its details and calves on one tab, its notes on the
 * other. The animal is reloaded on every resume, so an edit made meanwhile shows.
 */
public class AnimalHistoryActivity extends FragmentActivity implements ActionBar.TabListener,
        AnimalHistoryInfoFragment.OnFragmentInteractionListener, AnimalHistoryNotesFragment.OnFragmentInteractionListener {

    /**
     * Key of the animal's id extra; also the key AnimalEntryActivity reads for an edit.
     */
    public static final String ARG_ANIMAL_ID = "animal_id";

    private ViewPager mViewPager;
    private volatile CalfBookSQLiteHelper mDbHelper;

    /**
     * Kept so that onResume can reload the same animal; 0 when the extra is missing.
     */
    private long mAnimalId;
    private Animal mAnimal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animal_history);

        mAnimalId = getIntent().getLongExtra(ARG_ANIMAL_ID, 0L);
        // Loaded here as well, so getAnimal has a value from creation on, before the first
        // onResume.
        mAnimal = EventHelper.loadAnimalWithFKs(mAnimalId, getDbHelper());

        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayHomeAsUpEnabled(true);

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(sectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swiping selects the matching action bar tab.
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
    protected void onResume() {
        // Reloaded before super.onResume, which resumes the fragments that read it.
        mAnimal = EventHelper.loadAnimalWithFKs(mAnimalId, getDbHelper());
        super.onResume();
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
            // Lazy: the first caller, here onCreate, opens the helper.
            mDbHelper = OpenHelperManager.getHelper(this, CalfBookSQLiteHelper.class);
        }
        return mDbHelper;
    }

    @Override
    public Animal getAnimal() {
        return mAnimal;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_edit:
                // Only the animal_id extra is passed, so the entry screen opens in edit mode for
                // this animal; onResume reloads the animal when this screen returns.
                Intent intent = new Intent(this, AnimalEntryActivity.class);
                intent.putExtra(AnimalEntryActivity.ARG_ANIMAL_ID, mAnimalId);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Tab taps move the pager to the same position.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Page 0 is the info fragment; every other position is the notes fragment.
            return i == 0 ? new AnimalHistoryInfoFragment() : new AnimalHistoryNotesFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return getString(pos == 0 ? R.string.animal_history_tab_info : R.string.animal_history_tab_notes);
        }
    }
}
