/*
 * Robolectric tests for the drop-down entries (herds, locations, subgroups and destinations): they
 * are added, renamed and deleted on DropDownEditActivity, and listed on
 * DropDownManagementActivity. save fills the edit screen, presses Save through the options menu
 * and destroys the screen; listed renders every row of the management list into strings, putting a
 * bracketed section name before each row that shows its separator. Entries are then checked
 * through the ORMLite DAOs, as are the toast messages and finishing state when a save or delete is
 * refused. setUp and tearDown get and clear the shared helper around each test.
 */
package com.telvabex.vahs.calfbook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Config;
import com.telvabex.vahs.calfbook.db.Location;
import com.telvabex.vahs.calfbook.db.Management;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DropDownTest {
    /**
     * The shared helper for this test; tearDown closes it and clears it from OpenHelperManager.
     */
    private CalfBookSQLiteHelper helper;

    @Before
    public void setUp() {
        helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), CalfBookSQLiteHelper.class);
    }

    @After
    public void tearDown() {
        // Screens left open keep the shared helper: drop it so the next test opens a fresh database
        helper.close();
        OpenHelperManager.setHelper(null);
    }

    /** Fills the edit screen started with the given extras and presses Save. */
    private Activity save(Intent intent, String name, String premiseId) {
        // setup() takes the screen through create, start and resume, so it has already loaded any
        // entry named in the extras before fields are typed in.
        ActivityController<DropDownEditActivity> controller = Robolectric.buildActivity(DropDownEditActivity.class, intent).setup();
        DropDownEditActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.nameField)).setText(name);
        // With a null premiseId the field keeps whatever the screen loaded, which the rename case
        // depends on.
        if (premiseId != null) {
            ((EditText) activity.findViewById(R.id.premiseField)).setText(premiseId);
        }
        // Presses Save through the options-menu handler with a menu item carrying the save id.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // Destroyed after the save so the screen does not stay open holding the shared helper.
        controller.destroy();
        // Returned so callers can check whether a refused save left the screen open.
        return activity;
    }

    private Intent edit(String type) {
        // The "type" extra chooses the kind of entry; this file passes "Herd", "Location",
        // "Subgroup" and "Destination".
        return new Intent(RuntimeEnvironment.getApplication(), DropDownEditActivity.class).putExtra("type", type);
    }

    /**
     * Each row is rendered with getView. A visible separator adds "[name]" before the row's own
     * text, so one section flattens to "[herd]", "+ add new herd", "North Herd".
     */
    private List<String> listed() {
        ActivityController<DropDownManagementActivity> controller = Robolectric.buildActivity(DropDownManagementActivity.class).setup();
        ListView list = controller.get().getListView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            TextView separator = row.findViewById(R.id.separator);
            if (separator.getVisibility() == android.view.View.VISIBLE) {
                rows.add("[" + separator.getText() + "]");
            }
            rows.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        controller.destroy();
        return rows;
    }

    @Test
    public void entriesAreAddedListedRenamedAndDeleted() {
        save(edit("Herd"), "North Herd", null);
        save(edit("Location"), "Home Quarter", "ABC1234");
        save(edit("Subgroup"), "Heifers", null);
        save(edit("Destination"), "Auction Mart", null);
        // Each type is listed as its separator, an add-new row and then its entries, in the order
        // herd, location, subgroup, destination.
        assertEquals("[[herd], + add new herd, North Herd, [location], + add new location, Home Quarter, "
                + "[subgroup], + add new subgroup, Heifers, [destination], + add new destination, Auction Mart]", listed().toString());

        // The location saved from the "Location" screen is stored with the lowercase type
        // "location", together with the premise id that was typed.
        Location location = helper.getCachedDao(Location.class).queryForEq("name", "Home Quarter").get(0);
        assertEquals("location", location.getType());
        assertEquals("ABC1234", location.getPremiseId());

        // Renaming a location keeps its premise id
        Intent intent = edit("Location").putExtra("location_id", location.getId()).putExtra("name", "Home Quarter");
        // Opening the rename screen must fill the premise field from the stored location.
        ActivityController<DropDownEditActivity> controller = Robolectric.buildActivity(DropDownEditActivity.class, intent).setup();
        assertEquals("ABC1234", ((EditText) controller.get().findViewById(R.id.premiseField)).getText().toString());
        controller.destroy();
        // The save passes a null premise, so the pre-filled value is kept and only the name
        // changes.
        save(intent, "West Quarter", null);
        location = helper.getCachedDao(Location.class).queryForId(location.getId());
        assertEquals("West Quarter", location.getName());
        assertEquals("ABC1234", location.getPremiseId());

        // Deleting the subgroup
        Management subgroup = helper.getCachedDao(Management.class).queryForEq("name", "Heifers").get(0);
        // Herd and subgroup entries are opened for editing with the "group_id" extra, while
        // locations use "location_id".
        DropDownEditActivity activity = Robolectric.buildActivity(DropDownEditActivity.class,
                edit("Subgroup").putExtra("group_id", subgroup.getId())).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        assertTrue(activity.isFinishing());
        // Deleting only marks the row as deleted, so queryForId still finds it.
        assertTrue(helper.getCachedDao(Management.class).queryForId(subgroup.getId()).isDeleted());
        assertFalse(listed().contains("Heifers"));
    }

    @Test
    public void deletingAnEntryInUseIsRefused() {
        // Linking one animal to this herd puts it in use, so the delete below must be refused with
        // a count of 1.
        Management herd = new Management("South Herd", "herd");
        helper.getCachedDao(Management.class).create(herd);
        Animal animal = new Animal();
        animal.setHerd(herd);
        helper.getCachedDao(Animal.class).create(animal);

        DropDownEditActivity activity = Robolectric.buildActivity(DropDownEditActivity.class,
                edit("Herd").putExtra("group_id", herd.getId())).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        assertEquals("Unable to delete, in use by 1 animals", ShadowToast.getTextOfLatestToast());
        // After a refused delete the screen stays open and the row stays unflagged.
        assertFalse(activity.isFinishing());
        assertFalse(helper.getCachedDao(Management.class).queryForId(herd.getId()).isDeleted());
    }

    @Test
    public void blankNameIsRefused() {
        // A name made only of spaces is treated as blank.
        Activity activity = save(edit("Herd"), "   ", null);
        assertEquals("Please fix the following errors:\n\n   Name is required", ShadowToast.getTextOfLatestToast());
        // Zero rows shows that the refused save wrote nothing.
        assertEquals(0, helper.getCachedDao(Management.class).countOf());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lockedConfigClosesTheEditScreen() {
        // Row 1 is read and must already exist in the fresh database, since nothing in this test
        // creates it.
        RuntimeExceptionDao<Config, Long> configDao = helper.getCachedDao(Config.class);
        Config config = configDao.queryForId(1L);
        config.setLocked(true);
        configDao.update(config);
        DropDownEditActivity activity = Robolectric.buildActivity(DropDownEditActivity.class, edit("Herd")).setup().get();
        // When the config is locked, the edit screen finishes as soon as it is set up.
        assertTrue(activity.isFinishing());
    }
}
