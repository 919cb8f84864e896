/*
 * Tests AnimalEntryActivity by filling its views and saving from the menu, then checks the rows it
 * writes to the ORMLite database. setUp seeds a herd, three groups, one subgroup, a location, the
 * calf group in Config, a death diagnosis flagged for entry and one tag-inventory number. Each
 * test starts the activity through start(), fills fields through the helpers at the bottom, and
 * calls save(). After each click, the helpers idle the main looper so that dialogs and posted work
 * finish before the next step. tearDown closes the helper so the next test opens its own.
 */
package com.telvabex.vahs.calfbook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.AnimalSubgroup;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Config;
import com.telvabex.vahs.calfbook.db.Diagnosis;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.Location;
import com.telvabex.vahs.calfbook.db.Management;
import com.telvabex.vahs.calfbook.db.Note;
import com.telvabex.vahs.calfbook.db.TagInventory;
import com.telvabex.vahs.calfbook.widget.AnimalSearchDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Animal entry and editing, driven through AnimalEntryActivity's own form. */
@RunWith(RobolectricTestRunner.class)
public class AnimalEntryTest {

    /**
     * Shared by every helper that creates or reads rows.
     */
    CalfBookSQLiteHelper db;
    /**
     * Created in setUp and later compared with assertEquals against what the activity stored.
     */
    Management herd, cows, feeders, calves, twins;
    Location home;

