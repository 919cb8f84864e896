/*
 * Robolectric tests that drive GroupEventEntryActivity as a user would, across its three pager
 * pages: page 0 filters the population, page 1 lists and checks animals, and page 2 holds the
 * event form. Before each test, seed gets a database helper from OpenHelperManager and fills it
 * with herds, groups, subgroups, locations, a two-product protocol and four animals, one of them
 * sold. The helper and the seeded rows live in fields that the tests and helpers share. The
 * helpers find pages by fragment tag, act through spinners, clicks, dialogs and the options menu,
 * and run the main looper after each step. Each test then checks both the visible counts and the
 * rows written to the database.
 */
package com.telvabex.vahs.calfbook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.EventHelper;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.AnimalSubgroup;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.EventProduct;
import com.telvabex.vahs.calfbook.db.History;
import com.telvabex.vahs.calfbook.db.Location;
import com.telvabex.vahs.calfbook.db.Management;
import com.telvabex.vahs.calfbook.db.Note;
import com.telvabex.vahs.calfbook.db.Product;
import com.telvabex.vahs.calfbook.db.Protocol;
import com.telvabex.vahs.calfbook.db.ProtocolProduct;
import com.telvabex.vahs.calfbook.widget.AnimalSearchDialog;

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
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Group event entry through GroupEventEntryActivity's population, selected and event tabs. */
@RunWith(RobolectricTestRunner.class)
public class GroupEntryTest {

    /**
     * Set in seed before any row is created; create and every database assertion go through it.
     */
    private CalfBookSQLiteHelper db;
    /**
     * Rows told apart by their type string: North and South are herds, Cows and Calves are groups,
     * Keepers and Culls are subgroups. The movement test compares animals' fields against these
     * with equals.
     */
    private Management north, south, cows, calves, keepers, culls;
    private Location barn, pasture;
    /**
     * The three current animals. The sold animal is kept only as a local in seed, so it is never
     * among the expected ids.
     */
    private Animal a1, a2, a3;

