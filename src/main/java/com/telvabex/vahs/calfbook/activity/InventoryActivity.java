/*
 * Hosts a three-page inventory screen: a ViewPager holding the summary, animals and flagged-note
 * fragments, kept in step with action-bar tabs in both directions. The activity acquires the
 * ORMLite database helper on first request, shares it with all three fragments through
 * getDbHelper, and releases it in onDestroy. Filter taps from the summary page switch to the
 * animals page and pass the filter on to that fragment, and the sort dialog passes an ORDER BY
 * clause the same way. Fragment references are saved and restored through the FragmentManager so
 * these calls still reach the live fragments after recreation.
 */
package com.telvabex.vahs.calfbook.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Locale;

public class InventoryActivity extends FragmentActivity implements ActionBar.TabListener,
		InventoryAnimalsFragment.OnFragmentInteractionListener, InventorySummaryFragment.OnFragmentInteractionListener,
		InventoryFlaggedFragment.OnFragmentInteractionListener {

	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	/**
	 * Null means no helper reference is held; set by getDbHelper and cleared by onDestroy.
	 */
	private volatile CalfBookSQLiteHelper mDbHelper;

	/**
	 * Set by SectionsPagerAdapter.getItem when a page is first built, or by onRestoreInstanceState
	 * after recreation; the filter callbacks and the sort dialog call into mAnimalsFragment.
	 */
	private InventoryAnimalsFragment mAnimalsFragment;
	private InventorySummaryFragment mGroupsFragment;
	private InventoryFlaggedFragment mFlaggedFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inventory);

		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayHomeAsUpEnabled(true);

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// With three pages, a limit of two keeps every page's fragment alive whichever page is
		// shown, so the animals fragment exists when a filter or sort reaches it from another tab.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		// One tab per page in adapter order, so a tab's position equals its page index, which both
		// listeners rely on.
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			actionBar.addTab(actionBar.newTab()
					.setText(mSectionsPagerAdapter.getPageTitle(i))
					.setTabListener(this));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases only if getDbHelper acquired a reference, so each getHelper call is paired with
		// one releaseHelper.
		if (mDbHelper != null) {
			OpenHelperManager.releaseHelper();
			mDbHelper = null;
		}
	}

	@Override
	public CalfBookSQLiteHelper getDbHelper() {
		// Acquired on the first request from any fragment and cached, so later calls share one
		// reference.
		if (mDbHelper == null) {
			mDbHelper = OpenHelperManager.getHelper(this, CalfBookSQLiteHelper.class);
		}
		return mDbHelper;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.inventory, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
			case R.id.action_add_calf:
				i = new Intent(this, AnimalEntryActivity.class);
				// The three add actions open the same entry screen and differ only in the mode
				// extra: 0 for add calf, 1 for add breeding, 2 for add feeder.
				i.putExtra("mode", 0);
				startActivity(i);
				return true;
			case R.id.action_add_breeding:
				i = new Intent(this, AnimalEntryActivity.class);
				i.putExtra("mode", 1);
				startActivity(i);
				return true;
			case R.id.action_add_feeder:
				i = new Intent(this, AnimalEntryActivity.class);
				i.putExtra("mode", 2);
				startActivity(i);
				return true;
			case R.id.action_configure_sorting:
				showSortConfigDialog();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		mViewPager.setCurrentItem(tab.getPosition());
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

	}

	/**
	 * Page 1 is the animals list, as built in getItem; it is shown first, then the group type, id
	 * and display name are passed on so that fragment filters its list.
	 */
	@Override
	public void triggerAnimalGroupFilter(String groupType, long id, String name) {
		// Set view pager to animals list, then trigger filter action
		mViewPager.setCurrentItem(1);
		mAnimalsFragment.triggerAnimalGroupFilter(groupType, id, name);
	}

	@Override
	public void triggerAnimalStatusFilter(String status) {
		// Set view pager to animals list, then trigger filter action
		mViewPager.setCurrentItem(1);
		mAnimalsFragment.triggerAnimalStatusFilter(status);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// After recreation FragmentPagerAdapter reattaches the existing fragments without calling
		// getItem, so the fields would stay null; storing the references here lets
		// onRestoreInstanceState recover them.
		if (mGroupsFragment != null) {
			getSupportFragmentManager().putFragment(outState, "groups_fragment", mGroupsFragment);
		}
		if (mAnimalsFragment != null) {
			getSupportFragmentManager().putFragment(outState, "animals_fragment", mAnimalsFragment);
		}
		if (mFlaggedFragment != null) {
			getSupportFragmentManager().putFragment(outState, "flagged_fragment", mFlaggedFragment);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Fills only fields still null, so any reference getItem has already set is kept.
		if (mGroupsFragment == null) {
			mGroupsFragment = (InventorySummaryFragment) getSupportFragmentManager().getFragment(savedInstanceState, "groups_fragment");
		}
		if (mAnimalsFragment == null) {
			mAnimalsFragment = (InventoryAnimalsFragment) getSupportFragmentManager().getFragment(savedInstanceState, "animals_fragment");
		}
		if (mFlaggedFragment == null) {
			mFlaggedFragment = (InventoryFlaggedFragment) getSupportFragmentManager().getFragment(savedInstanceState, "flagged_fragment");
		}
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Called only when the pager needs a fragment that the FragmentManager doesn't already
		 * hold; each case also records the new instance in its field, and an index outside 0 to 2
		 * returns null.
		 */
		@Override
		public Fragment getItem(int i) {
			Fragment ret = null;
			switch (i) {
				case 0:
					ret = mGroupsFragment = new InventorySummaryFragment();
					break;
				case 1:
					ret = mAnimalsFragment = new InventoryAnimalsFragment();
					break;
				case 2:
					ret = mFlaggedFragment = new InventoryFlaggedFragment();
					break;
			}
			return ret;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int pos) {
			switch (pos) {
				case 0:
					return getString(R.string.inventory_title_section1).toUpperCase(Locale.CANADA);
				case 1:
					return getString(R.string.inventory_title_section2).toUpperCase(Locale.CANADA);
				case 2:
					return getString(R.string.inventory_title_section3).toUpperCase(Locale.CANADA);
			}
			return null;
		}
	}

	/**
	 * Sends the ORDER BY text for the chosen field to the animals fragment, which re-runs its
	 * query and saves the choice; index 1 gives cciaTag, 2 gives birthDate, and 0 gives the four
	 * dangle columns.
	 */
	private void showSortConfigDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select field to sort by");
		builder.setItems(new CharSequence[]{
				"Dangle Tag", "CCIA Tag", "Birth Date"
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String orderBy;
				switch(which){
					case 1:
						orderBy = "cciaTag";
						break;
					case 2:
						orderBy = "birthDate";
						break;
					default:
						orderBy = "danglePrefix, dangleNumber, dangleSuffix, dangleTag";
						break;
				}
				mAnimalsFragment.setOrderBy(orderBy);
			}
		});
		builder.create().show();
	}
}
