/*
 * Tests AnimalHistoryActivity: the info tab's texts and calf list, opening a calf's history, the
 * edit menu item, and the notes tab with its delete confirmation. setUp only opens the database,
 * so each test saves its own animals, management rows and notes through the helpers at the bottom.
 * Screens are started by animal_id, and the main looper is idled after each click so that dialogs
 * show and list changes happen before the checks.
 */
package com.telvabex.vahs.calfbook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.AnimalSubgroup;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.Location;
import com.telvabex.vahs.calfbook.db.Management;
import com.telvabex.vahs.calfbook.db.Note;
import com.j256.ormlite.android.apptools.OpenHelperManager;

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

import java.util.Date;

/** AnimalHistoryActivity: the info tab with the calves, and the notes tab. */
@RunWith(RobolectricTestRunner.class)
public class AnimalHistoryTest {

    CalfBookSQLiteHelper db;

    @Before
    public void setUp() {
        db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), CalfBookSQLiteHelper.class);
    }

    @After
    public void tearDown() {
        db.close();
        // Clears the cached helper, so the next test's getHelper does not return this closed one.
        OpenHelperManager.setHelper(null);
    }

    @Test
    public void showsTheAnimalAndItsCalvesAndOpensACalf() {
        Management herd = management("North", "herd"), group = management("Cows", "group");
        Management twins = management("Twins", "subgroup"), sick = management("Sick", "subgroup");
        Location home = new Location("Home");
        home.setType("location");
        db.getCachedDao(Location.class).create(home);
        // The dam has a CCIA tag and the sire has none, which gives the two label forms checked
        // below.
        Animal dam = animal("D1", "124000001", null), sire = animal("S1", null, null);
        Animal cow = animal("C7", "124000400", dam);
        cow.setSire(sire);
        cow.setGender("Cow");
        cow.setBirthDate(new Date(1400000000000L));
        cow.setHerd(herd);
        cow.setLocation(home);
        cow.setGroup(group);
        db.getCachedDao(Animal.class).update(cow);
        db.getCachedDao(AnimalSubgroup.class).create(new AnimalSubgroup(cow, twins));
        db.getCachedDao(AnimalSubgroup.class).create(new AnimalSubgroup(cow, sick));
        // Both calves have the cow as their dam, so they fill its calf list; only the second gets
        // a death event.
        Animal calf = animal("K1", null, cow), deadCalf = animal("K2", null, cow);
        Event death = new Event();
        death.setType("death");
        death.setProtocolName("Stillborn");
        death.setAnimal(deadCalf);
        db.getCachedDao(Event.class).create(death);

        AnimalHistoryActivity a = start(cow);
        assertEquals("C7, 124000400", text(a, R.id.identificationText));
        assertEquals("D1, 124000001", text(a, R.id.damText));
        // A missing CCIA tag shows as "No CCIA" after the dangle tag.
        assertEquals("S1, No CCIA", text(a, R.id.sireText));
        // Only the formatted date and the comma after it are checked; the rest of the text is not.
        assertTrue(text(a, R.id.birthDateText).startsWith(CalfBookHelper.formatDate(cow.getBirthDate(), a) + ", "));
        assertEquals("Cow", text(a, R.id.genderText));
        assertEquals("North", text(a, R.id.herdText));
        assertEquals("Home", text(a, R.id.locationText));
        assertEquals("Cows", text(a, R.id.groupText));
        // The two subgroups are joined with ", " in the order they were linked.
        assertEquals("Twins, Sick", text(a, R.id.subgroupText));

        ListView calves = (ListView) a.findViewById(R.id.calfList);
        assertEquals(2, calves.getAdapter().getCount());
        Cursor row = (Cursor) calves.getAdapter().getItem(1);
        assertEquals("K2", row.getString(row.getColumnIndex("dangleTag")));
        // A dead calf's row has a deathReason column holding its death event's protocol name.
        assertEquals("Stillborn", row.getString(row.getColumnIndex("deathReason")));
        // Row 0 is K1, so its history opens next.
        shadowOf(calves).performItemClick(0);
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(AnimalHistoryActivity.class.getName(), opened.getComponent().getClassName());
        AnimalHistoryActivity calfHistory = Robolectric.buildActivity(AnimalHistoryActivity.class, opened).setup().get();
        idle();
        assertEquals("K1, No CCIA", text(calfHistory, R.id.identificationText));
        // K1 has no sire, so the sire label is hidden.
        assertEquals(View.GONE, calfHistory.findViewById(R.id.sireLabel).getVisibility());
        assertEquals(0, ((ListView) calfHistory.findViewById(R.id.calfList)).getAdapter().getCount());

        // Edit opens the entry screen on this animal.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(AnimalEntryActivity.class.getName(), edit.getComponent().getClassName());
        // The edit request carries the animal's id under animal_id.
        assertEquals(cow.getId().longValue(), edit.getLongExtra("animal_id", 0));
    }

    @Test
    public void notesTabListsNewestFirstAndDeletesAfterConfirmation() {
        Animal cow = animal("C7", null, null);
        // The timestamps only need their order: the larger one is the newer note.
        note(cow, "old", 1500000000000L);
        note(cow, "new", 1600000000000L);
        // A note on another animal, which must not show in this animal's list.
        note(animal("X1", null, null), "other animal", 1700000000000L);

        AnimalHistoryActivity a = start(cow);
        ListView notes = null;
        // Scans the attached fragments, since the notes fragment's tag is not used here.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof AnimalHistoryNotesFragment) notes = ((AnimalHistoryNotesFragment) f).getListView();
        }
        assertEquals(2, notes.getAdapter().getCount());
        // Column 2 of the notes cursor holds the message.
        assertEquals("new", ((Cursor) notes.getAdapter().getItem(0)).getString(2));
        assertEquals("old", ((Cursor) notes.getAdapter().getItem(1)).getString(2));

        // "No" keeps the note; "Yes" deletes it.
        shadowOf(notes).performItemClick(0);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, notes.getAdapter().getCount());
        shadowOf(notes).performItemClick(0);
        idle();
        assertEquals("Do you want to delete this note?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, notes.getAdapter().getCount());
        assertEquals("old", ((Cursor) notes.getAdapter().getItem(0)).getString(2));
        // The deleted note is still stored with its deleted flag set.
        Note deleted = db.getCachedDao(Note.class).queryForEq("message", "new").get(0);
        assertTrue(deleted.isDeleted());
        // note() saves every note with dirty false, so this flag was set by the delete.
        assertTrue(deleted.isDirty());
    }

    @Test
    public void noteDeleteConfirmationSurvivesARotation() {
        Animal cow = animal("C7", null, null);
        note(cow, "old", 1500000000000L);
        ActivityController<AnimalHistoryActivity> c = Robolectric.buildActivity(AnimalHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AnimalHistoryActivity.class).putExtra("animal_id", cow.getId())).setup();
        idle();
        shadowOf(notes(c.get())).performItemClick(0);
        idle();
        // The confirmation opened before the recreation must be restored afterwards, and its Yes
        // button must still delete the note.
        c.recreate();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, notes(c.get()).getAdapter().getCount());
        assertTrue(db.getCachedDao(Note.class).queryForAll().get(0).isDeleted());
    }

    private static ListView notes(AnimalHistoryActivity a) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so
        // position 1 is the notes tab.
        return ((AnimalHistoryNotesFragment) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1")).getListView();
    }

    private Management management(String name, String type) {
        Management m = new Management(name, type);
        db.getCachedDao(Management.class).create(m);
        return m;
    }

    private Animal animal(String dangle, String ccia, Animal dam) {
        Animal a = new Animal();
        a.setDangleTag(dangle);
        a.setCciaTag(ccia);
        a.setDam(dam);
        db.getCachedDao(Animal.class).create(a);
        return a;
    }

    private void note(Animal animal, String message, long time) {
        Note note = new Note();
        note.setAnimal(animal);
        note.setMessage(message);
        note.setType("Alert");
        note.setDate(new Date(time));
        // Starts the note as not dirty, so a later dirty flag can only come from the activity.
        note.setDirty(false);
        db.getCachedDao(Note.class).create(note);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AnimalHistoryActivity start(Animal animal) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnimalHistoryActivity.class).putExtra("animal_id", animal.getId());
        AnimalHistoryActivity a = Robolectric.buildActivity(AnimalHistoryActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
