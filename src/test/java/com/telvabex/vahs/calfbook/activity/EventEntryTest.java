/*
 * Robolectric tests that enter single-animal events the way a user does, through the Events
 * screen's menu and drawer list and through EventEntryActivity, and then check what was stored.
 * seed builds the herds, groups, locations, a death diagnosis, products, two protocols and two
 * animals before each test; release closes and clears the shared helper afterwards. The helpers
 * near the end stand for user steps: newEvent taps a menu row, pickAnimal searches in the animal
 * dialog, text and choose fill fields, and save or saveAndClose press Save and answer the "record
 * another" dialog. After almost every step idle drains the main looper, because dialogs, fragment
 * changes and spinner callbacks are posted to it. The stored Event, EventProduct, History, Note
 * and Photo rows, and animal statuses, are then read back through the DAOs.
 */
package com.telvabex.vahs.calfbook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.EventHelper;
import com.telvabex.vahs.calfbook.PhotoHelper;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Diagnosis;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.EventProduct;
import com.telvabex.vahs.calfbook.db.History;
import com.telvabex.vahs.calfbook.db.Location;
import com.telvabex.vahs.calfbook.db.Management;
import com.telvabex.vahs.calfbook.db.Note;
import com.telvabex.vahs.calfbook.db.Photo;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Single-animal event entry as a user does it: from the Events screen (EventEntryListActivity),
 * and from EventEntryActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class EventEntryTest {

    /**
     * The shared helper for the current test, set in seed.
     */
    private CalfBookSQLiteHelper db;
    /**
     * One herd, two groups and one subgroup. Weaning moves an animal from group into weaned.
     */
    private Management herd, group, weaned, subgroup;
    /**
     * barn and pasture have the type "location", and mart has the type "destination", so mart can
     * be picked in sale entries.
     */
    private Location barn, pasture, mart;
    /**
     * The only diagnosis. Death entries pick it as their reason.
     */
    private Diagnosis pneumonia;
    /**
     * Both animals start in herd Home, group Cows and location Barn, through animal().
     */
    private Animal bull, heifer;

    @Before
    public void seed() {
        db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), CalfBookSQLiteHelper.class);
        herd = create(new Management("Home", "herd"));
        group = create(new Management("Cows", "group"));
        weaned = create(new Management("Weaned", "group"));
        subgroup = create(new Management("Keepers", "subgroup"));
        barn = location("Barn", "location");
        pasture = location("Pasture", "location");
        mart = location("Mart", "destination");
        pneumonia = create(new Diagnosis("Pneumonia"));
        // The type is set after create, so it is saved with a separate update.
        pneumonia.setType("death");
        db.getCachedDao(Diagnosis.class).update(pneumonia);
        // weight-based product (1.5 ml per 100 lb) and a fixed dose
        Product draxxin = product("Draxxin", 100, "1.5");
        Product metacam = product("Metacam", 0, "5");
        // BRD has two products, so choosing it adds two product rows to a treatment entry.
        protocol("BRD", "treat", draxxin, metacam);
        protocol("Spring shots", "vacc", product("Vista", 0, "2"));
        // No status is set here; the status checks in this file expect a new animal to read back
        // as "Current".
        bull = animal("B1", "111111111", "Bull");
        heifer = animal("H2", "222222222", "Heifer");
    }

    @After
    public void release() {
        // getHelper hands back the same shared instance that seed got, so this closes it.
        OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), CalfBookSQLiteHelper.class).close();
        OpenHelperManager.setHelper(null);
    }

    /**
     * Treatment: the dose follows the weight, a date is picked and a cancel is handled, a note is
     * added, and after the save "record another" carries the entry over.
     */
    @Test
    public void treatmentFromProtocolFollowsWeightAndRecordsAnother() {
        EventEntryListActivity a = events();
        // Menu row 0 opens a treatment entry. Rows 1 to 5 open vaccination, weaning, preg test,
        // death and sale, as the saved types in these tests show.
        newEvent(a, 0);
        pickAnimal(a, "B1");
        text(a, R.id.weightField, "250");
        // Choosing the protocol adds one product view per protocol product under insertionPoint.
        choose(a, R.id.protocolField, "BRD");
        ViewGroup products = (ViewGroup) find(a, R.id.insertionPoint);
        assertEquals(2, products.getChildCount());
        // 250 lb at 1.5 per 100 lb gives 3.75, shown rounded
        assertEquals("4", ((TextView) products.getChildAt(0).findViewById(R.id.drugAmount)).getText().toString());
        // Changing the weight recomputes the dose: 400 lb × 1.5 / 100 = 6.
        text(a, R.id.weightField, "400");
        assertEquals("6", ((TextView) products.getChildAt(0).findViewById(R.id.drugAmount)).getText().toString());
        find(a, R.id.dateField).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 2 is March, and the date is saved as 2024-03-03.
        picker.updateDate(2024, 2, 3);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        String date = ((TextView) find(a, R.id.dateField)).getText().toString();
        // a cancel keeps the date; older platforms report it through onDateSet too
        find(a, R.id.dateField).performClick();
        idle();
        // The date picker fragment tagged "eventDatePicker" is the listener that takes the picked
        // date.
        DatePickerDialog.OnDateSetListener again = (DatePickerDialog.OnDateSetListener)
                a.getSupportFragmentManager().findFragmentByTag("eventDatePicker");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // This call comes after the cancel and repeats the date already picked, so the field must
        // still show it.
        again.onDateSet(null, 2024, 2, 3);
        assertEquals(date, ((TextView) find(a, R.id.dateField)).getText().toString());
        addNote(a, "Alert", "watch her cough");

        // A successful save from the list screen shows the "record another" dialog that is
        // answered below.
        save(a);
        Event event = db.getCachedDao(Event.class).queryForAll().get(0);
        assertEquals("treat", event.getType());
        assertEquals("BRD", event.getProtocolName());
        // The weight saved is the last one typed, 400 and not 250.
        assertEquals(Integer.valueOf(400), event.getWeight());
        assertEquals("2024-03-03", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(event.getDate()));
        assertEquals(bull.getId(), event.getAnimal().getId());
        List<EventProduct> eps = db.getCachedDao(EventProduct.class).queryForAll();
        // One EventProduct row for each of BRD's two products.
        assertEquals(2, eps.size());
        Note note = db.getCachedDao(Note.class).queryForAll().get(0);
        assertEquals("watch her cough", note.getMessage());
        // The note is linked to the saved event.
        assertEquals(event.getId(), note.getEvent().getId());

        // "record another" opens a new treatment with date, protocol and products carried over
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Treatment Entry", a.getTitle().toString());
        assertEquals(date, ((TextView) find(a, R.id.dateField)).getText().toString());
        assertEquals("BRD", CalfBookHelper.getSpinnerValue((Spinner) find(a, R.id.protocolField)).toString());
        assertEquals(2, ((ViewGroup) find(a, R.id.insertionPoint)).getChildCount());
        assertEquals(View.VISIBLE, find(a, R.id.emptyView).getVisibility());
    }


    @Test
    public void vaccinationMovesAndAddsSubgroupWithCullNoteAndWeaningChangesGroup() {
        EventEntryListActivity a = events();
        newEvent(a, 1);
        pickAnimal(a, "H2");
        text(a, R.id.weightField, "500");
        choose(a, R.id.protocolField, "Spring shots");
        choose(a, R.id.locationField, "Pasture");
        // subgroupAdd1Field adds the animal to a subgroup without removing any it already has.
        choose(a, R.id.subgroupAdd1Field, "Keepers");
        addNote(a, "Cull", "thin");
        // The cull reason is picked after the Cull note is added, and it is stored ahead of the
        // note text, joined by a newline ("Udder\nthin").
        choose(a, R.id.cullField, "Udder");
        // Declines "record another", so the next newEvent starts from the list screen.
        saveAndClose(a);
        Event vacc = eventOfType("vacc");
        Animal h = reload(heifer);
        assertEquals(pasture.getId(), h.getLocation().getId());
        assertEquals(subgroup.getId(), h.getSubgroups().iterator().next().getSubgroup().getId());
        // both History rows belong to the saved event
        assertEquals(2, historyOf(vacc).size());
        // the Cull note is flagged, as the inventory's flagged list selects it
        assertEquals(1, db.getCachedDao(Note.class).queryRawValue(
                "SELECT COUNT(*) FROM note n INNER JOIN animal a ON n.animal_id=a._id"
                        + " WHERE a.deleted=0 AND n.deleted=0 AND n.autoNotify=1 AND n.message=? AND n.event_id=?",
                "Udder\nthin", vacc.getId().toString()));

        // Row 2 is weaning; choosing groupField moves the bull into Weaned.
        newEvent(a, 2);
        pickAnimal(a, "B1");
        text(a, R.id.weightField, "300");
        choose(a, R.id.groupField, "Weaned");
        addNote(a, "Note", "weaned well");
        saveAndClose(a);
        Event wean = eventOfType("wean");
        // A weaning saved with no protocol stores "No Vaccination" as its protocol name.
        assertEquals("No Vaccination", wean.getProtocolName());
        assertEquals(weaned.getId(), reload(bull).getGroup().getId());
        assertEquals("group", historyOf(wean).get(0).getField());
        assertEquals(1, db.getCachedDao(Note.class).queryForEq("event_id", wean.getId()).size());
    }

    @Test
    public void pregTestDeathAndSale() {
        EventEntryListActivity a = events();
        newEvent(a, 3);
        pickAnimal(a, "H2");
        text(a, R.id.weightField, "520");
        choose(a, R.id.protocolField, "Spring shots");
        // A stage of 4.5 passes the "< 10 months" rule checked in the validation test.
        text(a, R.id.stageField, "4.5");
        addNote(a, "Note", "bred early");
        saveAndClose(a);
        Event preg = eventOfType("preg");
        assertTrue(preg.getPregStatus());
        assertEquals(new BigDecimal("4.5"), preg.getPregStage());

        newEvent(a, 4);
        pickAnimal(a, "B1");
        choose(a, R.id.diagnosisField, "Pneumonia");
        addNote(a, "Note", "found at dawn");
        saveAndClose(a);
        Event death = eventOfType("death");
        // A death stores the diagnosis name as its protocol name, sets the status to Dead and
        // writes one status History row.
        assertEquals("Pneumonia", death.getProtocolName());
        assertEquals("Dead", reload(bull).getStatus());
        History status = historyOf(death).get(0);
        assertEquals("status", status.getField());
        assertEquals("Dead", status.getNewValue());

        newEvent(a, 5);
        pickAnimal(a, "H2");
        choose(a, R.id.destinationField, "Mart");
        // The weight of 1100 and the price of 1.85 are saved as typed.
        text(a, R.id.weightField, "1100");
        text(a, R.id.priceField, "1.85");
        addNote(a, "Alert", "check papers");
        saveAndClose(a);
        Event sale = eventOfType("sale");
        assertEquals(mart.getId(), sale.getDestination().getId());
        assertEquals(Integer.valueOf(1100), sale.getWeight());
        assertEquals(new BigDecimal("1.85"), sale.getPrice());
        // A sale sets the status to Sold and writes one History row.
        assertEquals("Sold", reload(heifer).getStatus());
        assertEquals(1, historyOf(sale).size());
        for (Event e : new Event[]{preg, death, sale}) {
            assertEquals(1, db.getCachedDao(Note.class).queryForEq("event_id", e.getId()).size());
        }

        // a sale edited from the drawer adds no second status row
        EventListFragment list = (EventListFragment) a.getSupportFragmentManager().findFragmentById(R.id.event_list);
        open(list, sale);
        text(a, R.id.priceField, "1.90");
        saveAndClose(a);
        assertEquals(new BigDecimal("1.90"), eventOfType("sale").getPrice());
        // Still one History row, so saving the edit did not record the status change again.
        assertEquals(1, historyOf(sale).size());
        // "record another" after editing a weaning opens a weaning
        Event wean = event("wean", bull, 0);
        // The type filter is set to All so the weaning is in the list before open looks for it.
        choose(a, R.id.typeField, "All");
        open(list, wean);
        save(a);
        // Choosing "record another" after editing the weaning must open a weaning entry.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Weaning Entry", a.getTitle().toString());
    }

    @Test
    public void requiredFieldsAndBadValuesShowMessagesAndSaveNothing() {
        EventEntryListActivity a = events();
        newEvent(a, 0);
        // An empty treatment entry fails for the animal, the diagnosis and the weight at once.
        save(a);
        assertToast("Animal is required", "Diagnosis is required", "Weight is required");

        pickAnimal(a, "B1");
        text(a, R.id.weightField, "250");
        choose(a, R.id.protocolField, "BRD");
        // Five digits fails the nine-digit rule.
        text(a, R.id.cciaField, "12345");
        save(a);
        assertToast("CCIA tag must be 9 digits");
        // A nine-digit tag that the heifer already uses is refused, and the message names her
        // dangle tag.
        text(a, R.id.cciaField, "222222222");
        save(a);
        assertToast("CCIA tag already taken, dangle tag H2");

        // Going back leaves the entry so the menu can start another type.
        back(a);
        newEvent(a, 3);
        pickAnimal(a, "H2");
        // A stage of 10 is refused, because it must be below 10 months.
        text(a, R.id.stageField, "10");
        save(a);
        assertToast("Protocol is required", "Weight is required", "Stage must be < 10 months");

        back(a);
        newEvent(a, 5);
        // 1000.5 is not below 1000, so it is refused; 1.2345 has four decimals and is refused as
        // well.
        text(a, R.id.priceField, "1000.5");
        save(a);
        assertToast("Animal is required", "Destination is required", "Price must be less than 1000");
        text(a, R.id.priceField, "1.2345");
        save(a);
        assertToast("Price must have 3 or less decimal places");

        back(a);
        newEvent(a, 4);
        pickAnimal(a, "B1");
        // A death entry with no diagnosis asks for a reason.
        save(a);
        assertToast("Reason is required");

        assertEquals(0, db.getCachedDao(Event.class).countOf());
        assertEquals(0, db.getCachedDao(History.class).countOf());
        assertEquals("Current", reload(bull).getStatus());
    }


    @Test
    public void drawerListsFiltersSearchesOpensEditsAndDeletes() {
        // Two events dated today and one dated a day earlier. event() also sets the heifer to Sold
        // and the bull to Dead.
        Event treat = event("treat", heifer, 0);
        Event death = event("death", bull, 0);
        Event sale = event("sale", heifer, 1);
        ActivityController<EventEntryListActivity> c = Robolectric.buildActivity(EventEntryListActivity.class).setup();
        EventEntryListActivity a = c.get();
        EventListFragment list = (EventListFragment) a.getSupportFragmentManager().findFragmentById(R.id.event_list);
        // today's events first
        assertEquals(2, list.getListAdapter().getCount());
        choose(a, R.id.typeField, "Death");
        assertEquals(1, list.getListAdapter().getCount());
        choose(a, R.id.typeField, "All");
        // "Yesterday" keeps only the sale, dated one day back.
        choose(a, R.id.whenField, "Yesterday");
        assertEquals(1, list.getListAdapter().getCount());
        choose(a, R.id.whenField, "All");
        assertEquals(3, list.getListAdapter().getCount());
        // The options menu is built into a PopupMenu's Menu so the SearchView can be reached.
        Menu menu = new PopupMenu(a, null).getMenu();
        a.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // "H" must leave two events, the two belonging to heifer H2.
        search.setQuery("H", false);
        assertEquals(2, list.getListAdapter().getCount());

        // Opening the treatment fills the form, showing the weight of 250 from event().
        open(list, treat);
        assertEquals("Edit Treatment", a.getTitle().toString());
        assertEquals("250", ((EditText) find(a, R.id.weightField)).getText().toString());
        text(a, R.id.weightField, "300");
        saveAndClose(a);
        // Saving the edit updates the row in place, so the count stays at three.
        assertEquals(3, db.getCachedDao(Event.class).countOf());
        assertEquals(Integer.valueOf(300), db.getCachedDao(Event.class).queryForId(treat.getId()).getWeight());
        // an event with no editor, picked while one is open, is left alone by the save
        Event calving = event("calving", bull, 0);
        choose(a, R.id.whenField, "All");
        open(list, treat);
        // The calving event is opened while the treatment entry is open; its type must survive the
        // save.
        open(list, calving);
        saveAndClose(a);
        assertEquals("calving", db.getCachedDao(Event.class).queryForId(calving.getId()).getType());

        choose(a, R.id.whenField, "All");
        open(list, sale);
        assertEquals("Edit Sale", a.getTitle().toString());
        // Deleting the sale removes the event and sets the heifer back to Current.
        confirm(a, R.id.action_delete_sale);
        assertEquals("Current", reload(heifer).getStatus());
        assertNull(db.getCachedDao(Event.class).queryForId(sale.getId()));

        open(list, death);
        assertEquals("Edit Death", a.getTitle().toString());
        // the confirmation comes back with a re-created screen
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_death));
        idle();
        // The screen is re-created between the menu tap and the answer, so the confirmation shown
        // after that must still do the delete.
        c.recreate();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Current", reload(bull).getStatus());
        assertNull(db.getCachedDao(Event.class).queryForId(death.getId()));
    }

    @Test
    public void deletedProductsAndOwnTagsAndDeletedSyncedAntibiotics() {
        Product gone = product("Gone", 0, "1");
        gone.setDeleted(true);
        gone.setAntibiotic(true);
        db.getCachedDao(Product.class).update(gone);
        protocol("Old", "treat", product("Kept", 0, "1"), gone);
        EventEntryListActivity a = events();
        newEvent(a, 0);
        pickAnimal(a, "B1");
        text(a, R.id.weightField, "250");
        choose(a, R.id.protocolField, "Old");
        // Only Kept is added, because Gone is marked deleted.
        assertEquals(1, ((ViewGroup) find(a, R.id.insertionPoint)).getChildCount());
        // the animal's own tag is no change
        text(a, R.id.cciaField, "111111111");
        saveAndClose(a);
        Event treat = eventOfType("treat");
        newEvent(a, 2);
        pickAnimal(a, "B1");
        text(a, R.id.weightField, "300");
        text(a, R.id.cciaField, "111111111");
        // Repeating the tag on a weaning must also save, and eventOfType then checks that exactly
        // one weaning exists.
        saveAndClose(a);
        eventOfType("wean");

        // a synced antibiotic treatment, once deleted, no longer warns
        EventProduct used = create(new EventProduct(treat, gone));
        used.setServerId(7L);
        db.getCachedDao(EventProduct.class).update(used);
        treat.setServerId(5L);
        db.getCachedDao(Event.class).update(treat);
        // The warning holds before the delete and is gone after it.
        assertTrue(EventHelper.checkAntibioticWarning(bull.getId(), db));
        EventHelper.deleteEvent(treat, db);
        assertFalse(EventHelper.checkAntibioticWarning(bull.getId(), db));
    }

    @Test
    public void eventEntryActivityFromTheTreatActionRecordsAndDeletes() {
        EventEntryListActivity a = events();
        newEvent(a, 1);
        pickAnimal(a, "B1");
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_treat));
        // The Treat action starts EventEntryActivity; its intent is read and then built by hand.
        Intent treat = shadowOf(a).getNextStartedActivity();
        ActivityController<EventEntryActivity> c = Robolectric.buildActivity(EventEntryActivity.class, treat).setup();
        text(c.get(), R.id.weightField, "250");
        // a re-created screen keeps what was typed
        EventEntryActivity e = c.recreate().get();
        assertEquals("Treatment Entry", e.getTitle().toString());
        choose(e, R.id.protocolField, "BRD");
        // The new CCIA tag is saved as the new value of the event's first History row.
        text(e, R.id.cciaField, "333333333");
        save(e);
        // Here a save closes the screen, with no "record another" dialog to answer.
        assertTrue(e.isFinishing());
        Event event = eventOfType("treat");
        assertEquals(bull.getId(), event.getAnimal().getId());
        assertEquals("333333333", historyOf(event).get(0).getNewValue());

        // Reuses the treatment intent with the heifer and sale mode in place of its extras.
        Intent saleIntent = new Intent(treat).putExtra(EventEntryActivity.ARG_ANIMAL_ID, heifer.getId())
                .putExtra(EventEntryActivity.ARG_MODE, EventEntryActivity.MODE_SALE);
        EventEntryActivity s = Robolectric.buildActivity(EventEntryActivity.class, saleIntent).setup().get();
        assertEquals("Sale Entry", s.getTitle().toString());
        // deleting the unsaved sale only closes the screen
        confirm(s, R.id.action_delete_sale);
        assertTrue(s.isFinishing());
        // Only the treatment exists, so closing the unsaved sale wrote nothing.
        assertEquals(1, db.getCachedDao(Event.class).countOf());

        s = Robolectric.buildActivity(EventEntryActivity.class, saleIntent).setup().get();
        choose(s, R.id.destinationField, "Mart");
        save(s);
        Event sale = eventOfType("sale");
        assertEquals("Sold", reload(heifer).getStatus());
        // ARG_EVENT_ID opens the saved sale for editing.
        Intent edit = new Intent(treat).putExtra(EventEntryActivity.ARG_EVENT_ID, sale.getId());
        c = Robolectric.buildActivity(EventEntryActivity.class, edit).setup();
        assertEquals("Edit Sale", c.get().getTitle().toString());
        c.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_sale));
        idle();
        c.recreate();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Current", reload(heifer).getStatus());
        // After the delete the heifer is Current again and only the treatment is left.
        assertEquals(1, db.getCachedDao(Event.class).countOf());
    }

    /**
     * A photo taken in an entry is filed under the id of the event that is saved, and still is
     * after the screen is re-created; a photo from an entry left unsaved does not go to the next
     * event saved.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the start command's
    public void photoIsFiledUnderTheSavedEventsId() throws Exception {
        EventEntryListActivity a = events();
        // A resolvable camera activity is registered so the capture intent has somewhere to go.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // the platform has MediaStore scan a file:// camera output of an app targeting below 30
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        newEvent(a, 4);
        pickAnimal(a, "B1");
        choose(a, R.id.diagnosisField, "Pneumonia");
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_picture));
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        // the camera writes its picture where it was told
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a real 640 × 480 JPEG to the path that the capture intent asked for.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        // Returns RESULT_OK with no data, as the photo is already in the output file.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        saveAndClose(a);
        Event death = eventOfType("death");
        // The photo is saved as EVENT_<id>.jpg in the upload directory, and one Photo row is
        // linked to the event.
        assertTrue(new File(PhotoHelper.getPhotoUploadDirectory(a), "EVENT_" + death.getId() + ".jpg").exists());
        assertEquals(1, db.getCachedDao(Photo.class).queryForEq("event_id", death.getId()).size());

        // a picture taken while editing, then the screen re-created, is still filed
        Event treat = event("treat", heifer, 0);
        Event other = event("treat", heifer, 0);
        ActivityController<EventEntryListActivity> c = Robolectric.buildActivity(EventEntryListActivity.class).setup();
        open((EventListFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.event_list), treat);
        c.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_picture));
        capture = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        // Writes to the output path from the first capture; later captures are expected to use the
        // same file.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        // Re-created between the capture and its result, so the pending photo must survive.
        c.recreate();
        shadowOf(c.get()).receiveResult(capture, Activity.RESULT_OK, null);
        saveAndClose(c.get());
        assertEquals(1, db.getCachedDao(Photo.class).queryForEq("event_id", treat.getId()).size());
        // one taken in an entry left unsaved is not filed under the next entry saved
        EventListFragment list = (EventListFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.event_list);
        open(list, treat);
        c.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_picture));
        capture = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        shadowOf(c.get()).receiveResult(capture, Activity.RESULT_OK, null);
        // Switching to the other event before saving must drop the photo taken for the treatment.
        open(list, other);
        saveAndClose(c.get());
        assertTrue(db.getCachedDao(Photo.class).queryForEq("event_id", other.getId()).isEmpty());
        // and so from EventEntryActivity
        ActivityController<EventEntryActivity> e = Robolectric.buildActivity(EventEntryActivity.class, new Intent(a, EventEntryActivity.class)
                .putExtra(EventEntryActivity.ARG_EVENT_ID, treat.getId())).setup();
        e.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_picture));
        capture = shadowOf(e.get()).getNextStartedActivityForResult().intent;
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        // Deletes the earlier file so the check below shows that this save wrote it.
        new File(PhotoHelper.getPhotoUploadDirectory(a), "EVENT_" + treat.getId() + ".jpg").delete();
        e.recreate();
        shadowOf(e.get()).receiveResult(capture, Activity.RESULT_OK, null);
        save(e.get());
        assertTrue(new File(PhotoHelper.getPhotoUploadDirectory(a), "EVENT_" + treat.getId() + ".jpg").exists());
    }

    /**
     * Bluetooth tag reads: a dead or sold animal is refused with a toast, an unknown tag offers to
     * add the animal, the tag of a known animal selects it, and with an animal selected an
     * unmatched tag goes into the CCIA field.
     */
    @Test
    public void bluetoothReadsSelectAnimalsAndFillTheCciaField() {
        bull.setStatus("Dead");
        db.getCachedDao(Animal.class).update(bull);
        heifer.setStatus("Sold");
        db.getCachedDao(Animal.class).update(heifer);
        EventEntryListActivity a = events();
        Menu menu = new PopupMenu(a, null).getMenu();
        a.onCreateOptionsMenu(menu);
        // The state value 2 and a device name are passed, and the menu icon must change to
        // bluetooth_connected.
        a.onBluetoothStateChanged(2, "reader");
        assertEquals(R.drawable.bluetooth_connected,
                shadowOf(menu.findItem(R.id.bluetooth_connect).getIcon()).getCreatedFromResId());
        newEvent(a, 0);
        a.onBluetoothRfidRead("111111111");
        assertEquals("Animal is dead", ShadowToast.getTextOfLatestToast());
        a.onBluetoothRfidRead("222222222");
        assertEquals("Animal has been sold", ShadowToast.getTextOfLatestToast());

        // an unknown tag offers to add the animal, which is selected when it comes back
        a.onBluetoothRfidRead("999999999");
        // Item 0 of the dialog starts AnimalEntryActivity for a result, with the read tag as its
        // "ccia_tag" extra.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AnimalEntryActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals("999999999", add.intent.getStringExtra("ccia_tag"));
        Animal calf = animal("C9", "999999999", "Heifer");
        // The returned "animalId" selects the new animal on the entry screen.
        shadowOf(a).receiveResult(add.intent, Activity.RESULT_OK, new Intent().putExtra("animalId", calf.getId()));
        assertEquals("C9", ((TextView) find(a, R.id.dangleTag)).getText().toString());

        // For modes 0 to 2, reading C9's tag in a fresh entry selects it and shows its herd. Then
        // a tag of no animal, 444444441 in mode 1, is expected in the CCIA field.
        for (int mode = 0; mode < 3; mode++) {
            if (mode > 0) {
                back(a);
                newEvent(a, mode);
                a.onBluetoothRfidRead("999999999");
                assertEquals("C9", ((TextView) find(a, R.id.dangleTag)).getText().toString());
                assertEquals("Herd Home", ((TextView) find(a, R.id.herdText)).getText().toString());
            }
            a.onBluetoothRfidRead("44444444" + mode);
            assertEquals("44444444" + mode, ((EditText) find(a, R.id.cciaField)).getText().toString());
        }
        EventEntryActivity e = Robolectric.buildActivity(EventEntryActivity.class, new Intent(a, EventEntryActivity.class)
                .putExtra(EventEntryActivity.ARG_MODE, EventEntryActivity.MODE_WEAN)).setup().get();
        e.onBluetoothRfidRead("999999999");
        // A weaning in EventEntryActivity selects C9 on its tag and shows its location, Barn, set
        // through animal().
        assertEquals("Location Barn", ((TextView) find(e, R.id.locationText)).getText().toString());
    }

    /** Stand-in for the device's media provider: its scan keeps the file's own uri. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Returns a bundle whose EXTRA_STREAM is the file uri of the path given in arg.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * onCreate returns true so the provider loads; the other operations do nothing and return
         * null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // ---- helpers: the user's steps ----

    private EventEntryListActivity events() {
        // A fresh Events screen, taken through create, start and resume.
        return Robolectric.buildActivity(EventEntryListActivity.class).setup().get();
    }

    private static void idle() {
        // Runs everything posted to the main looper, such as dialogs, fragment changes and spinner
        // callbacks, before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void newEvent(EventEntryListActivity a, int position) {
        // The menu fragment sits in content_frame. The position picks the event type, 0 to 5 as
        // listed in the treatment test.
        EventMenuFragment menu = (EventMenuFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        shadowOf(menu.getListView()).performItemClick(position);
        idle();
    }

    /** Taps the event's row in the drawer list (row 0 is the header). */
    private static void open(EventListFragment list, Event event) {
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            // The adapter item id is compared with the event id, and the click goes to i + 1 to
            // skip the header row.
            if (list.getListAdapter().getItemId(i) == event.getId()) {
                shadowOf(list.getListView()).performItemClick(i + 1);
                idle();
                return;
            }
        }
        // Fails when the current filters hide the event.
        throw new AssertionError("event not listed");
    }

    private static void back(FragmentActivity a) {
        // Goes back from an entry to the menu, so the next newEvent can start another type.
        a.onBackPressed();
        idle();
    }

    private static View find(FragmentActivity a, int id) {
        // The list screen puts its forms in content_frame; EventEntryActivity has none, so its
        // root content view is searched.
        View content = a.findViewById(R.id.content_frame);
        return (content != null ? content : a.findViewById(android.R.id.content)).findViewById(id);
    }

    private void pickAnimal(FragmentActivity a, String tag) {
        // Opens the AnimalSearchDialog tagged "findAnimal", types the tag and taps the first
        // result. The tag must therefore put its animal first.
        find(a, R.id.animalSelector).performClick();
        idle();
        Dialog dialog = ((AnimalSearchDialog) a.getSupportFragmentManager().findFragmentByTag("findAnimal")).getDialog();
        ((SearchView) dialog.findViewById(R.id.searchField)).setQuery(tag, false);
        shadowOf((ListView) dialog.findViewById(R.id.listView)).performItemClick(0);
        idle();
    }

    private static void text(FragmentActivity a, int id, String value) {
        ((EditText) find(a, id)).setText(value);
    }

    private static void choose(FragmentActivity a, int id, String label) {
        Spinner spinner = (Spinner) find(a, id);
        // Matches on each item's toString, and runs idle after the selection so listeners react
        // before the next step.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(label)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        // Fails when no item has this label, for example a product filtered out.
        throw new AssertionError("no " + label);
    }

    private static void addNote(FragmentActivity a, String type, String message) {
        // The note type is chosen before the message is typed, on the fields that the Add Note
        // button reveals.
        find(a, R.id.addNoteButton).performClick();
        choose(a, R.id.noteTypeField, type);
        text(a, R.id.noteMessageField, message);
    }

    private static void save(FragmentActivity a) {
        // Presses Save through the options-menu handler; the list screen then shows "record
        // another".
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        idle();
    }


    private static void saveAndClose(FragmentActivity a) {
        save(a);
        // The negative button declines "record another" and closes the entry.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private static void confirm(FragmentActivity a, int action) {
        a.onOptionsItemSelected(new RoboMenuItem(action));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void assertToast(String... messages) {
        String toast = ShadowToast.getTextOfLatestToast();
        for (String m : messages) {
            // Each message must appear in the latest toast, and a failure prints the full toast
            // text.
            assertTrue(toast, toast.contains(m));
        }
    }

    private Event eventOfType(String type) {
        List<Event> list = db.getCachedDao(Event.class).queryForEq("type", type);
        // Fails unless exactly one event of this type exists.
        assertEquals(1, list.size());
        return list.get(0);
    }

    private List<History> historyOf(Event event) {
        return db.getCachedDao(History.class).queryForEq("event_id", event.getId());
    }

    private Animal reload(Animal animal) {
        // Loads the animal together with its related rows, so calls such as getLocation().getId()
        // and getSubgroups() work.
        return EventHelper.loadAnimalWithFKs(animal.getId(), db);
    }

    // ---- seed data ----

    private <T> T create(T row) {
        // Inserts through the cached DAO for the row's class; the row then carries its generated
        // id.
        db.getCachedDao((Class<T>) row.getClass()).create(row);
        return row;
    }

    /**
     * Seeds an event dated daysAgo whole days back: 1 gives 86 400 000 ms, which is 24 hours
     * before now.
     */
    private Event event(String type, Animal an, int daysAgo) {
        Event e = new Event();
        e.setType(type);
        e.setAnimal(an);
        e.setProtocolName(type.equals("treat") ? "BRD" : "x");
        e.setWeight(250);
        e.setDiagnosis(pneumonia);
        e.setDestination(mart);
        e.setDate(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        // The animal's status is set as a death or sale would set it, so delete tests can check
        // that it goes back to Current.
        an.setStatus(type.equals("death") ? "Dead" : type.equals("sale") ? "Sold" : an.getStatus());
        db.getCachedDao(Animal.class).update(an);
        return create(e);
    }

    private Location location(String name, String type) {
        Location l = new Location(name);
        l.setType(type);
        return create(l);
    }

    /**
     * baseWeight is the weight that unitsBase is given for; 100 and 1.5 give 1.5 ml per 100 lb,
     * and the seed marks Metacam's 0 as a fixed dose. Every product gets the price 2.50.
     */
    private Product product(String name, int baseWeight, String unitsBase) {
        Product p = new Product(name);
        p.setUnits("ml");
        p.setSite("neck");
        p.setBaseWeight(baseWeight);
        p.setUnitsBase(new BigDecimal(unitsBase));
        p.setPrice(new BigDecimal("2.50"));
        return create(p);
    }

    private void protocol(String name, String type, Product... products) {
        Protocol p = new Protocol(name);
        p.setType(type);
        create(p);
        for (Product product : products) {
            // One ProtocolProduct link row per product, in the order given.
            db.getRuntimeExceptionDao(ProtocolProduct.class).create(new ProtocolProduct(p, product));
        }
    }

    /**
     * Every seeded animal is in herd Home, group Cows and location Barn; the Bluetooth test checks
     * the herd and location texts against these.
     */
    private Animal animal(String dangle, String ccia, String gender) {
        Animal an = new Animal();
        an.setDangleTag(dangle);
        an.setCciaTag(ccia);
        an.setGender(gender);
        an.setHerd(herd);
        an.setGroup(group);
        an.setLocation(barn);
        return create(an);
    }
}