    @Before
    public void seed() {
        // This must run first, because create and location both use db.
        db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), CalfBookSQLiteHelper.class);
        north = create(new Management("North", "herd"));
        south = create(new Management("South", "herd"));
        cows = create(new Management("Cows", "group"));
        calves = create(new Management("Calves", "group"));
        keepers = create(new Management("Keepers", "subgroup"));
        culls = create(new Management("Culls", "subgroup"));
        barn = location("Barn", "location");
        pasture = location("Pasture", "location");
        // Typed "destination" rather than "location". The no-selection sale test picks it from the
        // sale form's destination spinner.
        location("Mart", "destination");
        Protocol spring = new Protocol("Spring shots");
        spring.setType("vacc");
        create(spring);
        // Each product is linked to the protocol through a ProtocolProduct row. Choosing "Spring
        // shots" therefore adds two product rows to the form, and saving writes two EventProducts
        // per event.
        for (String name : new String[]{"Vista", "Ultrabac"}) {
            Product p = new Product(name);
            p.setUnits("ml");
            p.setSite("neck");
            p.setBaseWeight(0);
            p.setUnitsBase(new BigDecimal("2"));
            p.setPrice(new BigDecimal("3.00"));
            create(p);
            create(new ProtocolProduct(spring, p));
        }
        // Layout that the filter counts come from. A1 is North/Barn/Cows/Keepers, A2 is
        // North/Pasture/Cows with no subgroup, and A3 is South/Barn/Calves/Keepers. For example,
        // herd North gives A1 and A2 (2), and adding location Barn leaves A1 (1).
        a1 = animal("A1", "111111111", "Bull", north, barn, cows, keepers);
        a2 = animal("A2", "222222222", "Heifer", north, pasture, cows, null);
        a3 = animal("A3", "333333333", "Steer", south, barn, calves, keepers);
        // The status is changed by an update after create. This animal is a Cow in
        // North/Barn/Cows, so it is excluded from the population only because it is sold, and its
        // CCIA tag is the one the RFID test expects to be refused.
        Animal sold = animal("S4", "444444444", "Cow", north, barn, cows, null);
        sold.setStatus("Sold");
        db.getCachedDao(Animal.class).update(sold);
    }

    @After
    public void release() {
        // Closing the helper and clearing it with setHelper(null) makes the next test's getHelper
        // build a new helper rather than reuse a closed one.
        OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), CalfBookSQLiteHelper.class).close();
        OpenHelperManager.setHelper(null);
    }

    @Test
    public void populationFiltersAndSelectionCountsAndLongPressOpensTheAnimal() {
        // Pages are 0 for population, 1 for selected and 2 for event.
        GroupEventEntryActivity a = start(GroupEventEntryActivity.MODE_VACCINATION);
        View pop = page(a, 0);
        // Three, not four: the sold animal is left out with no filter set.
        assertEquals("3 in population", text(pop, R.id.resultText));
        choose(pop, R.id.herdField, "North");
        assertEquals("2 in population", text(pop, R.id.resultText));
        choose(pop, R.id.locationField, "Barn");
        assertEquals("1 in population", text(pop, R.id.resultText));
        // Filters combine, so herd and location go back to "- ALL -" before the group alone is
        // tested.
        choose(pop, R.id.herdField, "- ALL -");
        choose(pop, R.id.locationField, "- ALL -");
        choose(pop, R.id.groupField, "Calves");
        assertEquals("1 in population", text(pop, R.id.resultText));
        choose(pop, R.id.groupField, "- ALL -");
        // Keepers holds A1 and A3, hence 2 in population.
        pickSubgroup(pop, "Keepers");
        assertEquals("Keepers", text(pop, R.id.subgroupsField));
        assertEquals("2 in population", text(pop, R.id.resultText));
        assertEquals(ids(a1, a3), listed(a));

        click(a, R.id.selectAllButton);
        // The list text is "checked/listed"; assertCount also checks the same number on pages 0
        // and 2.
        assertCount(a, "2/2", 2);
        click(a, R.id.deselectAllButton);
        assertCount(a, "0/2", 0);
        check(a, a3);
        assertCount(a, "1/2", 1);

        // a checked animal stays listed when the filter drops it
        choose(pop, R.id.herdField, "North");
        // Herd North matches only A1, but checked A3 is kept. The text counts it separately and
        // the list still shows both.
        assertEquals("1 in population plus 1 previously selected", text(pop, R.id.resultText));
        assertEquals(ids(a1, a3), listed(a));
        assertEquals(ids(a3), new HashSet<>(selected(a).getSelectedAnimalIds()));

        ListView list = list(a);
        // The listener is called directly with a null view, so only the position and the animal id
        // matter.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, a1), a1.getId());
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(AnimalEntryActivity.class.getName(), opened.getComponent().getClassName());
        // The opened screen receives the animal's id in "animal_id"; the default of 0 would show a
        // missing extra.
        assertEquals(a1.getId().longValue(), opened.getLongExtra("animal_id", 0));
    }

    @Test
    public void groupVaccinationGivesEachAnimalItsOwnEventProductsHistoryAndNote() {
        GroupEventEntryActivity a = start(GroupEventEntryActivity.MODE_VACCINATION);
        click(a, R.id.selectAllButton);
        View form = page(a, 2);
        choose(form, R.id.protocolField, "Spring shots");
        // Choosing the protocol inserts one child view per linked product, which is two here.
        assertEquals(2, ((ViewGroup) form.findViewById(R.id.insertionPoint)).getChildCount());
        ((EditText) form.findViewById(R.id.weightField)).setText("500");
        // The weight, the subgroup addition and the note below are entered once but must be
        // applied to every selected animal.
        choose(form, R.id.subgroupAdd1Field, "Culls");
        form.findViewById(R.id.addNoteButton).performClick();
        choose(form, R.id.noteTypeField, "Alert");
        ((EditText) form.findViewById(R.id.noteMessageField)).setText("booster due");
        save(a);

        List<Event> events = db.getCachedDao(Event.class).queryForAll();
        // Select all checked A1, A2 and A3, so there is one event per animal.
        assertEquals(3, events.size());
        Set<Long> animals = new HashSet<>();
        for (Event e : events) {
            animals.add(e.getAnimal().getId());
            assertEquals("vacc", e.getType());
            assertEquals("Spring shots", e.getProtocolName());
            assertEquals(Integer.valueOf(500), e.getWeight());
            // Each event gets its own two product rows; 3 events × 2 gives the total of 6 checked
            // after the loop.
            assertEquals(2, db.getCachedDao(EventProduct.class).queryForEq("event_id", e.getId()).size());
            List<History> history = db.getCachedDao(History.class).queryForEq("event_id", e.getId());
            assertEquals(1, history.size());
            // The single History row per event records the Culls addition against that event's
            // animal.
            assertEquals("Culls", history.get(0).getNewValue());
            assertEquals(e.getAnimal().getId(), history.get(0).getAnimal().getId());
            List<Note> notes = db.getCachedDao(Note.class).queryForEq("event_id", e.getId());
            assertEquals("booster due", notes.get(0).getMessage());
            assertEquals(e.getAnimal().getId(), notes.get(0).getAnimal().getId());
        }
        assertEquals(ids(a1, a2, a3), animals);
        assertEquals(6, db.getCachedDao(EventProduct.class).queryForAll().size());
        assertEquals(3, db.getCachedDao(Note.class).queryForAll().size());
        // A successful save finishes the activity; the no-selection test checks the opposite.
        assertTrue(a.isFinishing());
    }

    @Test
    public void groupSaleSplitsTheTotalWeightAndMarksEachSold() {
        GroupEventEntryActivity a = start(GroupEventEntryActivity.MODE_SALE);
        click(a, R.id.selectAllButton);
        View form = page(a, 2);

        // the sale form's add-destination item, as on the Events screen
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_drop_down_item));
        // The menu item starts DropDownEditActivity with type "Destination", because the mode is
        // sale.
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(DropDownEditActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("Destination", add.getStringExtra("type"));
        Location auction = location("Auction", "destination");
        // Returning RESULT_OK with the new row in "location" must leave it selected in the
        // destination spinner.
        shadowOf(a).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("location", auction));
        assertEquals("Auction", CalfBookHelper.getSpinnerValue((Spinner) form.findViewById(R.id.destinationField)).toString());

        ((EditText) form.findViewById(R.id.weightField)).setText("1000");
        save(a);

        List<Event> events = db.getCachedDao(Event.class).queryForAll();
        assertEquals(3, events.size());
        for (Event e : events) {
            assertEquals("sale", e.getType());
            // The 1000 entered is split over three animals: 1000/3 is 333.33, and each stored
            // weight is 333.
            assertEquals(Integer.valueOf(333), e.getWeight());
            assertEquals(auction.getId(), e.getDestination().getId());
            // A sale both sets the animal's status and writes a History row whose new value is
            // "Sold".
            assertEquals("Sold", db.getCachedDao(Animal.class).queryForId(e.getAnimal().getId()).getStatus());
            assertEquals("Sold", db.getCachedDao(History.class).queryForEq("event_id", e.getId()).get(0).getNewValue());
        }
    }

    @Test
    public void groupMovementChangesEverySelectedAnimalAndNeedsAChange() {
        GroupEventEntryActivity a = start(GroupEventEntryActivity.MODE_MOVEMENT);
        click(a, R.id.selectAllButton);
        // With every form field left unchanged, the save is refused with a toast and no event is
        // written.
        save(a);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("At least one change is required"));
        assertEquals(0, db.getCachedDao(Event.class).queryForAll().size());

        View form = page(a, 2);
        // All five change fields are set: herd, location, group, one subgroup to add and one to
        // remove.
        choose(form, R.id.herdField, "South");
        choose(form, R.id.locationField, "Pasture");
        choose(form, R.id.groupField, "Calves");
        choose(form, R.id.subgroupAdd1Field, "Culls");
        choose(form, R.id.subgroupRemove1Field, "Keepers");
        save(a);

        assertEquals(3, db.getCachedDao(Event.class).queryForEq("type", "move").size());
        for (Animal before : new Animal[]{a1, a2, a3}) {
            Animal after = EventHelper.loadAnimalWithFKs(before.getId(), db);
            assertEquals(south, after.getHerd());
            assertEquals(pasture, after.getLocation());
            assertEquals(calves, after.getGroup());
            // Culls is added and Keepers removed, so Culls is the only subgroup left for each
            // animal.
            assertEquals(1, after.getSubgroups().size());
            assertEquals(culls, after.getSubgroups().iterator().next().getSubgroup());
        }
        // only real changes are written: A1 all five, A2 herd, group and Culls, A3 location and both subgroups
        assertEquals(5, db.getCachedDao(History.class).queryForEq("animal_id", a1.getId()).size());
        assertEquals(3, db.getCachedDao(History.class).queryForEq("animal_id", a2.getId()).size());
        assertEquals(3, db.getCachedDao(History.class).queryForEq("animal_id", a3.getId()).size());
    }

    @Test
    public void savingWithNoAnimalSelectedSavesNothingAndSaysWhy() {
        GroupEventEntryActivity a = start(GroupEventEntryActivity.MODE_SALE);
        // A destination is chosen so that the lack of animals is the only reason for the refusal.
        choose(page(a, 2), R.id.destinationField, "Mart");
        save(a);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("At least one animal must be selected"));
        assertEquals(0, db.getCachedDao(Event.class).queryForAll().size());
        // A1 keeps the status it was seeded with, and the activity stays open.
        assertEquals("Current", db.getCachedDao(Animal.class).queryForId(a1.getId()).getStatus());
        assertFalse(a.isFinishing());
    }

    @Test
    public void findAndRfidScanAddCheckedAnimals() {
        GroupEventEntryActivity a = start(GroupEventEntryActivity.MODE_PREGTEST);
        // The Calves group filter lists only A3.
        choose(page(a, 0), R.id.groupField, "Calves");
        assertEquals(ids(a3), listed(a));

        // a preg test finds among current females only
        click(a, R.id.findButton);
        // The find button shows an AnimalSearchDialog under the tag "findAnimal".
        Dialog dialog = ((AnimalSearchDialog) a.getSupportFragmentManager().findFragmentByTag("findAnimal")).getDialog();
        ((SearchView) dialog.findViewById(R.id.searchField)).setQuery("A", false);
        ListView found = (ListView) dialog.findViewById(R.id.listView);
        // Of the seeded animals, only A2 (Heifer) is both current and female. S4 is a cow but
        // sold, and A1 and A3 are male.
        assertEquals(1, found.getCount());
        shadowOf(found).performItemClick(0);
        idle();
        // Picking a found animal adds it to the list already checked, so the count is 1 of 2.
        assertEquals(ids(a2, a3), listed(a));
        assertCount(a, "1/2", 1);

        // A scan of A1's CCIA tag adds A1 checked and shows the tag on page 1, giving 2 of 3.
        a.onBluetoothRfidRead("111111111");
        idle();
        TextView scan = (TextView) page(a, 1).findViewById(R.id.lastScanText);
        assertEquals(View.VISIBLE, scan.getVisibility());
        assertEquals("Last RFID scan: 111111111", scan.getText().toString());
        assertCount(a, "2/3", 2);

        // A sold tag and an unknown tag each give only a toast; the list stays at the three
        // current animals.
        a.onBluetoothRfidRead("444444444");
        assertEquals("Animal has been sold", ShadowToast.getTextOfLatestToast());
        a.onBluetoothRfidRead("999999999");
        assertEquals("No animal found with CCIA 999999999", ShadowToast.getTextOfLatestToast());
        assertEquals(ids(a1, a2, a3), listed(a));
    }

    @Test
    public void startedFromTheLauncherItAsksForTheEventType() {
        // With no ARG_MODE extra, the activity first shows a chooser of six event types.
        GroupEventEntryActivity a = Robolectric.buildActivity(GroupEventEntryActivity.class).setup().get();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(6, chooser.getListView().getCount());
        // Item 5 is Group Movement, whose form has a second remove-subgroup spinner.
        shadowOf(chooser).clickOnItem(5);
        idle();
        assertEquals("Group Movement", a.getTitle().toString());
        assertTrue(page(a, 2).findViewById(R.id.subgroupRemove2Field) instanceof Spinner);

        GroupEventEntryActivity b = Robolectric.buildActivity(GroupEventEntryActivity.class).setup().get();
        // Cancelling the chooser leaves no mode, so the activity finishes.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(b.isFinishing());
    }

    @Test
    public void subgroupPickerTicksShowAfterBackAndDoneReachesThePageAfterARotation() {
        ActivityController<GroupEventEntryActivity> c = Robolectric.buildActivity(GroupEventEntryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupEventEntryActivity.class)
                        .putExtra(GroupEventEntryActivity.ARG_MODE, GroupEventEntryActivity.MODE_VACCINATION)).setup();
        idle();
        // Item 0 in the picker is Culls. Cancelling with back still applies the tick, and no
        // seeded animal is in Culls, hence 0.
        AlertDialog picker = tick(page(c.get(), 0), 0); // Culls, then back
        picker.cancel();
        idle();
        assertEquals("Culls", text(page(c.get(), 0), R.id.subgroupsField));
        assertEquals("0 in population", text(page(c.get(), 0), R.id.resultText));

        tick(page(c.get(), 0), 1); // Keepers, then a rotation before Done
        // Recreating gives a new activity, so the pages are fetched again through c.get(). The
        // picker and its pending Keepers tick must survive.
        c.recreate();
        idle();
        picker = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(picker.isShowing());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Culls, Keepers", text(page(c.get(), 0), R.id.subgroupsField));
        // Culls or Keepers matches A1 and A3: 2.
        assertEquals("2 in population", text(page(c.get(), 0), R.id.resultText));
    }

    // ---- the user's steps ----

    private GroupEventEntryActivity start(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupEventEntryActivity.class)
                .putExtra(GroupEventEntryActivity.ARG_MODE, mode);
        GroupEventEntryActivity a = Robolectric.buildActivity(GroupEventEntryActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        // Runs the queued main-looper tasks, so UI updates posted by listeners land before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View page(GroupEventEntryActivity a, int position) {
        // Pager pages are found by the tag format "android:switcher:<pager id>:<position>".
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    private static GroupSelectedFragment selected(GroupEventEntryActivity a) {
        return (GroupSelectedFragment) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
    }

    private static ListView list(GroupEventEntryActivity a) {
        return selected(a).getListView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(GroupEventEntryActivity a, int id) {
        // Every button this clicks lives on page 1, the selected list.
        page(a, 1).findViewById(id).performClick();
        idle();
    }

    /**
     * Matches the label against each item's toString. A label that is missing fails the test with
     * an AssertionError instead of leaving the old selection.
     */
    private static void choose(View root, int id, String label) {
        Spinner spinner = (Spinner) root.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(label)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    private static void pickSubgroup(View pop, String name) {
        pop.findViewById(R.id.subgroupsField).performClick();
        idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = picker.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(name)) {
                // Each matching row is clicked without stopping at the first, so every match is
                // toggled.
                items.performItemClick(null, i, i);
            }
        }
        // The positive button is Done, which applies the ticks to the field and the filter.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static AlertDialog tick(View pop, int item) {
        pop.findViewById(R.id.subgroupsField).performClick();
        idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // No button is pressed, so the caller decides whether to cancel, recreate or confirm.
        picker.getListView().performItemClick(null, item, item);
        return picker;
    }

    private static int position(ListView list, Animal animal) {
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by item id against the animal's id, not by position.
            if (list.getItemIdAtPosition(i) == animal.getId()) return i;
        }
        throw new AssertionError("not listed " + animal.getDangleTag());
    }

    private static void check(GroupEventEntryActivity a, Animal animal) {
        ListView list = list(a);
        // A click on the row toggles its check, using the animal's id as the row id.
        list.performItemClick(null, position(list, animal), animal.getId());
        idle();
    }

    private static Set<Long> listed(GroupEventEntryActivity a) {
        Set<Long> ids = new HashSet<>();
        ListView list = list(a);
        // Collects every listed row, checked or not.
        for (int i = 0; i < list.getCount(); i++) ids.add(list.getItemIdAtPosition(i));
        return ids;
    }

    private static Set<Long> ids(Animal... animals) {
        Set<Long> ids = new HashSet<>();
        for (Animal animal : animals) ids.add(animal.getId());
        return ids;
    }

    /** The count shows on the list, on the population's button and on the event form. */
    private static void assertCount(GroupEventEntryActivity a, String ofListed, int count) {
        // Page 1 shows "checked/listed", while pages 0 and 2 show only the checked count.
        assertEquals(ofListed + " animals selected", text(page(a, 1), R.id.resultText));
        assertEquals(count + " animals selected", text(page(a, 0), R.id.selectedButton));
        assertEquals(count + " animals selected", text(page(a, 2), R.id.emptyView));
    }

    private static void save(GroupEventEntryActivity a) {
        // Saving goes through the options menu, as the user's save action does.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        idle();
    }

    // ---- seed data ----

    @SuppressWarnings("unchecked")
    private <T> T create(T row) {
        // The DAO is chosen by the row's runtime class. The same object is returned, with the id
        // that create assigns, so later lookups by id work.
        db.getRuntimeExceptionDao((Class<T>) row.getClass()).create(row);
        return row;
    }

    private Location location(String name, String type) {
        Location l = new Location(name);
        l.setType(type);
        return create(l);
    }

    private Animal animal(String dangle, String ccia, String gender, Management herd, Location location,
                          Management group, Management subgroup) {
        Animal an = new Animal();
        an.setDangleTag(dangle);
        an.setCciaTag(ccia);
        an.setGender(gender);
        an.setHerd(herd);
        an.setLocation(location);
        an.setGroup(group);
        create(an);
        // The link row is written only when a subgroup is given; A2 has none.
        if (subgroup != null) create(new AnimalSubgroup(an, subgroup));
        return an;
    }
}
