/*
 * Drives the inventory screen under Robolectric against a seeded database and checks what its
 * pages show and which screens they open. seed() builds herds, groups, subgroups, locations,
 * animals of each status, one deleted animal, death and sale events and notes, and keeps the
 * seeded rows in fields so tests can compare the ids carried by started intents. Each test starts
 * the activity and idles the main looper so queued work finishes. It then reads the summary,
 * animals and flagged pages through their list adapters and opens rows by clicking. The helper is
 * fetched before each test and is closed and cleared after it.
 */
package com.telvabex.vahs.calfbook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.AnimalSubgroup;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Config;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.Location;
import com.telvabex.vahs.calfbook.db.Management;
import com.telvabex.vahs.calfbook.db.Note;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

    private CalfBookSQLiteHelper db;
    /**
     * h3 is a herd with no animals and s2 is a subgroup with no links, so the summary shows both
     * without a count.
     */
    private Management h1, h2, h3, calf, feeder, s1, s2;
    private Location l1, l2;
    private Animal a101, a102, a103, a205, a301;

    @Before
    public void seed() {
        // Every DAO call in seed() and in the tests goes through this one helper, which release()
        // closes after each test.
        db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), CalfBookSQLiteHelper.class);
        h1 = mgmt("H1", "herd");
        h2 = mgmt("H2", "herd");
        h3 = mgmt("H3", "herd");
        calf = mgmt("Calf", "group");
        feeder = mgmt("Feeder", "group");
        s1 = mgmt("S1", "subgroup");
        s2 = mgmt("S2", "subgroup");
        l1 = loc("L1", "location");
        l2 = loc("L2", "location");
        Location mart = loc("Auction Mart", "destination");

        // Only 101, 102 and 205 are Current. 103 is Dead, 301 is Sold, and 301 has no gender,
        // which the summary counts as undetermined. birthDay sets the day of the month, so the
        // birth-date order is 103, 301, 102, 205, 101.
        a101 = animal("101", "124000001", "Steer", h1, l1, calf, "Current", 5);
        a102 = animal("102", "124000003", "Heifer", h1, l2, calf, "Current", 3);
        a205 = animal("205", "124000002", "Bull", h2, l1, feeder, "Current", 4);
        a103 = animal("103", "124000005", "Cow", h1, l1, calf, "Dead", 1);
        a301 = animal("301", "124000004", null, h2, l2, feeder, "Sold", 2);
        // 109 is created and then marked deleted, so no list or count in these tests may include
        // it.
        Animal gone = animal("109", "124000009", "Steer", h1, l1, calf, "Current", 6);
        gone.setDeleted(true);
        db.getCachedDao(Animal.class).update(gone);
        // Links 101 and 102 to S1, giving the summary its "S1 = 2" row.
        db.getRuntimeExceptionDao(AnimalSubgroup.class).create(new AnimalSubgroup(a101, s1));
        db.getRuntimeExceptionDao(AnimalSubgroup.class).create(new AnimalSubgroup(a102, s1));

        // The protocol name becomes the dead row's "Died of Scours on" status line.
        Event death = new Event();
        death.setType("death");
        death.setProtocolName("Scours");
        death.setAnimal(a103);
        db.getCachedDao(Event.class).create(death);
        Event sale = new Event();
        sale.setType("sale");
        sale.setProtocolName("Sale");
        // The destination's name becomes the sold row's "Sold to Auction Mart on" status line.
        sale.setDestination(mart);
        sale.setAnimal(a301);
        db.getCachedDao(Event.class).create(sale);

        // Only the first two notes are auto-notify and not deleted; the flagged tab is expected to
        // list exactly those two.
        note(a102, "Alert", "Limping", true, false);
        note(a205, "Cull", "Open cow", true, false);
        note(a101, "General", "Tagged late", false, false);
        note(a301, "Alert", "Old alert", true, true);
    }

    @After
    public void release() {
        db.close();
        // Clearing the manager's helper keeps the next test's getHelper from handing back this
        // closed one.
        OpenHelperManager.setHelper(null);
    }

    private Management mgmt(String name, String type) {
        Management m = new Management(name, type);
        db.getCachedDao(Management.class).create(m);
        return m;
    }

    private Location loc(String name, String type) {
        Location l = new Location(name);
        l.setType(type);
        db.getCachedDao(Location.class).create(l);
        return l;
    }

    private Animal animal(String dangle, String ccia, String gender, Management herd, Location loc,
                          Management group, String status, int birthDay) {
        Animal a = new Animal();
        a.setDangleTag(dangle);
        a.setCciaTag(ccia);
        a.setGender(gender);
        a.setHerd(herd);
        a.setLocation(loc);
        a.setGroup(group);
        a.setStatus(status);
        a.setBirthDate(new GregorianCalendar(2020, 0, birthDay).getTime());
        db.getCachedDao(Animal.class).create(a);
        return a;
    }

    private void note(Animal a, String type, String message, boolean autoNotify, boolean deleted) {
        Note n = new Note();
        n.setAnimal(a);
        n.setType(type);
        n.setMessage(message);
        n.setAutoNotify(autoNotify);
        n.setDeleted(deleted);
        db.getCachedDao(Note.class).create(n);
    }

    private static void idle() {
        // Runs the tasks queued on the paused main looper, such as posted list and pager updates,
        // before a test reads the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static InventoryActivity start(ActivityController<InventoryActivity> c) {
        // setup() takes the activity through create, start and resume before the looper is
        // drained.
        c.setup();
        idle();
        return c.get();
    }

    private static InventoryActivity start() {
        return start(Robolectric.buildActivity(InventoryActivity.class));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(InventoryActivity a, Class<T> type) {
        // Returns the first attached fragment of the requested class, or fails the test if that
        // page is missing.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static List<String> column(ListFragment f, String column) {
        List<String> out = new ArrayList<String>();
        ListAdapter adapter = f.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The cast requires a cursor-backed adapter; each row's named column is read as a
            // string.
            Cursor c = (Cursor) adapter.getItem(i);
            out.add(c.getString(c.getColumnIndex(column)));
        }
        return out;
    }

    private static int position(ListView lv, String column, String value) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) lv.getItemAtPosition(i);
            // Returns the first row whose column equals value, so duplicate names would resolve to
            // the earliest row.
            if (value.equals(c.getString(c.getColumnIndex(column)))) {
                return i;
            }
        }
        throw new AssertionError(value + " not listed");
    }

    private static void click(ListView lv, int pos) {
        // Builds the row view so the click has a real view, then idles so the resulting page
        // switch or activity start has happened.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getItemIdAtPosition(pos));
        idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void summaryShowsSectionsWithGenderCountsAndOpensRows() {
        InventoryActivity activity = start();
        ListView lv = page(activity, InventorySummaryFragment.class).getListView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            TextView separator = (TextView) row.findViewById(R.id.separator);
            TextView detail = (TextView) row.findViewById(R.id.detail);
            // Brackets the separator text only when it is visible and appends " = detail" only
            // when the detail is visible, so rows without animals, such as S2 and H3, show their
            // name alone.
            rows.add((separator.getVisibility() == View.VISIBLE ? "[" + separator.getText() + "] " : "")
                    + text(row, R.id.name)
                    + (detail.getVisibility() == View.VISIBLE ? " = " + detail.getText() : ""));
        }
        // Counts include only Current animals. Calf has 101 steer and 102 heifer, while dead 103
        // is left out. L1 has 101 steer and 205 bull. L2 has only 102, because 301 is Sold.
        assertEquals(Arrays.asList(
                "[By Status] Current = 3: 1 steer 1 heifer 1 bull",
                "Dead = 1: 1 cow",
                "Sold = 1: 1 undetermined",
                "[By Animal Type] Calf = 2: 1 steer 1 heifer",
                "Feeder = 1: 1 bull",
                "[By Subgroup] S1 = 2: 1 steer 1 heifer",
                "S2",
                "[By Location] L1 = 2: 1 steer 1 bull",
                "L2 = 1: 1 heifer",
                "[By Herd] H1 = 2: 1 steer 1 heifer",
                "H2 = 1: 1 bull",
                "H3"), rows);

        // Each tap shows the animals tab filtered to the row (deleted animal 109 never listed).
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        InventoryAnimalsFragment animals = page(activity, InventoryAnimalsFragment.class);
        String[][] taps = {
                {"H1", "101", "102", "103"}, {"S1", "101", "102"}, {"L2", "102", "301"},
                {"Feeder", "205", "301"}, {"Dead", "103"}};
        for (String[] tap : taps) {
            // Returns to the summary page before each tap so the switch to page 1 can be checked
            // afresh.
            pager.setCurrentItem(0);
            click(lv, position(lv, "name", tap[0]));
            assertEquals(1, pager.getCurrentItem());
            // The action bar's selected tab must follow the pager to index 1.
            assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());
            // The filtered list includes animals of every status, unlike the summary counts. H1
            // shows 2 in the summary but lists 101, 102 and 103, and L2 lists Sold 301 beside 102.
            assertEquals(tap[0], Arrays.asList(tap).subList(1, tap.length), column(animals, "dangleTag"));
        }
    }

    @Test
    public void summaryLongPressEditsHerdLocationSubgroupUnlessLocked() {
        InventoryActivity activity = start();
        ListView lv = page(activity, InventorySummaryFragment.class).getListView();
        // Herds and subgroups are both sent under "group_id", and locations under "location_id".
        Object[][] cases = {{"H2", "group_id", h2.getId()}, {"L1", "location_id", l1.getId()},
                {"S2", "group_id", s2.getId()}};
        for (Object[] c : cases) {
            int pos = position(lv, "name", (String) c[0]);
            // The listener returns true when it handles the long press, and each handled row
            // starts exactly one editor intent.
            assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, 0));
            Intent edit = shadowOf(activity).getNextStartedActivity();
            assertEquals(DropDownEditActivity.class.getName(), edit.getComponent().getClassName());
            assertEquals(c[2], edit.getLongExtra((String) c[1], -1));
            assertEquals(c[0], edit.getStringExtra("name"));
        }
        // The editor opens on the herd it was given.
        Intent edit = new Intent(activity, DropDownEditActivity.class);
        edit.putExtra("group_id", h2.getId());
        edit.putExtra("name", "H2");
        DropDownEditActivity editor = Robolectric.buildActivity(DropDownEditActivity.class, edit).setup().get();
        assertEquals("Edit Herd", editor.getTitle().toString());

        // Status and animal type rows are not editable.
        assertTrue(!lv.getOnItemLongClickListener().onItemLongClick(lv, null, position(lv, "name", "Dead"), 0));
        assertTrue(!lv.getOnItemLongClickListener().onItemLongClick(lv, null, position(lv, "name", "Calf"), 0));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Locks the stored config with id 1; a fresh start then reads it and attaches no
        // long-click listener at all.
        Config config = db.getCachedDao(Config.class).queryForId(1L);
        config.setLocked(true);
        db.getCachedDao(Config.class).update(config);
        ListView locked = page(start(), InventorySummaryFragment.class).getListView();
        assertNull(locked.getOnItemLongClickListener());
    }

    @Test
    public void animalsTabListsStatusFiltersSortsAndOpensHistory() {
        InventoryActivity activity = start();
        InventoryAnimalsFragment animals = page(activity, InventoryAnimalsFragment.class);
        ListView lv = animals.getListView();
        // With no sort chosen, rows follow dangle tag order. Deleted 109 is absent, which leaves 5
        // rows.
        assertEquals(Arrays.asList("101", "102", "103", "205", "301"), column(animals, "dangleTag"));

        // Row 2 is 103 (Dead) and row 4 is 301 (Sold); each shows a visible status line and a
        // colored background.
        View dead = lv.getAdapter().getView(2, null, lv);
        assertEquals(View.VISIBLE, dead.findViewById(R.id.statusRow).getVisibility());
        assertTrue(text(dead, R.id.statusMessage), text(dead, R.id.statusMessage).startsWith("Died of Scours on "));
        View sold = lv.getAdapter().getView(4, null, lv);
        assertTrue(text(sold, R.id.statusMessage), text(sold, R.id.statusMessage).startsWith("Sold to Auction Mart on "));
        assertEquals(activity.getResources().getColor(android.R.color.holo_red_light),
                ((ColorDrawable) dead.getBackground()).getColor());
        assertEquals(Color.GRAY, ((ColorDrawable) sold.getBackground()).getColor());
        // A reused view of a current animal drops the status line.
        View current = lv.getAdapter().getView(0, sold, lv);
        assertEquals(View.GONE, current.findViewById(R.id.statusRow).getVisibility());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) current.getBackground()).getColor());
        assertEquals("101", text(current, R.id.dangleTag));
        assertEquals("124000001", text(current, R.id.cciaTag));
        assertEquals("Calf", text(current, R.id.group));

        // Typing in the tab's search view filters by tag prefix.
        PopupMenu popup = new PopupMenu(activity, lv);
        Menu menu = popup.getMenu();
        animals.onCreateOptionsMenu(menu, activity.getMenuInflater());
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Matching is by prefix on either tag. "10" matches dangle tags 101 to 103, "12400000"
        // matches every CCIA tag, and "01" starts neither tag, so it lists none.
        search.setQuery("10", false);
        assertEquals(Arrays.asList("101", "102", "103"), column(animals, "dangleTag"));
        search.setQuery("12400000", false);
        assertEquals(5, lv.getAdapter().getCount());
        search.setQuery("01", false);
        assertEquals(0, lv.getAdapter().getCount());
        search.setQuery("", false);
        assertEquals(5, lv.getAdapter().getCount());

        // Sort by CCIA tag, then birth date; the choice survives a new start.
        String[][] sorts = {{"101", "205", "102", "301", "103"}, {"103", "301", "102", "205", "101"}};
        for (int which = 1; which <= 2; which++) {
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_configure_sorting));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(dialog).clickOnItem(which);
            idle();
            assertEquals(Arrays.asList(sorts[which - 1]), column(animals, "dangleTag"));
        }
        // A second activity start reads the saved choice and still lists in birth-date order.
        InventoryAnimalsFragment again = page(start(), InventoryAnimalsFragment.class);
        assertEquals(Arrays.asList(sorts[1]), column(again, "dangleTag"));

        // After the birth-date sort, row 0 is 103, so the history intent must carry a103's id.
        click(lv, 0);
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(AnimalHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals((long) a103.getId(), history.getLongExtra("animal_id", -1));
    }

    @Test
    public void flaggedTabListsAlertAndCullNotesAndOpensAnimal() {
        InventoryActivity activity = start();
        InventoryFlaggedFragment flagged = page(activity, InventoryFlaggedFragment.class);
        ListView lv = flagged.getListView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            rows.add(text(row, android.R.id.text1) + " " + text(row, android.R.id.text2));
        }
        // Sorted before comparing, so the check does not depend on the order the tab lists notes
        // in.
        java.util.Collections.sort(rows);
        // The General note is left out because it is not auto-notify, and 301's Alert is left out
        // because it is deleted.
        assertEquals(Arrays.asList("102 Limping", "205 Open cow"), rows);

        int pos = position(lv, "dangleTag", "205");
        click(lv, pos);
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(AnimalHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals((long) a205.getId(), history.getLongExtra("animal_id", -1));
    }

    @Test
    public void menuAddActionsOpenAnimalEntryInEachMode() {
        InventoryActivity activity = start();
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.pager)).getMenu();
        activity.onCreateOptionsMenu(menu);
        // The array index is the expected "mode" extra: 0 for calf, 1 for breeding, 2 for feeder.
        int[] ids = {R.id.action_add_calf, R.id.action_add_breeding, R.id.action_add_feeder};
        for (int mode = 0; mode < ids.length; mode++) {
            assertTrue(activity.onOptionsItemSelected(menu.findItem(ids[mode])));
            Intent entry = shadowOf(activity).getNextStartedActivity();
            assertEquals(AnimalEntryActivity.class.getName(), entry.getComponent().getClassName());
            assertEquals(mode, entry.getIntExtra("mode", -1));
        }
    }

    @Test
    public void subgroupBreakdownLeavesOutLinksToAnimalsNotCurrent() {
        // Links Dead 103 to S1 before the start; S1 must still count only the two Current animals.
        db.getRuntimeExceptionDao(AnimalSubgroup.class).create(new AnimalSubgroup(a103, s1));
        ListView lv = page(start(), InventorySummaryFragment.class).getListView();
        assertEquals("2: 1 steer 1 heifer", text(lv.getAdapter().getView(position(lv, "name", "S1"), null, lv), R.id.detail));
    }

    @Test
    public void filterHintIsGoneOnceTheSearchIsFocusedEvenAfterTheMenuIsRebuilt() {
        InventoryActivity activity = start();
        ListView lv = page(activity, InventorySummaryFragment.class).getListView();
        // Tapping "Dead" filters the animals page and sets the search hint to the row's name.
        click(lv, position(lv, "name", "Dead"));
        InventoryAnimalsFragment animals = page(activity, InventoryAnimalsFragment.class);
        Menu menu = new PopupMenu(activity, lv).getMenu();
        animals.onCreateOptionsMenu(menu, activity.getMenuInflater());
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        assertEquals("Dead", search.getQueryHint());
        search.setIconified(false);
        search.requestFocus();
        idle();
        // Focusing the search drops the row filter, so all 5 non-deleted animals are listed again.
        assertEquals(5, animals.getListView().getCount());
        menu = new PopupMenu(activity, lv).getMenu();
        animals.onCreateOptionsMenu(menu, activity.getMenuInflater());
        // A menu rebuilt after focusing must not bring the "Dead" hint back.
        assertTrue(!"Dead".equals(((SearchView) menu.findItem(R.id.action_search).getActionView()).getQueryHint()));
    }

    @Test
    public void summaryTapStillFiltersAfterTheActivityIsRecreated() {
        ActivityController<InventoryActivity> controller = Robolectric.buildActivity(InventoryActivity.class);
        start(controller);
        // The tap is made on the recreated activity's fragments, so the filter has to reach the
        // new animals page.
        controller.recreate();
        idle();
        InventoryActivity activity = controller.get();
        ListView lv = page(activity, InventorySummaryFragment.class).getListView();
        click(lv, position(lv, "name", "Sold"));
        assertEquals(Arrays.asList("301"), column(page(activity, InventoryAnimalsFragment.class), "dangleTag"));
    }
}
