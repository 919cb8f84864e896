package com.telvabex.vahs.calfbook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telvabex.vahs.calfbook.CalfBookHelper;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.List;

/**
 * Single-animal event entry as a user does it: from the Events screen (EventEntryListActivity),
 * and from EventEntryActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class EventEntryTest {

    private CalfBookSQLiteHelper db;
    private Management group, weaned, subgroup;
    private Location barn, pasture, mart;
    private Diagnosis pneumonia;
    private Animal bull, heifer;

    @Before
    public void seed() {
        db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), CalfBookSQLiteHelper.class);
        Management herd = create(new Management("Home", "herd"));
        group = create(new Management("Cows", "group"));
        weaned = create(new Management("Weaned", "group"));
        subgroup = create(new Management("Keepers", "subgroup"));
        barn = location("Barn", "location");
        pasture = location("Pasture", "location");
        mart = location("Mart", "destination");
        pneumonia = create(new Diagnosis("Pneumonia"));
        pneumonia.setType("death");
        db.getCachedDao(Diagnosis.class).update(pneumonia);
        // weight-based product (1.5 ml per 100 lb) and a fixed dose
        Product draxxin = product("Draxxin", 100, "1.5");
        Product metacam = product("Metacam", 0, "5");
        protocol("BRD", "treat", draxxin, metacam);
        protocol("Spring shots", "vacc", product("Vista", 0, "2"));
        bull = animal("B1", "111111111", "Bull", herd);
        heifer = animal("H2", "222222222", "Heifer", herd);
    }

    @After
    public void release() {
        OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), CalfBookSQLiteHelper.class).close();
        OpenHelperManager.setHelper(null);
    }

    @Test
    public void treatmentFromProtocolFollowsWeightAndRecordsAnother() {
        EventEntryListActivity a = events();
        newEvent(a, 0);
        pickAnimal(a, "B1");
        text(a, R.id.weightField, "250");
        choose(a, R.id.protocolField, "BRD");
        ViewGroup products = (ViewGroup) find(a, R.id.insertionPoint);
        assertEquals(2, products.getChildCount());
        // 250 lb at 1.5 per 100 lb gives 3.75, shown rounded
        assertEquals("4", ((TextView) products.getChildAt(0).findViewById(R.id.drugAmount)).getText().toString());
        text(a, R.id.weightField, "400");
        assertEquals("6", ((TextView) products.getChildAt(0).findViewById(R.id.drugAmount)).getText().toString());
        String date = ((TextView) find(a, R.id.dateField)).getText().toString();
        addNote(a, "Alert", "watch her cough");

        save(a);
        Event event = db.getCachedDao(Event.class).queryForAll().get(0);
        assertEquals("treat", event.getType());
        assertEquals("BRD", event.getProtocolName());
        assertEquals(Integer.valueOf(400), event.getWeight());
        assertEquals(bull.getId(), event.getAnimal().getId());
        List<EventProduct> eps = db.getCachedDao(EventProduct.class).queryForAll();
        assertEquals(2, eps.size());
        Note note = db.getCachedDao(Note.class).queryForAll().get(0);
        assertEquals("watch her cough", note.getMessage());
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

    // ---- helpers: the user's steps ----

    private EventEntryListActivity events() {
        return Robolectric.buildActivity(EventEntryListActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void newEvent(EventEntryListActivity a, int position) {
        EventMenuFragment menu = (EventMenuFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        shadowOf(menu.getListView()).performItemClick(position);
        idle();
    }

    private static View find(FragmentActivity a, int id) {
        View content = a.findViewById(R.id.content_frame);
        return (content != null ? content : a.findViewById(android.R.id.content)).findViewById(id);
    }

    private void pickAnimal(FragmentActivity a, String tag) {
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
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(label)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    private static void addNote(FragmentActivity a, String type, String message) {
        find(a, R.id.addNoteButton).performClick();
        choose(a, R.id.noteTypeField, type);
        text(a, R.id.noteMessageField, message);
    }

    private static void save(FragmentActivity a) {
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        idle();
    }

    // ---- seed data ----

    private <T> T create(T row) {
        db.getCachedDao((Class<T>) row.getClass()).create(row);
        return row;
    }

    private Location location(String name, String type) {
        Location l = new Location(name);
        l.setType(type);
        return create(l);
    }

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
            db.getRuntimeExceptionDao(ProtocolProduct.class).create(new ProtocolProduct(p, product));
        }
    }

    private Animal animal(String dangle, String ccia, String gender, Management herd) {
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