    @Before
    public void setUp() {
        db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), CalfBookSQLiteHelper.class);
        herd = management("North", "herd");
        cows = management("Cows", "group");
        feeders = management("Feeders", "group");
        calves = management("Spring Calves", "group"); // the calf group sorts last
        twins = management("Twins", "subgroup");
        home = new Location("Home");
        home.setType("location");
        db.getCachedDao(Location.class).create(home);
        // The code relies on a Config row with id 1 existing once the helper has opened the
        // database; without it, config is null and the next line throws.
        Config config = db.getCachedDao(Config.class).queryForId(1L);
        // Because this is the calf group, a calf entry is saved in Spring Calves without any group
        // being picked (asserted in the first test).
        config.setCalfGroup(calves);
        db.getCachedDao(Config.class).update(config);
        // The entry flag makes this diagnosis selectable in the status field when a new animal is
        // entered, as the dead-calf part of the first test shows.
        Diagnosis stillborn = new Diagnosis("Stillborn");
        stillborn.setType("death");
        stillborn.setEntryFlag(true);
        db.getCachedDao(Diagnosis.class).create(stillborn);
        // The only inventory tag, so the positive button of the pick-CCIA dialog fills in
        // 124000001.
        db.getCachedDao(TagInventory.class).create(new TagInventory("124000001"));
    }

    @After
    public void tearDown() {
        db.close();
        // Clears the helper that OpenHelperManager holds, so the next test's getHelper does not
        // hand back this closed one.
        OpenHelperManager.setHelper(null);
    }

    /**
     * One database is shared across four entries: mode 0 saves a "Calf Entry" event, mode 1 a
     * "Breeding Animal Entry" and mode 2 a "Feeder Animal Entry", as the protocol names asserted
     * below show.
     */
    @Test
    public void addsCalfBreederFeederAndDeadCalfWithTheirEvents() {
        // Calf: typed CCIA, castrated, subgroup, weight, calving ease and a cow alert.
        AnimalEntryActivity a = Robolectric.buildActivity(AnimalEntryActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AnimalEntryActivity.class).putExtra("mode", 0)).setup()
                .pause().saveInstanceState(new Bundle()).resume().get(); // sent to the background and back
        type(a, R.id.cciaField, "124000100");
        dangleNumber(a).setText("7");
        // Bull is picked here; with the castrate toggle turned on next, the animal is saved as
        // Steer.
        fillCommon(a, "Bull");
        ((ToggleButton) a.findViewById(R.id.castrateButton)).setChecked(true);
        // Opens the subgroup picker. Item 0 is Twins, the only subgroup in setUp, and it is ticked
        // and confirmed with OK.
        a.findViewById(R.id.subgroupsField).performClick();
        idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        type(a, R.id.birthWeightField, "40");
        // The label is stored as a short; Easy Pull becomes 1, as asserted below.
        select(a, R.id.calvingEaseField, "Easy Pull");
        // A cow alert becomes a Note row; Poor udder is saved with the type Cull.
        select(a, R.id.cowAlertField, "Poor udder");
        save(a);
        Animal calf = animal("124000100");
        assertEquals("Steer", calf.getGender());
        assertEquals(calves, calf.getGroup());
        assertEquals(herd, calf.getHerd());
        assertEquals(home, calf.getLocation());
        // compareTo ignores scale, so a stored 40.00 still matches 40, where BigDecimal.equals
        // would not.
        assertEquals(0, new BigDecimal(40).compareTo(calf.getBirthWeight()));
        assertEquals(Short.valueOf((short) 1), calf.getCalvingEase());
        assertEquals(twins, calf.getSubgroups().iterator().next().getSubgroup());
        Event entry = events(calf, "entry").get(0);
        assertEquals("Calf Entry", entry.getProtocolName());
        assertEquals(Integer.valueOf(40), entry.getWeight());
        assertTrue(entry.getCastrate());
        // At this point the only note in the database is the one this calf entry created.
        Note alert = db.getCachedDao(Note.class).queryForAll().get(0);
        assertEquals("Poor udder", alert.getMessage());
        assertEquals("Cull", alert.getType());
        // The next entry opens with the dangle number carried forward.
        Intent next = shadowOf(a).getNextStartedActivity();
        // The next entry opens in the same mode with the dangle number incremented: 7 typed here
        // becomes "8" in the defaults bundle.
        assertEquals(0, next.getIntExtra("mode", -1));
        assertEquals("8", next.getBundleExtra("defaults").getString("dangleNumber"));

        // Breeding animal: CCIA picked from the tag inventory, birth date from the picker, BCS.
        a = start(new Intent().putExtra("mode", 1));
        // Opens the tag-inventory dialog; its positive button takes the first inventory tag.
        a.findViewById(R.id.pickCcia).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("124000001", ((TextView) a.findViewById(R.id.cciaField)).getText().toString());
        dangleNumber(a).setText("21");
        fillCommon(a, "Cow");
        select(a, R.id.groupField, "Cows");
        a.findViewById(R.id.birthDateField).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero based, so MAY is passed as given.
        date.updateDate(2019, Calendar.MAY, 12);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        type(a, R.id.birthWeightField, "600");
        // The label's leading number and the stored value differ: "3: Moderate" is saved as body
        // score 5.
        select(a, R.id.bcsField, "3: Moderate");
        save(a);
        Animal cow = animal("124000001");
        assertEquals(cows, cow.getGroup());
        // day() clears every time field, so this passes only if the stored birth date has no time
        // of day.
        assertEquals(day(2019, Calendar.MAY, 12), cow.getBirthDate());
        entry = events(cow, "entry").get(0);
        assertEquals("Breeding Animal Entry", entry.getProtocolName());
        assertEquals(Short.valueOf((short) 5), entry.getBodyScore());
        assertEquals(Integer.valueOf(600), entry.getWeight());

        // Feeder: price on the entry event.
        a = start(new Intent().putExtra("mode", 2));
        type(a, R.id.cciaField, "124000102");
        dangleNumber(a).setText("F1");
        fillCommon(a, "Steer");
        select(a, R.id.groupField, "Feeders");
        type(a, R.id.birthWeightField, "300");
        type(a, R.id.priceField, "850.50");
        save(a);
        Animal feeder = animal("124000102");
        assertEquals(feeders, feeder.getGroup());
        entry = events(feeder, "entry").get(0);
        assertEquals("Feeder Animal Entry", entry.getProtocolName());
        // BigDecimal.equals also compares scale, so the price must keep both decimals of 850.50.
        assertEquals(new BigDecimal("850.50"), entry.getPrice());

        // A calf entered as dead gets its death event.
        a = start(new Intent().putExtra("mode", 0));
        type(a, R.id.cciaField, "124000103");
        dangleNumber(a).setText("9");
        fillCommon(a, "Heifer");
        // Choosing the entry-flagged diagnosis as status marks the animal Dead and adds a death
        // event next to its entry event.
        select(a, R.id.statusField, "Stillborn");
        save(a);
        Animal dead = animal("124000103");
        assertEquals("Dead", dead.getStatus());
        assertEquals(1, events(dead, "entry").size());
        Event death = events(dead, "death").get(0);
        assertEquals("Stillborn", death.getProtocolName());
        // queryForSameId looks up the diagnosis by the id the event holds, so the name comes from
        // the stored row.
        assertEquals("Stillborn", db.getCachedDao(Diagnosis.class).queryForSameId(death.getDiagnosis()).getName());
        // The calf saved first in this test gets no death event; only the animal marked dead does.
        assertEquals(0, events(calf, "death").size());
    }

    /**
     * 12400010 has eight digits, so it fails the nine-digit rule along with every empty required
     * field, and all the errors appear in one toast.
     */
    @Test
    public void missingFieldsOrBadCciaShowTheirMessagesAndSaveNothing() {
        AnimalEntryActivity a = start(new Intent().putExtra("mode", 1));
        type(a, R.id.cciaField, "12400010");
        save(a);
        String toast = ShadowToast.getTextOfLatestToast();
        for (String message : new String[]{"Dangle tag number is required", "Gender is required", "Herd is required",
                "Location is required", "Animal Type is required", "CCIA tag must be 9 digits"}) {
            assertTrue(message, toast.contains(message));
        }
        dangleNumber(a).setText("5");
        fillCommon(a, "Cow");
        select(a, R.id.groupField, "Cows");
        // Ten digits fail as well; the other fields are now filled, so this is the only error
        // left.
        type(a, R.id.cciaField, "1240001000");
        save(a);
        // The toast holds a heading, a blank line, then each error indented by three spaces.
        assertEquals("Please fix the following errors:\n\n   CCIA tag must be 9 digits", ShadowToast.getTextOfLatestToast());
        // A failed save keeps the form open and writes no animal or event.
        assertFalse(a.isFinishing());
        assertEquals(0, db.getCachedDao(Animal.class).countOf());
        assertEquals(0, db.getCachedDao(Event.class).countOf());

        // A CCIA tag another animal holds is refused with that animal's dangle tag.
        Animal other = new Animal();
        other.setCciaTag("124000100");
        other.setDangleTag("Z9");
        db.getCachedDao(Animal.class).create(other);
        type(a, R.id.cciaField, "124000100");
        save(a);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("CCIA tag already taken, dangle tag Z9"));
        // Only the directly created animal exists, so the refused save wrote nothing.
        assertEquals(1, db.getCachedDao(Animal.class).countOf());
    }

    /**
     * The for_result extra makes a save return the new id to the caller instead of starting a next
     * entry.
     */
    @Test
    public void startedForResultReturnsTheNewAnimalsId() {
        // The ccia_tag extra fills in the CCIA field.
        AnimalEntryActivity a = start(new Intent().putExtra("for_result", true).putExtra("mode", 1).putExtra("ccia_tag", "124000200"));
        assertEquals("124000200", ((TextView) a.findViewById(R.id.cciaField)).getText().toString());
        dangleNumber(a).setText("30");
        fillCommon(a, "Bull");
        select(a, R.id.groupField, "Cows");
        save(a);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(animal("124000200").getId().longValue(), shadowOf(a).getResultIntent().getLongExtra("animalId", 0));
        // Unlike the plain mode 1 entry, no next entry form is started.
        assertNull(shadowOf(a).getNextStartedActivity());

        // As the search dialog starts it: typed dangle tag, gender Cow and a group.
        a = start(new Intent().putExtra("for_result", true).putExtra("mode", 1).putExtra("dangle_tag", "D55")
                .putExtra("gender", "Cow").putExtra("group_id", Long.valueOf(cows.getId())));
        // Gender, group and dangle tag come from the extras, so only herd and location are still
        // needed.
        select(a, R.id.herdField, "North");
        select(a, R.id.locationField, "Home");
        save(a);
        // getLongExtra returns 0 when animalId is missing, and queryForId then finds no row.
        long id = shadowOf(a).getResultIntent().getLongExtra("animalId", 0);
        Animal added = db.getCachedDao(Animal.class).queryForId(id);
        assertEquals("D55", added.getDangleTag());
        // The typed tag is split: "D55" stores the dangle number "55".
        assertEquals("55", added.getDangleNumber());
        assertEquals("Cow", added.getGender());
        assertEquals(cows, added.getGroup());

        // A typed tag that ends in several letters keeps them all.
        a = start(new Intent().putExtra("for_result", true).putExtra("mode", 1).putExtra("dangle_tag", "D56AB")
                .putExtra("gender", "Cow").putExtra("group_id", Long.valueOf(cows.getId())));
        // The selected gender is reset to Cow, the same value the extra supplied.
        fillCommon(a, "Cow");
        save(a);
        added = db.getCachedDao(Animal.class).queryForId(shadowOf(a).getResultIntent().getLongExtra("animalId", 0));
        assertEquals("D56AB", added.getDangleTag());
        // From "D56AB" the whole letter tail "AB" becomes the suffix.
        assertEquals("AB", added.getDangleSuffix());
    }

    /**
     * Stores an animal with every field filled and opens it by animal_id. Only dam, foster dam and
     * sire are added through the form, and every other field must come back unchanged after the
     * save.
     */
    @Test
    public void editLinksParentsAndKeepsTheBrandAndUntouchedFields() {
        RuntimeExceptionDao<Animal, Long> animalDao = db.getCachedDao(Animal.class);
        Animal dam = parent("D1", "Cow"), sire = parent("S1", "Bull"), foster = parent("F1", "Cow");
        Animal animal = new Animal();
        animal.setCciaTag("124000300");
        animal.setDangleTag("X10");
        animal.setDanglePrefix("X");
        animal.setDangleNumber("10");
        animal.setBrand("LazyY");
        animal.setDnaTag("DNA1");
        animal.setTatoo("T1");
        animal.setOtherTag("O1");
        animal.setGender("Heifer");
        animal.setHerd(herd);
        animal.setLocation(home);
        animal.setGroup(cows);
        animal.setBirthDate(day(2018, Calendar.APRIL, 2));
        animal.setBirthDateActual(true);
        animal.setBirthWeight(new BigDecimal(35));
        animal.setCalvingEase((short) 2);
        animal.setColour("Red");
        animal.setOther1("quiet");
        animalDao.create(animal);
        db.getCachedDao(AnimalSubgroup.class).create(new AnimalSubgroup(animal, twins));
        Event entry = new Event();
        entry.setType("entry");
        entry.setProtocolName("Breeding Animal Entry");
        entry.setAnimal(animal);
        // The only event in the database; the later count of 1 shows that saving an edit adds
        // none.
        db.getCachedDao(Event.class).create(entry);

        AnimalEntryActivity a = start(new Intent().putExtra("animal_id", animal.getId()));
        assertEquals("Edit Animal", a.getTitle().toString());
        // Indexes into the add-identification list: 5 links the dam, 6 the foster dam and 7 the
        // sire, as the assertions below show.
        link(a, 5, "D1");
        link(a, 6, "F1");
        link(a, 7, "S1");
        save(a);

        Animal saved = animalDao.queryForId(animal.getId());
        assertEquals("LazyY", saved.getBrand());
        assertEquals(dam, saved.getDam());
        assertEquals(foster, saved.getFosterDam());
        assertEquals(sire, saved.getSire());
        assertEquals("124000300", saved.getCciaTag());
        assertEquals("X10", saved.getDangleTag());
        assertEquals("DNA1", saved.getDnaTag());
        assertEquals("T1", saved.getTatoo());
        assertEquals("O1", saved.getOtherTag());
        assertEquals("Heifer", saved.getGender());
        assertEquals(herd, saved.getHerd());
        assertEquals(home, saved.getLocation());
        assertEquals(cows, saved.getGroup());
        assertEquals(day(2018, Calendar.APRIL, 2), saved.getBirthDate());
        assertEquals(0, new BigDecimal(35).compareTo(saved.getBirthWeight()));
        assertEquals(Short.valueOf((short) 2), saved.getCalvingEase());
        assertEquals("Red", saved.getColour());
        assertEquals("quiet", saved.getOther1());
        // The stored animal never had a status set; after the edit is saved it reads Current.
        assertEquals("Current", saved.getStatus());
        assertEquals(1, saved.getSubgroups().size());
        assertEquals(1, db.getCachedDao(Event.class).countOf());
        // An edit finishes the activity instead of opening a next entry.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }

    @Test
    public void editRemovesAnUntickedSubgroupAndCancelledSearchKeepsTheDam() {
        Animal dam = parent("D1", "Cow");
        // parent() saves only a dangle tag and gender, so the rest is set and written with update.
        Animal animal = parent("A1", "Heifer");
        animal.setCciaTag("124000301");
        animal.setDanglePrefix("A");
        animal.setDangleNumber("1");
        animal.setHerd(herd);
        animal.setLocation(home);
        animal.setGroup(cows);
        animal.setDam(dam);
        db.getCachedDao(Animal.class).update(animal);
        db.getCachedDao(AnimalSubgroup.class).create(new AnimalSubgroup(animal, twins));

        AnimalEntryActivity a = start(new Intent().putExtra("animal_id", animal.getId()));
        // The dam has no CCIA tag, so its button shows its dangle tag followed by null.
        assertEquals("D1 null", damButton(a).getText().toString());
        damButton(a).performClick();
        idle();
        // The search dialog is a fragment found by its tag; pressing its negative button closes it
        // without a choice.
        AnimalSearchDialog search = (AnimalSearchDialog) a.getSupportFragmentManager().findFragmentByTag("findAnimal");
        ((AlertDialog) search.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        a.findViewById(R.id.subgroupsField).performClick();
        idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Twins is already ticked from the stored link, so clicking item 0 unticks it and the
        // button text becomes empty.
        shadowOf(picker).clickOnItem(0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", ((Button) a.findViewById(R.id.subgroupsField)).getText().toString());
        save(a);
        assertTrue(a.isFinishing());

        Animal saved = db.getCachedDao(Animal.class).queryForId(animal.getId());
        // The cancelled search left the dam in place, while the save removed the only subgroup
        // row.
        assertEquals(dam, saved.getDam());
        assertEquals(0, db.getCachedDao(AnimalSubgroup.class).countOf());
    }

    @Test
    public void herdLocationAndSubgroupAddedOnTheFlyAreSelected() {
        AnimalEntryActivity a = start(new Intent().putExtra("mode", 1));
        // Each added entry comes back as an activity result and is selected in its field, so herd,
        // location and subgroup need no further picking.
        addDropDown(a, "Herd", "South");
        addDropDown(a, "Location", "Far Pasture");
        addDropDown(a, "Subgroup", "Sick");
        assertEquals("South", ((Spinner) a.findViewById(R.id.herdField)).getSelectedItem().toString());
        assertEquals("Far Pasture", ((Spinner) a.findViewById(R.id.locationField)).getSelectedItem().toString());
        assertEquals("Sick", ((Button) a.findViewById(R.id.subgroupsField)).getText().toString());
        dangleNumber(a).setText("40");
        select(a, R.id.genderField, "Cow");
        select(a, R.id.groupField, "Cows");
        save(a);
        // The only animal in the database, since setUp creates none.
        Animal saved = db.getCachedDao(Animal.class).queryForAll().get(0);
        assertEquals("South", db.getCachedDao(Management.class).queryForSameId(saved.getHerd()).getName());
        assertEquals("Far Pasture", db.getCachedDao(Location.class).queryForSameId(saved.getLocation()).getName());
        AnimalSubgroup subgroup = saved.getSubgroups().iterator().next();
        assertEquals("Sick", db.getCachedDao(Management.class).queryForSameId(subgroup.getSubgroup()).getName());
    }

    @Test
    public void subgroupTicksShowAfterBackAndThePickerStaysOpenThroughARotation() {
        // The controller is kept so the activity can be recreated later.
        ActivityController<AnimalEntryActivity> c = Robolectric.buildActivity(AnimalEntryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AnimalEntryActivity.class).putExtra("mode", 1)).setup();
        idle();
        c.get().findViewById(R.id.subgroupsField).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Cancelling the picker still applies the tick, so the button shows Twins.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals("Twins", ((Button) c.get().findViewById(R.id.subgroupsField)).getText().toString());
        c.get().findViewById(R.id.subgroupsField).performClick();
        idle();
        // Recreating with the picker open must restore it, so the latest dialog is showing again.
        c.recreate();
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    // --- helpers ---

    private Management management(String name, String type) {
        Management m = new Management(name, type);
        db.getCachedDao(Management.class).create(m);
        return m;
    }

    /**
     * Saves only a dangle tag and gender, with no CCIA tag, herd or location.
     */
    private Animal parent(String dangle, String gender) {
        Animal a = new Animal();
        a.setDangleTag(dangle);
        a.setGender(gender);
        db.getCachedDao(Animal.class).create(a);
        return a;
    }

    private Animal animal(String ccia) {
        // get(0) throws if no animal with this CCIA tag was saved, which fails the test.
        return db.getCachedDao(Animal.class).queryForEq("cciaTag", ccia).get(0);
    }

    private List<Event> events(Animal animal, String type) {
        try {
            // Filters on the animal_id and type columns; the checked SQLException is rethrown
            // unchecked so callers need no throws clause.
            return db.getCachedDao(Event.class).queryBuilder().where().eq("animal_id", animal.getId()).and().eq("type", type).query();
        } catch (java.sql.SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private static Date day(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the hour, minute, second and millisecond, so the result is midnight local
        // time on that day.
        c.clear();
        c.set(year, month, day);
        return c.getTime();
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as showing a dialog or work posted by a
        // click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AnimalEntryActivity start(Intent intent) {
        // Makes the intent explicit, so callers can pass a bare Intent that holds only extras.
        intent.setClass(RuntimeEnvironment.getApplication(), AnimalEntryActivity.class);
        AnimalEntryActivity a = Robolectric.buildActivity(AnimalEntryActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static void save(AnimalEntryActivity a) {
        // Calls the activity's menu handler directly with a fake item instead of opening the menu.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Picks the first adapter item whose string form equals the label; if none matches, the test
     * fails and names the missing label.
     */
    private static void select(Activity a, int id, String label) {
        Spinner spinner = (Spinner) a.findViewById(id);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (String.valueOf(spinner.getAdapter().getItem(i)).equals(label)) {
                spinner.setSelection(i);
                return;
            }
        }
        fail("no " + label);
    }

    private static void fillCommon(Activity a, String gender) {
        select(a, R.id.genderField, gender);
        // North and Home are the herd and location seeded in setUp.
        select(a, R.id.herdField, "North");
        select(a, R.id.locationField, "Home");
    }

    /** The dangle tag field is the first identification field; its number is its third child. */
    private static EditText dangleNumber(Activity a) {
        // Depends on the layout's child order; if that order changes, every test that types a
        // dangle number breaks.
        ViewGroup field = (ViewGroup) ((ViewGroup) a.findViewById(R.id.insertionPoint)).getChildAt(0);
        return (EditText) ((ViewGroup) field.getChildAt(0)).getChildAt(2);
    }

    /**
     * Scans the identification rows for the one labelled Dam and returns the button next to the
     * label, or fails if there is none.
     */
    private static Button damButton(Activity a) {
        ViewGroup fields = (ViewGroup) a.findViewById(R.id.insertionPoint);
        for (int i = 0; i < fields.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) ((ViewGroup) fields.getChildAt(i)).getChildAt(0);
            if (((TextView) row.getChildAt(0)).getText().toString().equals("Dam")) return (Button) row.getChildAt(1);
        }
        throw new AssertionError("no dam field");
    }

    /** Adds an id field of the given kind through "+ Add identification" and links a parent found by dangle tag. */
    private static void link(AnimalEntryActivity a, int idTypeIndex, String dangle) {
        a.findViewById(R.id.addIdentificationButton).performClick();
        idle();
        // idTypeIndex picks the id kind by its position in the add-identification dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(idTypeIndex);
        idle();
        ViewGroup fields = (ViewGroup) a.findViewById(R.id.insertionPoint);
        // The new field is appended last in the container.
        View field = fields.getChildAt(fields.getChildCount() - 1);
        ((ViewGroup) ((ViewGroup) field).getChildAt(0)).getChildAt(1).performClick();
        idle();
        AnimalSearchDialog search = (AnimalSearchDialog) a.getSupportFragmentManager().findFragmentByTag("findAnimal");
        ((SearchView) search.getDialog().findViewById(R.id.searchField)).setQuery(dangle, false);
        ListView results = (ListView) search.getDialog().findViewById(R.id.listView);
        // The dangle tag must match exactly one animal.
        assertEquals(1, results.getAdapter().getCount());
        shadowOf(results).performItemClick(0);
        idle();
        // The linked parent has no CCIA tag, so its button shows the dangle tag followed by null.
        assertEquals(dangle + " null", ((TextView) ((ViewGroup) ((ViewGroup) field).getChildAt(0)).getChildAt(1)).getText().toString());
    }

    /** Adds a drop-down entry through the menu and DropDownEditActivity, and hands its result back. */
    private static void addDropDown(AnimalEntryActivity a, String type, String name) {
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_drop_down_item));
        // The request is kept so the result can be handed back for this exact request.
        Intent request = shadowOf(a).getNextStartedActivity();
        DropDownEditActivity edit = Robolectric.buildActivity(DropDownEditActivity.class, request).setup().get();
        select(edit, R.id.typeField, type);
        type(edit, R.id.nameField, name);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // Delivers the edit screen's result code and intent to the entry activity, as if that
        // screen had finished.
        shadowOf(a).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
    }
}
